/*
 * A menu row whose look is computed in updateState from a ViewState plus three flags: selected,
 * news indicator and pro feature. The chainable setters only store these flags, and nothing on
 * screen changes until updateState runs, so they must be called first. Support rows get the gray
 * background and a hidden image. Main rows get the white background, and for pro features the
 * image and label colour follow the trial or overdue state. Selection then overrides the label
 * colour and font weight, and the news indicator follows its flag.
 */
package ru.dalretra.android.holders;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.TextView;

public class MenuListItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * MAIN, MAIN_TRIAL and MAIN_OVERDUE differ only for rows flagged as a pro feature. For other
     * main rows all three look the same.
     */
    public enum ViewState {
        MAIN,
        MAIN_TRIAL,
        MAIN_OVERDUE,
        SUPPORT
    }

    private final static int BACKGROUND_MAIN = R.drawable.state_white_gray;
    private final static int BACKGROUND_SUPPORT = R.drawable.state_gray_gray_dark;
    private static final int FONT_COLOR_MAIN = R.color.black;
    private static final int FONT_COLOR_DISABLED = R.color.gray_light;
    private static final int FONT_COLOR_SELECTED = R.color.red;
    private final TextView mLabel;
    private final View mLayout;
    private final ImageView mImage;
    private final ImageView mNewsIndicator;
    private boolean mShowNewsIndicator = false;
    private boolean mSelected = false;
    /**
     * Left at the default false until setProFeature is called.
     */
    private boolean mProFeature;

    public MenuListItemViewHolder(View itemView) {
        super(itemView);

        mLabel = (TextView) itemView.findViewById(R.id.lable);
        mLayout = itemView.findViewById(R.id.layout);
        mImage = (ImageView) itemView.findViewById(R.id.image);
        mNewsIndicator = (ImageView) itemView.findViewById(R.id.news_indicator);
    }

    public void setLabelText(String labelText) {
        mLabel.setText(labelText);
    }

    /**
     * Returns this so that calls chain, e.g. setSelected(true).setProFeature(false) followed by
     * updateState(state).
     */
    public MenuListItemViewHolder setSelected(boolean selected) {
        mSelected = selected;
        return this;
    }

    public MenuListItemViewHolder setShowNewsIndicator(boolean showNewsIndicator) {
        mShowNewsIndicator = showNewsIndicator;
        return this;
    }

    public MenuListItemViewHolder setProFeature(boolean proFeature) {
        mProFeature = proFeature;
        return this;
    }

    public void updateState(ViewState state) {
        if (state == ViewState.SUPPORT) {
            // setBackground exists from Jelly Bean onward, and older devices fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mLayout.setBackground(ZenUtils.getDrawable(BACKGROUND_SUPPORT));
            } else {
                mLayout.setBackgroundDrawable(ZenUtils.getDrawable(BACKGROUND_SUPPORT));
            }
            mLabel.setTextColor(ZenUtils.getColor(FONT_COLOR_MAIN));
            mImage.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mLayout.setBackground(ZenUtils.getDrawable(BACKGROUND_MAIN));
            } else {
                mLayout.setBackgroundDrawable(ZenUtils.getDrawable(BACKGROUND_MAIN));
            }

            // Example: a pro row in MAIN_OVERDUE shows the image with a light gray label, and in
            // MAIN_TRIAL it shows the image with a black label. In MAIN it hides the image. Any
            // state outside these three leaves the image and colour unchanged.
            if (mProFeature) {
                if (state == ViewState.MAIN) {
                    mImage.setVisibility(View.GONE);
                    mLabel.setTextColor(ZenUtils.getColor(FONT_COLOR_MAIN));
                } else if (state == ViewState.MAIN_TRIAL) {
                    mImage.setVisibility(View.VISIBLE);
                    mLabel.setTextColor(ZenUtils.getColor(FONT_COLOR_MAIN));
                } else if (state == ViewState.MAIN_OVERDUE) {
                    mImage.setVisibility(View.VISIBLE);
                    mLabel.setTextColor(ZenUtils.getColor(FONT_COLOR_DISABLED));
                }
            } else {
                mImage.setVisibility(View.GONE);
                mLabel.setTextColor(ZenUtils.getColor(FONT_COLOR_MAIN));
            }
        }
        // This runs after the state branches so that the red selected colour wins over any colour
        // chosen above, including the disabled one.
        if (mSelected) {
            mLabel.setTextColor(ZenUtils.getColor(FONT_COLOR_SELECTED));
        }
        // The typeface and news indicator are set on every call, so a reused row drops an earlier
        // selection or indicator.
        mLabel.setTypeface(mSelected ? "roboto_medium" : "roboto_regular");
        mNewsIndicator.setVisibility(mShowNewsIndicator ? View.VISIBLE : View.GONE);
    }
}
