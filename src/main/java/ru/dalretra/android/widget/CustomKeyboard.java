/*
 * On-screen keyboard view that turns key taps into key events sent to the current activity, with
 * previews turned off. The key coded -100 also clears focus from the focused view and hides the
 * keyboard. Keys whose first code is in mOperationsIcons are painted with a gray background and a
 * centered icon over the default drawing. Pressed keys get a highlight on top of that.
 * initKeyboardIfNeeded must set the layout before the view draws, because onDraw reads the
 * keyboard's keys.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;

public class CustomKeyboard extends KeyboardView {
    /**
     * Maps a key's first code to the bitmap drawn on that key; filled once in the constructor.
     */
    private HashMap<Integer, Bitmap> mOperationsIcons = new HashMap<>();

    public CustomKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPreviewEnabled(false);
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                long eventTime = System.currentTimeMillis();
                // Only a key-down event is built, carrying the key's code and flags that mark it
                // as coming from a soft keyboard without leaving touch mode.
                DalreTra.getCurrentActivity().dispatchKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));

                // This hide key still sends its own key event before the keyboard hides.
                if (primaryCode == -100) {
                    View input = DalreTra.getCurrentActivity().getCurrentFocus();
                    if (input != null) {
                        input.clearFocus();
                    }
                    setVisibility(View.GONE);
                }
            }

            @Override
            public void onText(CharSequence charSequence) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
        mOperationsIcons.put(81, BitmapFactory.decodeResource(getResources(), R.drawable.plus_math));
        mOperationsIcons.put(69, BitmapFactory.decodeResource(getResources(), R.drawable.minus_math));
        mOperationsIcons.put(76, BitmapFactory.decodeResource(getResources(), R.drawable.divide_math));
        mOperationsIcons.put(17, BitmapFactory.decodeResource(getResources(), R.drawable.multiply_math));
        mOperationsIcons.put(-100, BitmapFactory.decodeResource(getResources(), R.drawable.expand));
    }

    public void initKeyboardIfNeeded() {
        // The layout resource is parsed once; later calls keep the keyboard that is already set.
        if (getKeyboard() == null) {
            setKeyboard(new Keyboard(getContext(), R.xml.custom_keyboard_layout));
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {
            // The gray fill covers the default key face before the icon is drawn.
            if (mOperationsIcons.containsKey(key.codes[0])) {
                Drawable drawable = ContextCompat.getDrawable(DalreTra.getContext(), R.drawable.color_gray);
                if (drawable != null) {
                    drawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    drawable.draw(canvas);
                }
                Bitmap bm = mOperationsIcons.get(key.codes[0]);
                // Centers the bitmap in the key: a 120x80 key with a 48x48 icon gives offsets 36
                // and 16.
                int dx = (key.width - bm.getWidth()) / 2;
                int dy = (key.height - bm.getHeight()) / 2;
                canvas.drawBitmap(bm, key.x + dx, key.y + dy, null);
            }
            // Drawn last, so the highlight also covers an icon key while it is pressed.
            if (key.pressed) {
                Drawable drawable = ContextCompat.getDrawable(DalreTra.getContext(), R.drawable.keyboard_key_highlight);
                if (drawable != null) {
                    drawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    drawable.draw(canvas);
                }
            }
        }
    }
}
