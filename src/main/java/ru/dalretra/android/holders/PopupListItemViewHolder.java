/*
 * Holds one text row of a popup list. setSelected colors the text red when selected and black
 * otherwise, and fillFields also binds the inherited separator field.
 */
package ru.dalretra.android.holders;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.TextView;

public class PopupListItemViewHolder extends ViewHolder {

    public TextView textLabel;

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            textLabel.setTextColor(ZenUtils.getColor(R.color.red));
        } else {
            textLabel.setTextColor(ZenUtils.getColor(R.color.black));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.popup_list_item;
    }

    protected void fillFields() {
        this.textLabel = (TextView) this.view.findViewById(R.id.text_label);
        this.separator = this.view.findViewById(R.id.separator);
    }
}
