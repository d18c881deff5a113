/*
 * Supplies the layout for a list section header and looks up its text label and separator in the
 * inflated view.
 */
package ru.dalretra.android.holders;

import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.widget.TextView;

public class ListHeaderViewHolder extends ViewHolder {
    public TextView textLabel;
    public View separator;

    @Override
    protected int getLayout() {
        return R.layout.list_header;
    }

    @Override
    protected void fillFields() {
        textLabel = (TextView) view.findViewById(R.id.text_label);
        separator = view.findViewById(R.id.separator);
    }
}
