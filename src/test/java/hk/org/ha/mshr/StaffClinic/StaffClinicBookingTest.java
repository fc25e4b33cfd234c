/*
 * Drives the staff clinic booking screens end to end under Robolectric against a test server that
 * setUp signs in and tearDown stops. Each step builds the next activity from the intent the app
 * queued, taps its views or dialog buttons, then advances the paused main looper so server tasks
 * deliver their results. The helpers chain together: openClinics passes the home tile and the
 * service remark to reach the clinic list, clinicRow or shownRow finds a clinic's row, and
 * openBooking taps Book and builds the slot screen that holds a slot. Intent extras are read
 * through extra, which decrypts them, and expected texts come from settings through setting.
 */
package hk.org.ha.mshr.StaffClinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.model.ClinicInfo;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.model.AppointmentDetail;

import appointment.AppointmentManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.MyAppointment.MyAppointmentDetail2;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;
import hk.org.ha.mshr.SecondPwdActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/**
 * Staff clinic booking from the home tile against the server stand-in: services and clinics,
 * booking for oneself or a family member, other dates, the hold countdown, confirm, amend,
 * release and the booking error dialogs.
 */
@RunWith(MshrTestRunner.class)
public class StaffClinicBookingTest {

    /**
     * Its shadow records every activity the app starts. started and nextStarted remove intents
     * from that queue as they read them, so the order of those calls within a test matters.
     */
    private Application app;
    /**
     * Reassigned when a test signs in again, so tearDown stops the server signed in last.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Server records edited through TestServer.records must change before the screens that
        // load them are opened, as clinicRemarkLinkOpensTheRemarkPage does.
        server = ReportTestSupport.signIn(app);
        // Tasks run where they are started; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // A test that stopped the server and signed in again has stored the new server here, and
        // that one is stopped.
        server.stop();
    }

    /**
     * Runs only the main looper tasks that are already due; the clock does not move. Delayed work
     * such as the hold countdown or the tap debounce needs idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of the given kind the app started (other screens started meanwhile are skipped). */
    private Intent started(Class<?> screen) {
        // Lets queued tasks start their screens before the queue is read; without this an intent
        // from a pending result would not be found yet.
        idle();
        Intent next;
        // Each read removes the intent, so a screen skipped here is lost to later calls. Example:
        // with a password screen queued before a booking screen, started(booking) consumes both.
        // Returns null once the queue is empty, which tests use to assert that no such screen was
        // started.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents with no component, such as the implicit call intent, are passed over.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Takes only the head of the queue with no filtering and fails when nothing was started, so
     * callers assert the class themselves.
     */
    private Intent nextStarted() {
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /**
     * The view must exist and be a TextView; otherwise the cast or getText call throws and fails
     * the test.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String extra(Intent intent, String key) {
        // A new CryptoHelper decrypts the string extra, so expectations compare plain values.
        return new CryptoHelper().decryptString(intent.getStringExtra(key));
    }

    private static String setting(String key) {
        // Lets tests compare screen text with the configured message for a key instead of
        // hard-coding it.
        return (String) PreferenceStore.getSetting(2, key, 4, RuntimeEnvironment.getApplication()).getValue();
    }

    /** Home tile, then the service remark shown before the list, then the clinic list. */
    private StaffClinicMasterActivity openClinics() {
        // setup takes the home screen through create, start and resume; the idle runs its startup
        // tasks.
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        idle();
        // Drains the launches the home screen made on its own, so nextStarted below sees only the
        // tile's launch.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the test does next counts
        }
        GridView grid = home.findViewById(R.id.root_layout);
        // Grid position 1 is the tile that must start the clinic list, as the next assertion
        // checks.
        grid.performItemClick(null, 1, 1);
        Intent master = nextStarted();
        assertEquals(StaffClinicMasterActivity.class.getName(), master.getComponent().getClassName());
        // Creating the list screen starts the service remark screen, which is why the following
        // nextStarted returns it.
        StaffClinicMasterActivity screen = Robolectric.buildActivity(StaffClinicMasterActivity.class, master).setup().get();

        Intent remark = nextStarted();
        assertEquals(StaffClinicServiceRemarkActivity.class.getName(), remark.getComponent().getClassName());
        StaffClinicServiceRemarkActivity remarkScreen = Robolectric.buildActivity(StaffClinicServiceRemarkActivity.class, remark).setup().get();
        // Proceed must finish with RESULT_OK before the list continues.
        remarkScreen.findViewById(R.id.proceedButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(remarkScreen).getResultCode());
        // Activities built separately do not pass results to each other, so the remark's result is
        // delivered to the list by hand; the idle then lets the list load.
        shadowOf(screen).receiveResult(remark, Activity.RESULT_OK, null);
        idle();
        return screen;
    }

    /**
     * Searches the adapter's data, so clinics in collapsed groups are found too. The returned view
     * is a fresh child view built with no convertView and not attached to the list, so its click
     * listeners work but the list's own state, such as the highlight, cannot be read from it.
     * Throws AssertionError when no clinic has the code.
     */
    private static View clinicRow(StaffClinicMasterActivity screen, String clinicCode) {
        ExpandableListView groups = screen.findViewById(R.id.STC_GroupList);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (((ClinicInfo) adapter.getChild(group, child)).getClinicCode().equals(clinicCode)) {
                    return adapter.getChildView(group, child, false, null, groups);
                }
            }
        }
        throw new AssertionError("no clinic " + clinicCode);
    }

    /** Taps Book on the clinic's row and returns the slot booking screen the booking task opens. */
    private StaffClinicBookingActivity openBooking(StaffClinicMasterActivity screen, String clinicCode) {
        // The tap runs the booking task inline; its result, which starts the slot screen, arrives
        // during the idle inside nextStarted.
        clinicRow(screen, clinicCode).findViewById(R.id.service_book_button).performClick();
        Intent booking = nextStarted();
        assertEquals(StaffClinicBookingActivity.class.getName(), booking.getComponent().getClassName());
        StaffClinicBookingActivity slots = Robolectric.buildActivity(StaffClinicBookingActivity.class, booking).setup().get();
        // HAButton drops taps within a second of the previous one (the first counts from boot)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return slots;
    }

    /**
     * Holds the option buttons; tests find them by the numeric ids the booking screen gives them.
     */
    private static LinearLayout slotButtons(Activity booking) {
        return booking.findViewById(R.id.staff_clinic_booking_options_list);
    }

    @Test
    public void homeTileListsServiceClinicsAndOpensDetailWithCall() {
        // Granted before any screen opens, because the test expects the call button to start
        // ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        StaffClinicMasterActivity screen = openClinics();
        assertEquals(setting("S01"), text(screen, R.id.textview_screenTitle));
        ExpandableListView groups = screen.findViewById(R.id.STC_GroupList);
        // The clinics fall into two groups in the server data.
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());

        View row = clinicRow(screen, "SC1");
        assertEquals("Staff Clinic A", ((TextView) row.findViewById(R.id.service_item)).getText().toString());
        // Tapping the row's layout, not Book, fills the details panel on the same screen.
        row.findViewById(R.id.list_service_item_layout).performClick();
        idle();
        assertEquals("Staff Clinic A", text(screen, R.id.staffclinic_staffshortname));
        assertEquals("2000 0001", text(screen, R.id.staffclinic_staffphone));

        screen.findViewById(R.id.staffclinic_staffphone).performClick();
        // The dialog opened by tapping the phone number is the latest one.
        Dialog call = ShadowDialog.getLatestDialog();
        call.findViewById(R.id.btn_call).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The space in the phone number is percent-encoded in the tel URI.
        assertEquals("tel:2000%200001", dial.getDataString());
    }

    /** The row the clinic list shows for the clinic (its first group is open). */
    private static View shownRow(ExpandableListView groups, String clinicCode) {
        // Walks only the child views the list has attached, so the list must be laid out and the
        // group expanded. Each flat position is turned into a packed position, group headers are
        // skipped, and the matching row's layout is returned because that view carries the
        // highlight background.
        for (int i = 0; i < groups.getChildCount(); i++) {
            long position = groups.getExpandableListPosition(groups.getFirstVisiblePosition() + i);
            if (ExpandableListView.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && ((ClinicInfo) groups.getExpandableListAdapter().getChild(ExpandableListView.getPackedPositionGroup(position),
                    ExpandableListView.getPackedPositionChild(position))).getClinicCode().equals(clinicCode)) {
                return groups.getChildAt(i).findViewById(R.id.list_service_item_layout);
            }
        }
        throw new AssertionError("no row for clinic " + clinicCode);
    }

    private static int background(View row) {
        // Throws ClassCastException unless the background was set as a plain colour.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void tappingAnotherClinicAfterComingBackMovesTheHighlight() {
        StaffClinicMasterActivity screen = openClinics();
        ExpandableListView groups = screen.findViewById(R.id.STC_GroupList);
        // open the first group, tap Staff Clinic A and come back from its details
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        idle();
        shownRow(groups, "SC1").performClick();
        idle();
        // Back from the details goes back to the list on the same screen; the test keeps using it.
        screen.onBackPressed();
        idle();

        // Looked up again so the test reads the list the screen shows after back, not a reference
        // taken before.
        groups = screen.findViewById(R.id.STC_GroupList);
        View first = shownRow(groups, "SC1");
        View second = shownRow(groups, "SC3");
        second.performClick();
        idle();
        // The earlier selection loses its highlight and returns to white while the newly tapped
        // row turns #d4d4d4.
        assertEquals(Color.WHITE, background(first));
        assertEquals(Color.parseColor("#d4d4d4"), background(second));
    }

    @Test
    public void clinicRemarkLinkOpensTheRemarkPage() throws Exception {
        // Gives the first unit of the first group of the first service a link key. The record must
        // change before openClinics, because the list loads it when it opens.
        TestServer.records(server).getJSONArray("staffServices").getJSONObject(0).getJSONArray("unitGroups").getJSONObject(0)
                .getJSONArray("units").getJSONObject(0).put("link", "AppointmentRemarkMsg");
        StaffClinicMasterActivity screen = openClinics();
        clinicRow(screen, "SC1").findViewById(R.id.list_service_item_layout).performClick();
        idle();
        screen.findViewById(R.id.staffclinic_remark_title).performClick();

        Intent remark = nextStarted();
        assertEquals(StaffClinicDetailRemarkActivity.class.getName(), remark.getComponent().getClassName());
        // The extra carries the setting text looked up for the link key, not the key itself.
        assertEquals(setting("AppointmentRemarkMsg"), remark.getStringExtra("link"));
        assertNotNull(Robolectric.buildActivity(StaffClinicDetailRemarkActivity.class, remark).setup().get().findViewById(R.id.webView));
    }

    @Test
    public void bookingForMyselfShowsHeldSlotAndServerDates() throws Exception {
        // SC3 is the clinic that books without an error dialog in the server data.
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        Intent answer = booking.getIntent();
        // the held slot is the earliest one, on the first date the server offers
        String firstDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
                .format(new SimpleDateFormat("yyyyMMdd HH:mm").parse(extra(answer, "reservedDateTime")));
        assertTrue(text(booking, R.id.reserved_date).startsWith(firstDate));
        // earliest slot, notice, one button per date the server sent, other clinic
        int dates = Integer.parseInt(extra(answer, "noOfAvailableDate"));
        assertEquals(10, dates);
        // With 10 dates the list holds 13 buttons.
        assertEquals(dates + 3, slotButtons(booking).getChildCount());
        assertTrue(((Button) booking.findViewById(1)).getText().toString().startsWith(firstDate));
        // With 10 dates the button with id 11 carries the other-clinic text.
        assertEquals(setting("ChooseOtherClinic"), ((Button) booking.findViewById(dates + 1)).getText().toString());
    }

    @Test
    public void otherDateAndTimeMovesTheHeldSlot() {
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        String before = text(booking, R.id.reserved_date);

        // Button id 3 is a date button and opens a time picker for that date.
        booking.findViewById(3).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 16:00 in the picker must show as 04:00 PM in the held slot's 12-hour label.
        picker.updateTime(16, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String after = text(booking, R.id.reserved_date);
        assertNotEquals(before, after);
        assertTrue(after, after.contains("04:00 PM"));
        // The confirm button is visible again, so a slot is held after the search.
        assertEquals(View.VISIBLE, booking.findViewById(R.id.bookingConfirm_button).getVisibility());
    }

    /** Taps a date button and asks for the first slot from the given hour on that date. */
    private static void searchFrom(StaffClinicBookingActivity booking, int dateButton, int hour) {
        // Waits out the debounce first so the date tap is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        booking.findViewById(dateButton).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        // Positive starts the search from the chosen hour on that date; the idle delivers its
        // result.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void afterNoSlotAnotherDateBooks() {
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        // nothing is open from 17:00 on the last date: the app drops its hold
        searchFrom(booking, Integer.parseInt(extra(booking.getIntent(), "noOfAvailableDate")), 17);
        assertEquals("No timeslot is available at or after the selected time.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Button 1 from 14:00 finds a 02:00 PM slot, so a new hold follows the failed search.
        searchFrom(booking, 1, 14);
        assertTrue(text(booking, R.id.reserved_date), text(booking, R.id.reserved_date).contains("02:00 PM"));
        booking.findViewById(R.id.bookingConfirm_button).performClick();
        // started skips any other screens queued on the way to the result screen.
        assertEquals("Y", extra(started(StaffClinicBookingConfirmActivity.class), "isSuccess"));
    }

    @Test
    public void holdCountdownRemindsThenExpiresToTimeOut() {
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        // After 541 seconds the reminder dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(541));
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        // OK keeps the slot (UpdateTempReservedTimeSlot) and starts the countdown again
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only 120 seconds after OK no time-out screen exists, because OK restarted the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertNull(started(StaffClinicBookingConfirmActivity.class));

        // 490 more seconds, 610 since OK, are enough for the hold to expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(490));
        Intent result = started(StaffClinicBookingConfirmActivity.class);
        // On expiry the slot screen finishes itself as it opens the result screen.
        assertTrue(booking.isFinishing());
        Activity timeOut = Robolectric.buildActivity(StaffClinicBookingConfirmActivity.class, result).setup().get();
        // The result screen shows the configured time-out message.
        assertEquals(setting("BookingTimeout"), text(timeOut, R.id.pdf_content));
    }

    @Test
    public void confirmBooksTheHeldSlotAndViewDetailsFindsIt() {
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        booking.findViewById(R.id.bookingConfirm_button).performClick();
        Intent result = started(StaffClinicBookingConfirmActivity.class);
        assertTrue(booking.isFinishing());
        assertEquals("Y", extra(result, "isSuccess"));
        // The booked sequence equals the sequence the slot screen was opened with, so the held
        // slot is the one booked.
        assertEquals(extra(booking.getIntent(), "reservedApptSeq"), extra(result, "apptSeq"));

        Activity done = Robolectric.buildActivity(StaffClinicBookingConfirmActivity.class, result).setup().get();
        assertTrue(text(done, R.id.pdf_content), text(done, R.id.pdf_content).startsWith("Your appointment on "));
        // the new appointment is on the server: View Details loads it by its sequence
        done.findViewById(R.id.view_appt_btn).performClick();
        assertNotNull(started(MyAppointmentDetail2.class));
    }

    @Test
    public void amendFromAppointmentDetailMovesIt() {
        // A bare activity serves as the context for the appointment manager, which starts the
        // detail screen for appointment 1000101.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppointmentManager.getInstance().handleAppointmentAction("ViewDetails", host, "StaffClinicBookingConfirmActivity", host,
                "TGH", "SC1", "1000101", "N");
        MyAppointmentDetail2 detail = Robolectric.buildActivity(MyAppointmentDetail2.class, started(MyAppointmentDetail2.class)).setup().get();
        // Amend starts the clinic list, which is built from the intent the app queued.
        detail.findViewById(R.id.amend).performClick();
        StaffClinicMasterActivity screen = Robolectric.buildActivity(StaffClinicMasterActivity.class, started(StaffClinicMasterActivity.class)).setup().get();
        idle();

        StaffClinicBookingActivity booking = openBooking(screen, "SC3");
        // While amending, the slot screen shows the appointment being replaced.
        assertTrue(text(booking, R.id.original_appointment_info).contains("Staff Clinic A"));
        booking.findViewById(R.id.bookingConfirm_button).performClick();
        Intent result = started(StaffClinicBookingConfirmActivity.class);
        // The Entry extra marks the result as coming from the amend path.
        assertEquals("AmenBooking", extra(result, "Entry"));
        Activity done = Robolectric.buildActivity(StaffClinicBookingConfirmActivity.class, result).setup().get();
        assertTrue(text(done, R.id.pdf_content), text(done, R.id.pdf_content).contains("original appointment at Staff Clinic A is cancelled"));
    }

    @Test
    public void leavingReleasesTheHeldSlot() {
        StaffClinicMasterActivity screen = openClinics();
        StaffClinicBookingActivity booking = openBooking(screen, "SC3");
        String held = text(booking, R.id.reserved_date);
        booking.onBackPressed();
        // The idle lets the release task finish before the screen is checked.
        idle();
        assertTrue(booking.isFinishing());
        // released, so the next booking is offered the same earliest slot again
        assertEquals(held, text(openBooking(screen, "SC3"), R.id.reserved_date));
    }

    /** Family tab, the CS-staff notice, then the first family member; returns the clinics left. */
    private static RecyclerView pickFamilyMember(StaffClinicMasterActivity screen) {
        BottomNavigationView navigation = screen.findViewById(R.id.bottom_navigation);
        // Selecting the family tab is what opens the notice and the member picker.
        navigation.setSelectedItemId(R.id.menu_dependent_option);
        idle();
        // the patient is CS staff: the notice comes before the list of family members
        DialogFragment notice = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("csstaffs");
        ((androidx.appcompat.app.AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the notice, the latest dialog is the member picker; item 0 is the first family
        // member.
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 0, 0);
        idle();
        return screen.findViewById(R.id.STC_ItemList);
    }

    /** Taps Book on the given row of the family member's clinic list. */
    private static void bookForFamilyMember(RecyclerView list, int position) {
        // Creates and binds a detached view holder, so the list needs no layout before Book is
        // tapped.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, position);
        row.itemView.findViewById(R.id.bookBtn).performClick();
    }

    @Test
    public void familyMemberIsPickedAndBookedFor() {
        RecyclerView list = pickFamilyMember(openClinics());
        // only clinics that take family members are left, in one group
        assertEquals(2, list.getAdapter().getItemCount());
        bookForFamilyMember(list, 1);
        Intent booking = started(StaffClinicBookingActivity.class);
        assertEquals("Y", extra(booking, "IsDependent"));
        assertEquals("TEST, Dependent Two", extra(booking, "DependentName"));
    }

    @Test
    public void bookingErrorsShowTheirDialogs() {
        StaffClinicMasterActivity screen = openClinics();
        // E00010: an upcoming appointment at this clinic already
        clinicRow(screen, "SC1").findViewById(R.id.service_book_button).performClick();
        idle();
        AlertDialog future = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You already have an upcoming appointment at Staff Clinic A.", shadowOf(future).getMessage().toString());
        // The positive button leads to the patient's own appointments.
        assertEquals(setting("ViewMyAppointments"), future.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Dismissed so the next latest dialog is the one SC2 opens.
        future.dismiss();

        // E00016: missed the last appointment; OK books anyway and marks the reminder as given
        clinicRow(screen, "SC2").findViewById(R.id.service_book_button).performClick();
        idle();
        AlertDialog defaulted = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(setting("FriendlyReminder"), shadowOf(defaulted).getTitle().toString());
        // OK proceeds to the slot screen despite the reminder.
        defaulted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(started(StaffClinicBookingActivity.class));
        // The second Book on SC2 reaches the slot screen as well, since the reminder was marked as
        // given.
        clinicRow(screen, "SC2").findViewById(R.id.service_book_button).performClick();
        assertNotNull(started(StaffClinicBookingActivity.class));
    }

    @Test
    public void familyMembersUpcomingAppointmentShowsTheDependentDialog() {
        // E00019: the family member already has appointment 1000201 at Staff Clinic A
        bookForFamilyMember(pickFamilyMember(openClinics()), 0);
        idle();
        AlertDialog dependent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("TEST, Dependent Two already has an upcoming appointment at Staff Clinic A.",
                shadowOf(dependent).getMessage().toString());
        // The negative button is the one that opens the family member's appointment.
        Button view = dependent.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(setting("ViewMyFamilyMemberAppointment"), view.getText().toString());
        // after the booking release date it opens that appointment's details
        view.performClick();
        Intent detail = started(MyAppointmentDetail2.class);
        // The detail intent carries the appointment as a parcelable, holding sequence 1000201.
        assertEquals("1000201", ((AppointmentDetail) detail.getParcelableExtra("AppointmentDetail")).getAppointment().getApptSeq());
    }

    @Test
    public void backOnTheSecondPasswordForFamilyMembersDoesNotReopenIt() {
        StaffClinicMasterActivity screen = openClinics();
        // Storing LoginState false makes the family tab ask for the second password first.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, app);
        ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_dependent_option);
        Intent password = started(SecondPwdActivity.class);
        // Presses back on the password screen and hands the result to the list.
        ReportTestSupport.backOnTheGate(screen, password);
        // Nothing reopens the password screen after back.
        assertNull(started(SecondPwdActivity.class));
    }

    @Test
    public void backOnTheSecondPasswordForFamilyMembersOfTheOldListDoesNotReopenIt() {
        // StaffClinicActivity is the older clinic list with the same family member gate.
        StaffClinicActivity screen = Robolectric.buildActivity(StaffClinicActivity.class).setup().get();
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, app);
        screen.findViewById(R.id.layoutDependentOption).performClick();
        Intent password = started(SecondPwdActivity.class);
        ReportTestSupport.backOnTheGate(screen, password);
        assertNull(started(SecondPwdActivity.class));
    }

    @Test
    public void oldListBooksForFamilyMemberWhereAllowedOnly() {
        StaffClinicActivity screen = Robolectric.buildActivity(StaffClinicActivity.class).setup().get();
        screen.findViewById(R.id.layoutDependentOption).performClick();
        idle();
        DialogFragment notice = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("csstaffs");
        ((androidx.appcompat.app.AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("TEST, Dependent Two", text(screen, R.id.textViewDependentLabel));

        // E00014: Staff Clinic B takes no bookings for family members
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A RecyclerView creates view holders only after measure and layout, so it is given a 1080
        // by 1920 size; without this findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Position 1 is Staff Clinic B, which answers with E00014.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.clinic_book).performClick();
        idle();
        assertEquals("This clinic does not take bookings for family members.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backAfterAFailedReleaseReleasesOnTheNextTry() throws Exception {
        // the app was in use just now (the home screen stores this when it is left)
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CLOSE_APP_TIME", new AppUtils(app).getNowSeconds()), 2, app);
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        // the release cannot reach the server; back stays on the screen
        server.stop();
        booking.onBackPressed();
        idle();
        // The failed release keeps the slot screen open.
        assertFalse(booking.isFinishing());

        // Stored in the field so tearDown stops this new server.
        server = ReportTestSupport.signIn(app);
        booking.onBackPressed();
        idle();
        // With the server back, a second back releases the slot and finishes.
        assertTrue(booking.isFinishing());
    }

    @Test
    public void serviceRemarkOpenedBeforeTheServicesAreLoadedProceeds() {
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        idle();
        // Drains the home screen's own launches as openClinics does.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the test does next counts
        }
        ((GridView) home.findViewById(R.id.root_layout)).performItemClick(null, 1, 1);
        // Building the list queues the service remark screen, which the next read takes.
        Robolectric.buildActivity(StaffClinicMasterActivity.class, nextStarted()).setup();
        Intent remark = nextStarted();
        // the screen comes back in a restarted app, before the service list is loaded again
        MyApplication.departmentRepository.copyFrom(null);
        StaffClinicServiceRemarkActivity remarkScreen = Robolectric.buildActivity(StaffClinicServiceRemarkActivity.class, remark).setup().get();
        // Proceed still finishes with RESULT_OK with no services loaded.
        remarkScreen.findViewById(R.id.proceedButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(remarkScreen).getResultCode());
    }

    @Test
    public void amendOfAFamilyMembersAppointmentAfterSigningInAgainBooksForThem() throws Exception {
        // the family member's appointment 1000201, opened from the dialog that names it
        bookForFamilyMember(pickFamilyMember(openClinics()), 0);
        idle();
        // The negative button opens the family member's appointment 1000201.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MyAppointmentDetail2 detail = Robolectric.buildActivity(MyAppointmentDetail2.class, started(MyAppointmentDetail2.class)).setup().get();
        detail.findViewById(R.id.amend).performClick();
        StaffClinicMasterActivity screen = Robolectric.buildActivity(StaffClinicMasterActivity.class, started(StaffClinicMasterActivity.class)).setup().get();
        idle();

        // Forces the second password before the next booking.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, app);
        clinicRow(screen, "SC3").findViewById(R.id.service_book_button).performClick();
        Intent password = started(SecondPwdActivity.class);
        SecondPwdActivity gate = Robolectric.buildActivity(SecondPwdActivity.class, password).setup().get();
        // Types the characters the password screen asks for from the patient's second password in
        // the server data.
        ReportTestSupport.typeRequestedCharacters(app, TestServer.patient().getString("secondPassword"));
        gate.findViewById(R.id.second_pwd_button_submit).performClick();
        idle();
        // Passes the password screen's result and data to the list by hand, since separately built
        // activities do not exchange results.
        shadowOf(screen).receiveResult(password, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());

        // After the gate the booking still targets the family member being amended for.
        Intent booking = started(StaffClinicBookingActivity.class);
        assertEquals("Y", extra(booking, "IsDependent"));
        assertEquals("TEST, Dependent Two", extra(booking, "DependentName"));
    }
}
