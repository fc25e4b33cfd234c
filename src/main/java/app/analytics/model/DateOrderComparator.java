/*
 * Orders appointments by the time written in their dateText, so that with ascending set the
 * earlier appointment comes first.
 */
package app.analytics.model;

import app.core.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class DateOrderComparator implements Comparator {
    private boolean ascending = true;

    public int compareByDate(Appointment appointment, Appointment other) {
        // If either appointment has no date format set, the pair counts as equal, and a stable
        // sort keeps its original order.
        if (appointment.dateFormat != null && other.dateFormat != null) {
            String eventDate = appointment.dateText;
            String otherDate = other.dateText;
            try {
                // dateText must match this pattern whatever format was set on the appointment.
                // Times that differ only in seconds still compare: 10:00:05 against 10:00:00 gives
                // 5.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date date1 = format.parse(eventDate);
                Date date2 = format.parse(otherDate);
                // Milliseconds are cut to whole seconds. When ascending, the result is the first
                // time minus the second, so a positive value puts the later date after the earlier
                // one; the flag swaps the two operands.
                long time1 = ascending ? date1.getTime() / 1000 : date2.getTime() / 1000;
                long time2 = ascending ? date2.getTime() / 1000 : date1.getTime() / 1000;
                return (int) (time1 - time2);
            } catch (ParseException e) {
                // A parse failure is logged and the pair is treated as equal.
                AppUtils.logError(e.toString());
            }
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((Appointment) o1, (Appointment) o2);
    }
}
