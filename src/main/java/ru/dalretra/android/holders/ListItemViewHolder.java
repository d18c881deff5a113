/*
 * Holds a generic list row with a label, a separator, an optional icon and an optional sum label.
 * The optional views are hidden when they are looked up. The separator can be moved to the top or
 * bottom edge of the row.
 */
package ru.dalretra.android.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.dalretra.android.R;
import ru.dalretra.android.widget.TextView;

public class ListItemViewHolder extends ViewHolder {
    public TextView textLabel;
    public View separator;
    public ImageView imageView;
    public TextView sumLabel;

    /**
     * The opposite parent-align rule is cleared first, because a subject of 0 removes a rule. If
     * both rules stayed, the separator would span the row between the two edges. The separator's
     * layout params must be RelativeLayout.LayoutParams, or the cast fails.
     */
    public void setSeparatorAlignmentTop(boolean top) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) separator.getLayoutParams();
        if (top) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.list_item;
    }

    @Override
    protected void fillFields() {
        textLabel = (TextView) view.findViewById(R.id.text_label);
        separator = view.findViewById(R.id.separator);
        imageView = (ImageView) view.findViewById(R.id.icon_image);
        // The icon and sum label can be missing from the layout, so each is null-checked. When
        // present, each starts hidden and the caller must show it.
        if (imageView != null)
            imageView.setVisibility(View.GONE);
        sumLabel = (TextView) view.findViewById(R.id.sum_label);
        if (sumLabel != null) {
            sumLabel.setVisibility(View.GONE);
        }
    }
}
