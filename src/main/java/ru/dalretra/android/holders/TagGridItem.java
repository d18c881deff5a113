package ru.dalretra.android.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.widget.PieView;
import ru.dalretra.android.widget.TextView;

/**
 * Cell of a category grid (layout tag_grid_item): a round icon, or the first letters of the
 * title when there is no icon, over the title. The holder is kept in the view's
 * R.string.view_holder tag, so getItem finds it again for a recycled view.
 */
public class TagGridItem extends RecyclerView.ViewHolder {
    public View view;
    public TextView titleLabel;
    public TextView shortTitleLabel;
    public PieView pieView;
    public PieView backPieView;

    private ImageView mIcon;
    private Tag mTag;
    private boolean mSelected;

    public TagGridItem(View view) {
        super(view);
        this.view = view;
        titleLabel = (TextView) view.findViewById(R.id.title_label);
        shortTitleLabel = (TextView) view.findViewById(R.id.short_title_label);
        pieView = (PieView) view.findViewById(R.id.pie_view);
        backPieView = (PieView) view.findViewById(R.id.back_pie_view);
        mIcon = (ImageView) view.findViewById(R.id.image_view);

        // Both circles are whole turns; backPieView stays empty until a caller gives it an end
        // angle.
        pieView.setStartAngle(0);
        pieView.setEndAngle(2 * Math.PI);
        backPieView.setStartAngle(0);
        backPieView.setEndAngle(0);

        view.setTag(R.string.view_holder, this);
        updateColors();
    }

    public static TagGridItem getItem(View view) {
        TagGridItem item = (TagGridItem) view.getTag(R.string.view_holder);
        return item != null ? item : new TagGridItem(view);
    }

    /**
     * -1 shows the short title in place of an icon.
     */
    public void setIcon(int resId) {
        if (resId == -1) {
            mIcon.setImageDrawable(null);
            mIcon.setVisibility(View.GONE);
            shortTitleLabel.setVisibility(View.VISIBLE);
        } else {
            mIcon.setImageResource(resId);
            mIcon.setVisibility(View.VISIBLE);
            shortTitleLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The tag's own icon is used first, then its parent's, then the first two letters of its
     * title, as in the timeline rows.
     */
    public void setTag(Tag tag) {
        mTag = tag;
        titleLabel.setText(tag.title);

        Integer iconId = Tag.getIconResourceId(tag.icon);
        if (iconId == null && tag.getParent() != null)
            iconId = Tag.getIconResourceId(tag.getParent().icon);
        if (iconId != null) {
            shortTitleLabel.setText(null);
            setIcon(iconId);
        } else {
            shortTitleLabel.setText(ZenUtils.capitalize(tag.title.length() > 2 ? tag.title.substring(0, 2) : tag.title));
            setIcon(-1);
        }
        updateColors();
    }

    public Tag getTag() {
        return mTag;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        updateColors();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    /**
     * Selected: a filled circle in the tag's colour (red without one) with a white icon.
     * Otherwise a thin ring in the tag's colour (separator grey without one).
     */
    private void updateColors() {
        boolean hasColor = mTag != null && mTag.color != null;
        if (mSelected) {
            pieView.setColor(hasColor ? ZenUtils.getColorFromInteger(mTag.color) : ZenUtils.getColor(R.color.red));
            pieView.setInnerRadius(0, false, false);
            mIcon.setColorFilter(ZenUtils.getColor(R.color.white));
            shortTitleLabel.setTextColor(ZenUtils.getColor(R.color.white));
        } else {
            pieView.setColor(hasColor ? ZenUtils.getColorFromInteger(mTag.color) : ZenUtils.getColor(R.color.separator));
            pieView.setInnerRadius(ZenUtils.applyDimension(1), true, true);
            mIcon.setColorFilter(ZenUtils.getColor(R.color.icon_shadow));
            shortTitleLabel.setTextColor(ZenUtils.getColor(R.color.black));
        }
        pieView.clearCache();
        pieView.invalidate();
    }
}
