/*
 * A date field that takes no typed text: releasing a touch on it opens the platform date dialog,
 * and the chosen date is kept in a Calendar, shown as text and reported through EventListener. On
 * touch-up the dialog starts from the current date (or today if there is none) and respects any
 * min and max limits. Confirming a date writes year, month and day into mDate. On dismiss, the
 * result is compared with a snapshot taken before opening, the listener is notified, and the text
 * is refreshed. Cancelling puts the snapshot back. setDate changes only the stored value; the text
 * is rewritten only when the dialog closes.
 */
package ru.dalretra.android.widget;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class DatePicker extends EditText {
    /**
     * Selected date; starts at the current time, can be set to null by setDate, and is replaced or
     * changed in place by the dialog callbacks.
     */
    private Calendar mDate = new GregorianCalendar();
    private EventListener mEventListener;
    /**
     * Dialog limits in epoch milliseconds; null means no limit.
     */
    private Long mMaxDate = null;
    private Long mMinDate = null;

    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public DatePicker(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);

        // Disabled and with no input type, so the field never takes typed text; it stays clickable
        // and focusable so touches still reach onTouchEvent.
        setEnabled(false);
        setInputType(InputType.TYPE_NULL);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Метод-сеттер для установки обработчика изменение даты
     * @param listener
     */
    public void setListener(DatePicker.EventListener listener) {
        mEventListener = listener;
    }

    public Calendar getDate() {
        return mDate;
    }

    /**
     * Stores a fresh calendar holding the given time; null clears the date.
     */
    public void setDate(Date date) {
        if (date != null) {
            mDate = GregorianCalendar.getInstance();
            mDate.setTime(date);
        } else {
            mDate = null;
        }
    }

    public void setDate(Calendar date) {
        mDate = date;
    }

    /**
     * Обработчик нажатия для показа диалогового окна выбора даты
     * @param motionEvent
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The first press only moves focus to the field; the dialog opens on the release.
        if (!hasFocus() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocus();
        }

        if (!clearButtonClicking && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            final Calendar previous = mDate;
            try {
                final GregorianCalendar calendar;
                // With no date, the dialog opens on today while the snapshot stays null, so any
                // confirmed pick counts as a change; otherwise the snapshot is a copy the
                // callbacks cannot alter.
                if (mDate == null) {
                    mDate = new GregorianCalendar();
                    calendar = null;
                } else {
                    calendar = (GregorianCalendar) mDate.clone();
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(DalreTra.getCurrentActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // Writes into the same calendar object that the dismiss listener
                                // compares with the snapshot; the time of day is kept.
                                mDate.set(Calendar.YEAR, year);
                                mDate.set(Calendar.MONTH, monthOfYear);
                                mDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            }
                        }, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
                // Limits are applied only on API levels above Honeycomb.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    if (mMaxDate != null) datePickerDialog.getDatePicker().setMaxDate(mMaxDate);
                    if (mMinDate != null) datePickerDialog.getDatePicker().setMinDate(mMinDate);
                }

                datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Fires only when the date differs from the snapshot, so confirming the
                        // same day stays silent, while a null snapshot with a picked date always
                        // fires.
                        if (mEventListener != null && !ZenUtils.objectEqual(calendar, mDate))
                            mEventListener.onDateChanged(mDate);

                        if (mDate != null) setText(ZenDate.format("_dd_._MM_._yyyy_", mDate.getTime()));
                    }
                });
                // Cancelling also dismisses the dialog, and this callback runs first, so the
                // dismiss listener then sees the restored value, reports no change and leaves the
                // text alone if that value is null.
                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mDate = calendar;
                    }
                });

                datePickerDialog.show();
            } catch (Exception e) {
                // Any failure while building or showing the dialog puts back the date held before
                // the touch.
                mDate = previous;
                Log.e("DatePicker", "Could not open the date dialog", e);
            }
        }

        // The event is always reported as consumed, whatever super returns.
        super.onTouchEvent(motionEvent);
        return true;
    }

    @TargetApi(11)
    public void setMaxDate(Date maxDate) {
        // Stored as epoch milliseconds and read only when the dialog is built, so a new limit
        // applies from the next tap.
        mMaxDate = maxDate.getTime();
    }

    @TargetApi(11)
    public void setMinDate(Date minDate) {
        mMinDate = minDate.getTime();
    }

    public interface EventListener {
        void onDateChanged(Calendar date);
    }
}
