// Replacement for com.rengwuxian.materialedittext.MaterialAutoCompleteTextView, which comes with the
// MaterialEditText library replaced beside it. The app's AutoCompleteTextView only constructs it and
// draws its own separator, so it is the AppCompat auto-complete field.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

public class MaterialAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public MaterialAutoCompleteTextView(Context context) {
        super(context);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
