/*
 * A text view that, when touched, opens the platform date dialog with its day column hidden and
 * shows the chosen month and year as its text. The touch handler calls openPopup, which builds the
 * dialog. mListener writes the picked values into the shared calendar, the dismiss handler formats
 * that calendar into the text and notifies the listener, and the cancel handler restores the
 * snapshot taken just before the dialog was shown.
 */
package ru.dalretra.android.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

import ru.dalretra.android.support.ZenDate;

public class MonthYearPicker extends TextView {

    /**
     * Keeps a second dialog from opening. openPopup sets it, and the dismiss or cancel handler
     * clears it, since one tap delivers several touch events.
     */
    private Boolean opened = false;
    /**
     * The calendar the dialog takes its start values from and that mListener edits in place; it
     * starts at the current date and time.
     */
    private GregorianCalendar date = new GregorianCalendar();
    /**
     * Copy of date taken just before the dialog is shown, put back on cancel so that values
     * written by mListener are dropped.
     */
    private GregorianCalendar oldDate;
    private EventListener listener;
    /**
     * Pattern handed to ZenDate.format when the dialog is dismissed.
     */
    private String format = "_Mb_ _yyyy_";

    public MonthYearPicker(Context context) {
        super(context);
    }

    public MonthYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonthYearPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        setClickable(true);
        // Every touch event, not only a finished click, reaches openPopup; the opened flag limits
        // this to one dialog.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                openPopup(v);

                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
    }

    public void openPopup(View v) {
        synchronized (opened) {
            if (opened) {
                return;
            }
            opened = true;
        }
        // The dialog starts at the stored year, month and day, and mListener receives the user's
        // choice.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                mListener,
                date.get(GregorianCalendar.YEAR),
                date.get(GregorianCalendar.MONTH),
                date.get(GregorianCalendar.DATE));
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Shows the current value of date and passes that same calendar object, not a
                // copy, to the listener.
                setText(ZenDate.format(format, date));
                if (listener != null) {
                    listener.onDateChange(date);
                }
                synchronized (opened) {
                    opened = false;
                }
            }
        });
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Replaces date with the snapshot, discarding whatever mListener wrote while the
                // dialog was open.
                date = oldDate;
                synchronized (opened) {
                    opened = false;
                }
            }
        });
        // Hide the day picker so that only month and year can be chosen
        try {
            // Finds the dialog's internal DatePicker by the field name mDatePicker, then hides any
            // field of its type named mDayPicker or mDaySpinner. If no such field exists, nothing
            // is hidden. If a reflective step throws, the exception is printed and the dialog
            // opens with the day column visible.
            Field[] datePickerDialogFields = datePickerDialog.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    android.widget.DatePicker datePicker = (android.widget.DatePicker) datePickerDialogField.get(datePickerDialog);
                    Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        if ("mDayPicker".equals(datePickerField.getName())
                                || "mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            ((View) datePickerField.get(datePicker)).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Taken after the dialog is built but before it is shown, so it holds date as it was when
        // this open started.
        oldDate = (GregorianCalendar) date.clone();
        datePickerDialog.show();
    }

    /**
     * Writes the year, the zero-based month as Calendar uses it, and the day into the existing
     * date object, so a caller holding it from getDate or setDate sees the change.
     */
    private DatePickerDialog.OnDateSetListener mListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            date.set(GregorianCalendar.YEAR, year);
            date.set(GregorianCalendar.MONTH, monthOfYear);
            date.set(GregorianCalendar.DATE, dayOfMonth);
        }
    };

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public interface EventListener {
        public void onDateChange(GregorianCalendar date);
    }

    public boolean isOpened() {
        return opened;
    }

    public GregorianCalendar getDate() {
        // Returns the live calendar that the dialog edits, not a copy.
        return date;
    }

    public void setDate(GregorianCalendar date) {
        // Keeps the given object itself; later picks modify it in place.
        this.date = date;
    }
}
