/*
 * Checkbox that sets its label typeface from an assets font named by the first attribute of the
 * Text styleable, falling back to "roboto_regular".
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

public class CheckBox extends AppCompatCheckBox {

    public CheckBox(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        String fontName = "roboto_regular";
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Text, 0, 0);
            // Overrides the default only when the layout sets the attribute.
            if (a.hasValue(0)) {
                fontName = a.getString(0);
            }
            a.recycle();
        }

        // Only styling in view mode
        if (!isInEditMode()) {
            setTypeface(fontName);
        }
    }

    /**
     * Resolves the name to an assets typeface through ZenUtils and applies it to the label.
     */
    public void setTypeface(String assetName) {
        setTypeface(ZenUtils.getAssetTypeface(assetName));
    }
}
