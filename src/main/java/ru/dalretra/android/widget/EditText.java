/*
 * A MaterialEditText with extras driven by layout attributes: a font, a background, optional
 * separator lines drawn on chosen sides, a read-only mode and an optional custom on-screen
 * keyboard. When a custom keyboard is set, the touch, focus-request and focus-change overrides
 * work together: they show that keyboard, hide the system one, and keep the caret at the end.
 * Numeric helpers write sums as text (zero becomes empty) and read them back through
 * ZenUtils.parseExpressionSum. A sum listener is built on a TextWatcher that reports old and new
 * values. Watchers added through this class are mirrored in a list so they can all be removed at
 * once.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

public class EditText extends MaterialEditText {
    /**
     * Mirror of the watchers added through this class, kept so removeAllTextChangedListeners can
     * detach them; null until the first add.
     */
    private ArrayList<TextWatcher> mListeners = null;
    /**
     * Keyboard resolved in setCustomKeyboard; when non-null, touch and focus handling show it
     * instead of the system keyboard.
     */
    private CustomKeyboard mCustomKeyboard;
    private TextWatcher mOnSumChangedTextWatcher;
    private OnSumChangedListener mOnSumChangedListener;
    /**
     * Side mask read in init; onDraw tests each bit on its own, so for example 5 draws both the
     * top and bottom lines.
     */
    private int mSeparatorAlignment;
    /**
     * Separator stroke width; zero leaves mSeparatorPaint null, which turns drawing off.
     */
    private float mSeparatorHeight;
    private float mSeparatorPadding;
    private Paint mSeparatorPaint;

    public interface OnSumChangedListener {
        void onSumChanged(BigDecimal oldSum, BigDecimal newSum);
    }

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attributes) {
        super(context, attributes);

        TypedArray ta = context.obtainStyledAttributes(attributes, R.styleable.EditText, 0, 0);
        try {
            // Index 6 of the EditText styleable holds the keyboard id; -1 means none.
            int customKeyboardId = ta.getInt(6, -1);
            if (customKeyboardId != -1) {
                setCustomKeyboard(customKeyboardId);
            }
        } finally {
            ta.recycle();
        }
    }

    public EditText(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
    }

    /**
     * Переопределена инициализация для установки шрифта, фона, разделителя и редактируемости
     * @param context
     * @param attrs
     * @param defStyle
     */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);

        // Defaults used when there is no attribute set or it lacks the values.
        String font = "roboto_regular";
        boolean editable = true;

        if (attrs != null) {
            // установка шрифта
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Text, 0, 0);
            if (ta.hasValue(0))
                font = ta.getString(0);
            ta.recycle();

            // установка фона
            ta = getContext().getTheme().obtainStyledAttributes(attrs, new int[]{android.R.attr.background}, 0, 0);
            final Drawable background = ta.getDrawable(0);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                setBackground(background);
            else
                setBackgroundDrawable(background);
            ta.recycle();

            ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EditText, 0, 0);
            // Height and padding default to 0 and the side mask to 4, so a separator needs an
            // explicit positive height and is drawn at the bottom unless told otherwise.
            mSeparatorHeight = ta.getDimension(1, 0f);
            mSeparatorPadding = ta.getDimension(2, 0f);
            // битовая маска сторон: 1 - сверху, 2 - слева, 4 - снизу, 8 - справа
            mSeparatorAlignment = ta.getInt(3, 4);
            // The paint, and so any separator drawing, exists only for a positive height; the
            // colour falls back to the separator resource.
            if (mSeparatorHeight > 0) {
                mSeparatorPaint = new Paint();
                mSeparatorPaint.setStrokeWidth(mSeparatorHeight);
                mSeparatorPaint.setColor(ta.getColor(0, getResources()
                        .getColor(R.color.separator)));
            }

            // установка редактируемости
            editable = ta.getBoolean(4, true);
            // setKeyListener(null) can change focusability, so the flags are captured before it
            // and restored after it.
            boolean focusable = isFocusable();
            boolean focusableInTouchMode = isFocusableInTouchMode();
            if (!editable)
                // отключим возможность редактирования
                setKeyListener(null);
            setFocusable(focusable);
            setFocusableInTouchMode(focusableInTouchMode);

            ta.recycle();
        }
        // Typeface lookup and the focus change are skipped in the layout editor.
        if (!isInEditMode()) {
            setTypeface(font);

            if (editable) {
                setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Установка собственной клавиатуры
     * @param customKeyboardId идентификатор клавиатуры
     */
    public void setCustomKeyboard(int customKeyboardId) {
        // An unknown id gives null, and the field then keeps its normal keyboard behaviour.
        mCustomKeyboard = ZenUtils.getCustomKeyboard(customKeyboardId);
        if (mCustomKeyboard != null) {
            setSelection(length());
            // TYPE_NULL keeps the system keyboard from opening; on API 11 and above the raw type
            // is then set to text and the text made selectable.
            setInputType(InputType.TYPE_NULL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setRawInputType(InputType.TYPE_CLASS_TEXT);
                setTextIsSelectable(true);
            }
        }
    }

    /**
     * Переопределенный метод-обработчик нажатия на поле для ввода текста
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When an enabled field with a custom keyboard is released, the keyboard is shown and
        // focus is requested before the framework handles the event.
        if (isEnabled() && mCustomKeyboard != null && event.getAction() == MotionEvent.ACTION_UP) {
            if (mCustomKeyboard.getVisibility() == View.GONE) {
                mCustomKeyboard.setVisibility(View.VISIBLE);
            }
            requestFocus();
        }

        boolean result = super.onTouchEvent(event);

        // On API 23 and above the system keyboard is hidden after super, since the framework's
        // touch handling can still open it.
        if (mCustomKeyboard != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ZenUtils.hideSoftKeyboard();
        }
        return result;
    }

    /**
     * Переопределенный метод запроса фокуса
     * @param direction
     * @param previouslyFocusedRect
     * @return
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // The keyboard is prepared before focus moves, so onFocusChanged can show it ready; the
        // caret goes to the end so input appends.
        if (mCustomKeyboard != null) {
            mCustomKeyboard.initKeyboardIfNeeded();
            setSelection(length());
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Переопределенный метод изменения фокуса
     * @param focused
     * @param direction
     * @param previouslyFocusedRect
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mCustomKeyboard != null) {
            // Hides the custom keyboard on focus loss and shows it on focus gain, each only when
            // it is not already in that state.
            if (mCustomKeyboard.getVisibility() == View.VISIBLE && !focused) {
                mCustomKeyboard.setVisibility(View.GONE);
            } else if (mCustomKeyboard.getVisibility() == View.GONE && focused) {
                ZenUtils.hideSoftKeyboard();
                mCustomKeyboard.setVisibility(View.VISIBLE);
                setSelection(length());
            }
        }
        // Any focused instance hides the system keyboard, whether or not a custom keyboard is set.
        if (focused) {
            ZenUtils.hideSoftKeyboard();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Метод переключения режима редактируемости
     * @param editable
     */
    public void setEditable(boolean editable) {
        // Switches all interaction flags together, so a read-only field also loses its caret and
        // focusability.
        setEnabled(editable);
        setClickable(editable);
        setLongClickable(editable);
        setCursorVisible(editable);
        setFocusable(editable);
        setFocusableInTouchMode(editable);
    }

    /**
     * Установка шрифта из ресурсов по его имени
     * @param fontName
     */
    public void setTypeface(String fontName) {
        setTypeface(ZenUtils.getAssetTypeface(fontName));
    }

    /**
     * Переопределяем, чтобы запомнить установленный лисенер
     * @param watcher
     */
    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (mListeners == null) {
            mListeners = new ArrayList<TextWatcher>();
        }
        mListeners.add(watcher);
        super.addTextChangedListener(watcher);
    }

    /**
     * Переопределяем, чтобы удалить установленный лисенер
     * @param watcher
     */
    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mListeners != null) {
            // Removes one matching entry from the mirror list; the framework removal runs even if
            // the watcher was not tracked.
            final int i = mListeners.indexOf(watcher);
            if (i >= 0) {
                mListeners.remove(i);
            }
        }
        super.removeTextChangedListener(watcher);
    }

    /**
     * Удаление всех ранее установленных лисенеров
     */
    public void removeAllTextChangedListeners() {
        if (mListeners != null) {
            // Calls super directly so the list is not changed while it is being iterated;
            // afterwards the list goes back to null, as it starts.
            for (TextWatcher watcher : mListeners) {
                super.removeTextChangedListener(watcher);
            }
            mListeners.clear();
            mListeners = null;
        }
    }

    /**
     * Установка числового значения с форматированием.
     * @param sum числовое значение, которое нужно записать в поле
     */
    public void setSum(Float sum) {
        // A zero sum is shown as empty text rather than 0; other values use the default locale's
        // grouping, for example 1234.5 becomes 1,234.5 in an English locale.
        if (sum != null && sum.equals(0f))
            sum = null;
        setSumText(sum == null ? null : NumberFormat.getInstance().format(sum));
    }

    /**
     * Установка числового значения с форматированием.
     * @param sum числовое значение, которое нужно записать в поле
     */
    public void setSum(Long sum) {
        if (sum != null && sum.equals(0L))
            sum = null;
        setSumText(sum == null ? null : NumberFormat.getInstance().format(sum));
    }

    /**
     * Установка числового значения
     * @param sum числовое значение, которое нужно записать в поле
     */
    public void setSum(BigDecimal sum) {
        // Zero of any scale, such as 0.00, counts as empty; other values use toPlainString, so
        // 1E+3 becomes 1000 without grouping.
        if (sum != null && sum.signum() == 0)
            sum = null;
        setSumText(sum == null ? null : sum.toPlainString());
    }

    /**
     * Метод получения числовой суммы из поля ввода
     * @return разобранная числовая сумма
     */
    public BigDecimal getSum() {
        try {
            // Text that cannot be parsed gives zero instead of an exception.
            return ZenUtils.parseExpressionSum(getText().toString());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Метод установки листенера на изменение суммы
     * @param listener ссылка на собственный обработчик изменения суммы
     */
    public void setOnSumChangedListener(final OnSumChangedListener listener) {
        // Setting the same listener again does nothing; a different one replaces the previous
        // watcher, and null only removes it.
        if (mOnSumChangedListener != listener) {
            if (mOnSumChangedListener != null)
                removeTextChangedListener(mOnSumChangedTextWatcher);

            mOnSumChangedListener = listener;
            if (mOnSumChangedListener != null) {
                mOnSumChangedTextWatcher = new TextWatcher() {
                    // Last sum reported to this listener; null until the first successful parse
                    // and private to this watcher instance.
                    BigDecimal mSum;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        BigDecimal sum;
                        try {
                            // A parse failure keeps the previous sum, so text that cannot be
                            // parsed raises no event.
                            sum = ZenUtils.parseExpressionSum(s.toString());
                        } catch (Exception e) {
                            sum = mSum;
                        }
                        if (!ZenUtils.objectEqual(sum, mSum)) {
                            // With no earlier sum, the first parsed value is reported against an
                            // old sum of ZERO.
                            BigDecimal oldSum = mSum == null ? BigDecimal.ZERO : mSum;
                            mSum = sum;
                            listener.onSumChanged(oldSum, sum);
                        }
                    }
                };
                addTextChangedListener(mOnSumChangedTextWatcher);
            }
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (mSeparatorPaint != null) {
            // Each set bit draws one line. Top and left lines sit on the edge at 0, while bottom
            // and right lines are moved in by half the stroke so the whole stroke stays inside;
            // for example, a height of 2 puts the bottom line at getHeight() - 1.
            if ((mSeparatorAlignment & 1) > 0) {
                canvas.drawLine(mSeparatorPadding, 0, getWidth() - mSeparatorPadding, 0, mSeparatorPaint);
            }
            if ((mSeparatorAlignment & 2) > 0) {
                canvas.drawLine(0, mSeparatorPadding, 0, getHeight() - mSeparatorPadding, mSeparatorPaint);
            }
            if ((mSeparatorAlignment & 4) > 0) {
                canvas.drawLine(mSeparatorPadding, getHeight() - (mSeparatorHeight / 2),
                        getWidth() - mSeparatorPadding, getHeight() - (mSeparatorHeight / 2),
                        mSeparatorPaint);
            }
            if ((mSeparatorAlignment & 8) > 0) {
                canvas.drawLine(getWidth() - (mSeparatorHeight / 2), mSeparatorPadding,
                        getWidth() - (mSeparatorHeight / 2), getHeight() - mSeparatorPadding,
                        mSeparatorPaint);
            }
        }
    }

    /**
     * Метод установки текста в поле по введенному значению.
     * @param text введенная сумма
     */
    private void setSumText(String text) {
        // Для отрицательных чисел заменяем символ минуса на символ для отображения
        if (text != null && text.length() > 0 && text.charAt(0) == '-')
            text = text.replace('-', ZenUtils.MINUS_SYMBOL);

        // The replace above swaps every minus in the string, not just the leading one; null text
        // empties the field.
        setText(text);
    }

    /**
     * Метод перевода числового поля в режим представления с разделением разрядов
     */
    @SuppressWarnings("unused")
    public void setSumInMoneyFormat() {
        try {
            // Parses the current expression and rewrites it in grouped form; any failure leaves
            // the text as it was.
            setText(ZenUtils.getFormattedSum(ZenUtils.parseExpressionSum(getText().toString()), null, true));
        } catch (Exception e) {
        }
    }

    /**
     * Метод перевода числового поля в режим представления без разделения разрядов (напр. для редактирования)
     */
    @SuppressWarnings("unused")
    public void setSumInNumericFormat() {
        // Strips all whitespace, for example turning 1 234 into 1234, which undoes space-based
        // digit grouping.
        setText(getText().toString().replaceAll("[\\s]", ""));
    }
}
