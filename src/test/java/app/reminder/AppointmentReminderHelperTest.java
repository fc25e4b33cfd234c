/*
 * Tests which reminder offsets AppointmentReminderHelper offers before an appointment. Each option
 * is a BasicNameValuePair whose value is a number of minutes before the appointment, and minutes()
 * collects these values in order for comparison. helperFor sets the appointment a given number of
 * minutes ahead of the current clock.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;

import app.model.Booking;

import hk.org.ha.mshr.MshrTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Reminder options offer only the offsets that still fit before the appointment; the second
 * reminder is at most two hours before it.
 */
@RunWith(MshrTestRunner.class)
public class AppointmentReminderHelperTest {

    private static List<String> minutes(List options) {
        List<String> values = new ArrayList<>();
        for (Object option : options) {
            values.add(((BasicNameValuePair) option).getValue());
        }
        return values;
    }

    private static AppointmentReminderHelper helperFor(long minutesAhead) {
        AppointmentReminderHelper helper = new AppointmentReminderHelper(RuntimeEnvironment.getApplication());
        // The extra 30 seconds keep the time left at no less than the whole minutes asked for
        // while the test runs, even after the seconds-only format drops the milliseconds.
        Date time = new Date(System.currentTimeMillis() + (minutesAhead * 60 + 30) * 1000L);
        helper.setAppointmentTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
        return helper;
    }

    @Test
    public void optionsStillFitBeforeTheAppointment() {
        AppointmentReminderHelper helper = helperFor(200);

        // With 200 minutes left, the first reminder offers 0 and all of 180, 120, 60 and 30, since
        // each fits; the second drops 180 because it may be at most 120 minutes before.
        assertEquals(Arrays.asList("0", "180", "120", "60", "30"), minutes(helper.getReminderOptions(Booking.BookingKind.FIRST)));
        assertEquals(Arrays.asList("0", "120", "60", "30"), minutes(helper.getReminderOptions(Booking.BookingKind.SECOND)));
    }

    @Test
    public void unreadableTimeLeavesOnlyNone() {
        AppointmentReminderHelper helper = new AppointmentReminderHelper(RuntimeEnvironment.getApplication());
        // A text that cannot be read as a date and time leaves only the 0 option.
        helper.setAppointmentTime("tomorrow");
        assertEquals(Arrays.asList("0"), minutes(helper.getReminderOptions(Booking.BookingKind.FIRST)));
    }
}
