package ru.dalretra.android.support;

import android.view.View;

public class MeasureUtils {

    /**
     * The size a view takes under measureSpec when it would like to be preferred: an exact spec
     * wins, an at-most spec caps it, an unspecified one leaves it.
     */
    public static int getMeasurement(int measureSpec, int preferred) {
        int size = View.MeasureSpec.getSize(measureSpec);
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.EXACTLY:
                return size;
            case View.MeasureSpec.AT_MOST:
                return Math.min(preferred, size);
            default:
                return preferred;
        }
    }
}
