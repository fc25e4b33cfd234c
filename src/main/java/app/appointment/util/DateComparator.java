/*
 * Orders Appointment objects by their apptDtm text, parsed with a fixed pattern. By default later
 * appointments sort first; passing reverse as true sorts earlier ones first.
 */
package app.appointment.util;

import app.core.AppUtils;

import app.model.Appointment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class DateComparator implements Comparator {
    private boolean reverse;

    public DateComparator(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return doCompare((Appointment) obj1, (Appointment) obj2);
    }

    public int doCompare(Appointment appt1, Appointment appt2) {
        // If either appointment has no date format, the pair compares as equal.
        if (appt1.getDateFormat() == null || appt2.getDateFormat() == null) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date1 = format.parse(appt1.getApptDtm());
            Date date2 = format.parse(appt2.getApptDtm());
            if (reverse) {
                // Times are cut to whole seconds before subtracting. For example, 10:00:05 against
                // 10:00:00 gives 5 here and -5 in the default branch.
                return (int) (((date1.getTime() / 1000L) - (date2.getTime() / 1000L)));
            } else {
                return (int) (((date2.getTime() / 1000L) - (date1.getTime() / 1000L)));
            }
        } catch (ParseException e) {
            // A timestamp that fails to parse is logged, and the pair then compares as equal.
            AppUtils.logError(e.toString());
        }
        return 0;
    }
}
