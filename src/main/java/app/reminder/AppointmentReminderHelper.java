/*
 * Works out which reminder choices to offer for one appointment. setAppointmentTime must be called
 * first to store the appointment as "yyyy-MM-dd HH:mm:ss" text. getReminderOptions then turns it
 * into whole minutes from now, capped or zeroed by booking kind, and filters the fixed offset list
 * against that figure. Each offset's key is looked up in PreferenceStore for its display label,
 * and the result is a list of label/minutes pairs headed by a "None" entry with value "0".
 */
package app.reminder;

import org.apache.http.message.BasicNameValuePair;

import android.content.Context;

import app.core.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.config.PreferenceStore;
import app.model.Booking;

public class AppointmentReminderHelper {
    private final Context context;
    private String appointmentTime;

    public AppointmentReminderHelper(Context context) {
        this.context = context;
    }

    /**
     * Parses in the device's default time zone. An unparsable string is logged and gives 0 (the
     * epoch), which makes the appointment look long past.
     */
    private long parseTimeMillis(String timeString) {
        java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timeMillis = 0;
        try {
            timeMillis = dateFormat.parse(timeString).getTime();
        } catch (ParseException e) {
            AppUtils.logError(e.toString());
        }
        return timeMillis;
    }
    /**
     * Despite the parameter name, getReminderOptions passes minutes, not seconds. For example, 150
     * keeps 2HoursBefore (120), 1HourBefore (60) and 30MinutesBefore (30) after None, but drops
     * 3HoursBefore (180). Input order is preserved.
     */
    List buildReminderOptions(List alertOptions, Integer currentTimeInSeconds ) {
        List<BasicNameValuePair> optionsList = new ArrayList();
        String noneLabel = (String) (PreferenceStore.getSetting(2, "None", 4, this.context)).getValue();
        optionsList.add(new BasicNameValuePair(noneLabel, "0"));
        Iterator iterator = alertOptions.iterator();
        while(iterator.hasNext()) {
            BasicNameValuePair alertOption = (BasicNameValuePair)iterator.next();
            String alertName = alertOption.getName();
            // A value that is not a whole number throws NumberFormatException here.
            Integer alertInSeconds = Integer.valueOf(alertOption.getValue());
            // String.valueOf turns a null setting into the text "null" rather than failing.
            String label = String.valueOf((String) (PreferenceStore.getSetting(2, alertName, 4, this.context)).getValue());
            if (currentTimeInSeconds >= alertInSeconds) {
                optionsList.add(new BasicNameValuePair(label, String.valueOf(alertInSeconds)));
            }
        }
        return optionsList;
    }

    public List getReminderOptions(Booking.BookingKind bookingKind){
        long currentTimeInSeconds = (new Date()).getTime() / 1000L;
        // Both times are truncated to whole minutes before subtracting, so seconds never count
        // toward the difference.
        long appointmentTimeInSeconds = parseTimeMillis(this.appointmentTime) / 1000L;
        long appointmentTimeInMinutes = appointmentTimeInSeconds / 60L;
        long currentTimeInMinutes = currentTimeInSeconds / 60L;
        long differenceInMinutes = 0L;
        // minutes until the appointment; SECOND caps it at two hours, other kinds offer no options
        switch(bookingKind) {
            case FIRST:
                differenceInMinutes = appointmentTimeInMinutes - currentTimeInMinutes;
                break;
            case SECOND:
                differenceInMinutes = appointmentTimeInMinutes - currentTimeInMinutes;
                if (differenceInMinutes > 120L) {
                    differenceInMinutes = 120L;
                }
        }

        // A past appointment gives a negative difference, so only None survives. For example, 2
        // days 1 hour ahead is 2940 minutes for FIRST, offering 2DaysBefore downward; for SECOND
        // it becomes 120.
        return this.buildReminderOptions(this.defaultReminderOffsets(), (int) differenceInMinutes);
    }
    /**
     * Offsets in minutes, largest first (10080 = 7 × 24 × 60, down to 30). The names double as
     * keys for the label lookup.
     */
    List defaultReminderOffsets() {
        List<BasicNameValuePair> offsets = new ArrayList<>();
        offsets.add(new BasicNameValuePair("1WeekBefore", "10080"));
        offsets.add(new BasicNameValuePair("6DaysBefore", "8640"));
        offsets.add(new BasicNameValuePair("5DaysBefore", "7200"));
        offsets.add(new BasicNameValuePair("4DaysBefore", "5760"));
        offsets.add(new BasicNameValuePair("3DaysBefore", "4320"));
        offsets.add(new BasicNameValuePair("2DaysBefore", "2880"));
        offsets.add(new BasicNameValuePair("1DayBefore", "1440"));
        offsets.add(new BasicNameValuePair("12HoursBefore", "720"));
        offsets.add(new BasicNameValuePair("6HoursBefore", "360"));
        offsets.add(new BasicNameValuePair("3HoursBefore", "180"));
        offsets.add(new BasicNameValuePair("2HoursBefore", "120"));
        offsets.add(new BasicNameValuePair("1HourBefore", "60"));
        offsets.add(new BasicNameValuePair("30MinutesBefore", "30"));
        return offsets;
    }
    public void setAppointmentTime(String appointmentTime) {
        this.appointmentTime = appointmentTime;
    }
}
