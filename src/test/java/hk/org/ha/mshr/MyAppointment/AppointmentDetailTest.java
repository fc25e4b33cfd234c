/*
 * Drives the appointment detail screen through the same path a user takes. Each test signs in
 * against a stub server, opens the list screen with AppointmentScreensTest's helpers, taps a row,
 * and builds MyAppointmentDetail2 from the intent the tap started. From there a test acts on the
 * detail screen and checks its views, the content resolver or the records the stub server kept.
 * State shared between tests (the LoginState instance, MyApplication.itemList, the stored
 * close-app time) is set in setUp or restored in finally blocks. Every test stops its server in
 * tearDown.
 */
package hk.org.ha.mshr.MyAppointment;

import static hk.org.ha.mshr.MyAppointment.AppointmentScreensTest.list;
import static hk.org.ha.mshr.MyAppointment.AppointmentScreensTest.openList;
import static hk.org.ha.mshr.MyAppointment.AppointmentScreensTest.rows;
import static hk.org.ha.mshr.MyAppointment.AppointmentScreensTest.startedBy;
import static hk.org.ha.mshr.ReportTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.model.Booking;
import app.reminder.LoginState;

import appointment.AppointmentManager;

import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;
import stub.server.TestServer;

/**
 * The appointment detail screen against the server stand-in: detail text, cancel-allowed flag,
 * reminders, calendar, cancel with survey, amend, and opening one appointment from outside.
 */
@RunWith(MshrTestRunner.class)
public class AppointmentDetailTest {
    /**
     * Created by signIn for each test and stopped in tearDown; tests read what it recorded through
     * TestServer.records.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReportTestSupport.signIn(app);
        // As AppUtils.saveCloseAppTime does, for this test's Application (AppUtils keeps the first one).
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CLOSE_APP_TIME", System.currentTimeMillis() / 1000), 2, app);
        // LoginState is reached through a shared instance, so its flag is reset here and each test
        // starts from the same value whatever an earlier test left.
        LoginState.getInstance().setLoggedIn(false);
    }

    @After
    public void tearDown() {
        // @After runs whether the test passed or failed, so the stub server never outlives its
        // test.
        server.stop();
    }

    /** Taps the row of the list screen and returns the detail screen the detail task opens. */
    private static MyAppointmentDetail2 openDetail(MyApptFragActivity screen, boolean upcoming, int row) throws Exception {
        RecyclerView list = list(screen, upcoming);
        // The holder is created and bound by hand instead of taken from the laid-out list, so any
        // row can be used even if it is off screen. Type 2 is the row type whose layout holds
        // card_appt; type 1 is the footer, as used in AppointmentScreensTest.
        final RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 2);
        list.getAdapter().bindViewHolder(holder, row);
        // startedBy waits until the tap's detail task has started an activity and returns that
        // intent. Robolectric does not launch started activities itself, so the detail screen is
        // then built from the intent.
        Intent detail = startedBy(screen, () -> holder.itemView.findViewById(R.id.card_appt).performClick());
        return Robolectric.buildActivity(MyAppointmentDetail2.class, detail).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void rowOpensDetailWithCancelOnlyWhereAllowed() throws Exception {
        MyApptFragActivity screen = openList();
        MyAppointmentDetail2 detail = openDetail(screen, true, 0);

        // The hospital name is only checked for being non-empty, while the venue and type lines
        // are compared exactly.
        assertTrue(text(detail, R.id.hospitalNametext_lay1).length() > 0);
        assertEquals("Staff Clinic A, Block 1, G/F", text(detail, R.id.venueaddtext_lay1));
        assertEquals("Staff Clinic", text(detail, R.id.vacctypetext_lay1));
        // The first upcoming appointment allows cancelling, so its cancel control is shown.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel).getVisibility());

        // The eye clinic cannot be changed in the app (canCancelReturnCode "0"); a past one has no controls.
        assertEquals(View.GONE, openDetail(screen, true, 1).findViewById(R.id.cancel).getVisibility());
        // Each openDetail call builds a separate detail screen from the same list screen, so the
        // three rows are checked independently.
        assertEquals(View.GONE, openDetail(screen, false, 0).findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void chosenReminderShowsOnTheDetail() throws Exception {
        MyAppointmentDetail2 detail = openDetail(openList(), true, 0);
        final RecyclerView slots = detail.findViewById(R.id.alertBookingItems);
        // Tapping the first reminder slot starts the reminder chooser; its intent carries the
        // current choice as a Booking under "AlertSetup".
        Intent setup = startedBy(detail, () -> slots.getChildAt(0).performClick());

        MyAppointmentsAlertSetup2 chooser = Robolectric.buildActivity(MyAppointmentsAlertSetup2.class, setup).setup().get();
        RecyclerView options = chooser.findViewById(R.id.selector_recycler_view);
        // Position 3 is the fourth option laid out in the chooser; its label is kept to compare
        // with what the detail screen later shows.
        View third = options.getChildAt(3);
        String chosen = ((TextView) third.findViewById(R.id.text)).getText().toString();
        third.performClick();
        assertTrue(chooser.isFinishing());

        // Robolectric does not pass results between activities, so the chooser's result is handed
        // to the detail screen by hand. The looper is then idled so the reminder list rebinds
        // before it is read.
        shadowOf(detail).receiveResult(setup, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up again rather than reusing slots, so the check reads whatever the
        // screen shows after handling the result.
        assertEquals(chosen, ((TextView) ((RecyclerView) detail.findViewById(R.id.alertBookingItems)).getChildAt(0).findViewById(R.id.booking_time)).getText().toString());
    }

    @Test
    public void checkingAnotherReminderMovesTheCheckToIt() throws Exception {
        MyAppointmentDetail2 detail = openDetail(openList(), true, 0);
        final RecyclerView slots = detail.findViewById(R.id.alertBookingItems);
        Intent setup = startedBy(detail, () -> slots.getChildAt(0).performClick());
        // The Booking count is the position of the option checked when the chooser opens. The test
        // needs it to differ from 3, or both checkbox asserts would look at the same box.
        int initial = ((Booking) setup.getParcelableExtra("AlertSetup")).getCount();

        MyAppointmentsAlertSetup2 chooser = Robolectric.buildActivity(MyAppointmentsAlertSetup2.class, setup).setup().get();
        RecyclerView options = chooser.findViewById(R.id.selector_recycler_view);
        // The tap goes to the checkbox itself, not the row, so the chooser stays open and its
        // result can be read afterwards.
        options.getChildAt(3).findViewById(R.id.checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((CheckBox) options.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) options.findViewHolderForAdapterPosition(initial).itemView.findViewById(R.id.checkbox)).isChecked());
        // The chooser's pending result already carries the newly checked position, 3, without a
        // row tap finishing it.
        assertEquals(3, ((Booking) shadowOf(chooser).getResultIntent().getParcelableExtra("AlertSetup")).getCount());
    }

    @Test
    public void pastAppointmentAlreadyInTheCalendarOpens() throws Exception {
        // As saveToCalendar records an appointment added to the calendar; the past one at the top.
        MyApplication.itemList.add("APPT-0003");
        // MyApplication.itemList is static and outlives this test, so the id is removed in finally
        // even when the assertion fails.
        try {
            MyAppointmentDetail2 detail = openDetail(openList(), false, 0);
            assertEquals(View.GONE, detail.findViewById(R.id.cancel).getVisibility());
        } finally {
            MyApplication.itemList.remove("APPT-0003");
        }
    }

    @Test
    public void addToCalendarWritesTheEventAndItsReminders() throws Exception {
        // Calendar permissions are granted up front; the app's permission check then passes
        // without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
        calendars.setResults(new Object[][] { { 3L, "patient@example.org", "patient@example.org" } });
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Any query on the calendars URI now returns this single row, so the screen has exactly
        // one calendar to choose: id 3.
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);

        MyAppointmentDetail2 detail = openDetail(openList(), true, 0);
        // The insert statements below are read right after the click, with no idling in between.
        detail.findViewById(R.id.addToCalendarButton).performClick();

        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // One event and two reminders, in that order. Reminder minutes are 10080 = 7 × 24 × 60 for
        // one week and 120 for two hours.
        assertEquals(3, inserts.size());
        ContentValues event = inserts.get(0).getContentValues();
        assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
        // The event lands in calendar 3, the one row the fake cursor offered.
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertTrue(event.getAsString(CalendarContract.Events.DESCRIPTION).contains("Staff Clinic A, Block 1, G/F"));
        // Default reminders: the earliest option that fits (a week) and two hours before.
        assertEquals(Arrays.asList(10080, 120), Arrays.asList(inserts.get(1).getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES),
                inserts.get(2).getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES)));
    }

    /** Confirms the cancel and shows the survey's list scrolled to its fourth row, "others". */
    private DialogFragment cancelAndOpenSurveyAtOthers(MyAppointmentDetail2 detail) throws Exception {
        // The cancel tap opens a confirmation AlertDialog; its positive button confirms, and the
        // cancel request follows.
        detail.findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The survey fragment is added only after the cancel has gone through, so the helper polls
        // for its tag instead of idling once.
        idleUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("surveyDialog") != null);

        DialogFragment survey = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("surveyDialog");
        ((RecyclerView) survey.getDialog().findViewById(R.id.list_options)).scrollToPosition(3);
        // Idling lays out the scrolled list so position 3 has a view holder. Callers fetch that
        // holder with findViewHolderForAdapterPosition(3), which returns null for a position with
        // no holder.
        shadowOf(Looper.getMainLooper()).idle();
        return survey;
    }

    @Test
    public void cancelShowsSurveyAndTheListShowsTheAppointmentCancelled() throws Exception {
        final MyAppointmentDetail2 detail = openDetail(openList(), true, 0);
        DialogFragment survey = cancelAndOpenSurveyAtOthers(detail);
        RecyclerView options = survey.getDialog().findViewById(R.id.list_options);
        // Tapping the whole "others" row selects that reason before the free text is typed.
        options.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) survey.getDialog().findViewById(R.id.other)).setText("Moved abroad");
        survey.getDialog().findViewById(R.id.btnSubmit).performClick();
        // The dialog is removed only once submitting has finished, so the server's records are
        // read after that.
        idleUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("surveyDialog") == null);

        // The typed text must reach the stub server's survey results, not just the dialog.
        assertTrue(TestServer.records(server).getJSONArray("surveyResults").toString().contains("Moved abroad"));
        // A fresh list screen shows only the eye clinic because the cancelled booking is hidden
        // while the show-cancelled switch is off.
        assertEquals(Arrays.asList("Eye Clinic, Block 3, 2/F"), rows(list(openList(), true)));
    }

    @Test
    public void typingInTheOthersFieldChoosesOthers() throws Exception {
        final MyAppointmentDetail2 detail = openDetail(openList(), true, 0);
        DialogFragment survey = cancelAndOpenSurveyAtOthers(detail);
        RecyclerView options = survey.getDialog().findViewById(R.id.list_options);
        // Unlike the previous test, this one only focuses the row's text field. Focusing alone has
        // to select "others", or the typed reason would not be sent.
        options.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.other).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) survey.getDialog().findViewById(R.id.other)).setText("Moved abroad");
        survey.getDialog().findViewById(R.id.btnSubmit).performClick();
        idleUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("surveyDialog") == null);

        assertTrue(TestServer.records(server).getJSONArray("surveyResults").toString().contains("Moved abroad"));
    }

    @Test
    public void othersTextIsSentAfterTheListScrollsBackToTheTop() throws Exception {
        final MyAppointmentDetail2 detail = openDetail(openList(), true, 0);
        DialogFragment survey = cancelAndOpenSurveyAtOthers(detail);
        RecyclerView options = survey.getDialog().findViewById(R.id.list_options);
        options.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) survey.getDialog().findViewById(R.id.other)).setText("Moved abroad");
        // Scrolling back to row 0 may take the "others" row's view off screen or recycle it. The
        // typed text still has to be submitted.
        options.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        survey.getDialog().findViewById(R.id.btnSubmit).performClick();
        idleUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("surveyDialog") == null);

        assertTrue(TestServer.records(server).getJSONArray("surveyResults").toString().contains("Moved abroad"));
    }

    @Test
    public void appointmentOpenedFromOutsideIsShared() throws Exception {
        // A bare activity stands in for the booking confirmation screen that hands the appointment
        // over.
        final Activity confirm = Robolectric.buildActivity(Activity.class).setup().get();
        // The "Share" action with these appointment keys makes the manager start the detail
        // screen; its intent is captured.
        final Intent detail = startedBy(confirm, () -> AppointmentManager.getInstance().handleAppointmentAction("Share", confirm,
                "StaffClinicBookingConfirmActivity", confirm, "TGH", "SC1", "1000101", "N"));

        // Building the detail screen from that intent is itself what starts the next activity. The
        // intent started is a chooser whose EXTRA_INTENT holds the send intent.
        Intent chooser = startedBy(confirm, () -> Robolectric.buildActivity(MyAppointmentDetail2.class, detail).setup());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text has to include the appointment's venue line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Staff Clinic A, Block 1, G/F"));
    }
}
