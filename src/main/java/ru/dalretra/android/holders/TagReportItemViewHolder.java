/*
 * Holds a report row with title, detail, value and percent labels, a pie view drawn over a fixed
 * grey ring, and a two-part bar sized by setRate.
 */
package ru.dalretra.android.holders;

import android.graphics.Color;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.widget.PieView;
import ru.dalretra.android.widget.TextView;

public class TagReportItemViewHolder extends ViewHolder {

    public View rateView;
    public View overView;

    public TextView percentLabel;
    public TextView titleLabel;
    public TextView detailTextLabel;
    public TextView valueLabel;
    public PieView pieView;
    public View percentContainer;

    public static final int MIN_BAR_WIDTH = 5;

    @Override
    protected int getLayout() {
        return R.layout.report_list_item;
    }

    protected void fillFields() {
        this.percentLabel = (TextView) this.view.findViewById(R.id.percent_label);
        this.titleLabel = (TextView) this.view.findViewById(R.id.text_label);
        this.detailTextLabel = (TextView) this.view.findViewById(R.id.detail_text_label);
        this.valueLabel = (TextView) this.view.findViewById(R.id.sum_label);
        this.rateView = (View) this.view.findViewById(R.id.rate);
        this.overView = (View) this.view.findViewById(R.id.over_rate);
        this.percentContainer = (View) this.view.findViewById(R.id.percent_container);

        this.pieView = (PieView) this.view.findViewById(R.id.pie_view);

        // The back pie is set up once here as a grey ring running from 0 to just under 2π, with an
        // inner radius of ZenUtils.applyDimension(3).
        PieView backView = (PieView) this.view.findViewById(R.id.back_pie_view);
        backView.setStartAngle(0);
        backView.setEndAngle(Math.PI * 2 - 0.001);
        backView.setOuterRadius(1, false);
        backView.setInnerRadius(ZenUtils.applyDimension(3), true, true);
        backView.setColor(Color.rgb(224, 224, 224));
    }

    /**
     * Values above 1 are rounded to whole numbers. Values up to 1 are rounded to one decimal with
     * a floor of 0.1, and those below 1 are shown as 0, the separator and the tenths digit.
     * Example: 0.34 gives "0" + separator + "3"; 0.96 rounds to 1.0 and shows "1".
     */
    public void setPercent(double value) {

        if (value > 1.0) {
            value = Math.round(value);
        } else {
            value = Math.max(Math.round(value * 10) / 10.0, 0.1);
        }

        String percent = String.valueOf((int) value);

        if (value < 1) {
            value = Math.round(value * 10) - Math.floor(value) * 10;
            percent += ZenUtils.DECIMAL_SEPARATOR + String.valueOf((int) value);
        }

        this.percentLabel.setText(percent);
    }

    /**
     * Above 1, the over bar is sized by the excess, capped at the screen width, and the normal bar
     * takes the rest. Otherwise only the normal bar is used, sized by the value. The over bar, and
     * a lone positive normal bar, get at least MIN_BAR_WIDTH after applyDimension. Example on a
     * 1080-pixel screen: 1.25 gives 270 and 810, and 0.5 gives 0 and 540.
     */
    public void setRate(double value) {
        int width = context.getResources().getDisplayMetrics().widthPixels;

        int redWidth = 0;

        if (value > 1.0) {
            redWidth = (int) Math.max(width * Math.min(value - 1.0, 1.0), ZenUtils.applyDimension(MIN_BAR_WIDTH));
        }

        this.overView.getLayoutParams().width = redWidth;

        int greenWidth = 0;

        if (redWidth == 0) {
            if (value > 0) {
                greenWidth = (int) Math.max(width * Math.min(value, 1.0), ZenUtils.applyDimension(MIN_BAR_WIDTH));
            }
        } else {
            greenWidth = width - redWidth;
        }

        this.rateView.getLayoutParams().width = greenWidth;
    }
}
