package app.widget;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time picker of the staff clinic booking screen. Its positive button hands the picked time to the
 * listener.
 */
public class BookingTimePickerDialog extends TimePickerDialog {

    public BookingTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener,
                                   int hourOfDay, int minute, boolean is24HourView) {
        super(context, themeResId, listener, hourOfDay, minute, is24HourView);
    }
}
