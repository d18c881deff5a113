/*
 * Holds a list row showing a ProgressWheel spinner, binding it and the inherited separator when
 * the view is set.
 */
package ru.dalretra.android.holders;

import com.pnikosis.materialishprogress.ProgressWheel;

import ru.dalretra.android.R;

public class ProgressListItemViewHolder extends ViewHolder {

    public ProgressWheel spinner;

    @Override
    protected int getLayout() {
        return R.layout.progress_list_item;
    }

    protected void fillFields() {
        this.spinner = (ProgressWheel) this.view.findViewById(R.id.progress_bar);
        this.separator = this.view.findViewById(R.id.separator);
    }
}
