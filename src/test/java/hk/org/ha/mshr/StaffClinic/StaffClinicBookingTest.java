package hk.org.ha.mshr.StaffClinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "AppVersion", MyApplication.getAppVersion(app)), 2, app);
        server = TestServer.start(app);
        TestServer.logIn(app);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2, app);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", "en"), 2, app);
        AppUtils.getInstance(app).saveCloseAppTime();
        // Tasks run where they are started; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of the given kind the app started (other screens started meanwhile are skipped). */
    private Intent started(Class<?> screen) {
        idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String setting(String key) {
        return (String) PreferenceStore.getSetting(2, key, 4, RuntimeEnvironment.getApplication()).getValue();
    }

    /** Home tile, then the service remark shown before the list, then the clinic list. */
    private StaffClinicMasterActivity openClinics() {
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the test does next counts
        }
        GridView grid = home.findViewById(R.id.root_layout);
        grid.performItemClick(null, 1, 1);
        Intent master = nextStarted();
        assertEquals(StaffClinicMasterActivity.class.getName(), master.getComponent().getClassName());
        StaffClinicMasterActivity screen = Robolectric.buildActivity(StaffClinicMasterActivity.class, master).setup().get();

        Intent remark = nextStarted();
        assertEquals(StaffClinicServiceRemarkActivity.class.getName(), remark.getComponent().getClassName());
        StaffClinicServiceRemarkActivity remarkScreen = Robolectric.buildActivity(StaffClinicServiceRemarkActivity.class, remark).setup().get();
        remarkScreen.findViewById(R.id.proceedButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(remarkScreen).getResultCode());
        shadowOf(screen).receiveResult(remark, Activity.RESULT_OK, null);
        idle();
        return screen;
    }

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

    /** Books clinic SC3 for oneself from the list and returns the slot booking screen. */
    private StaffClinicBookingActivity openBooking(StaffClinicMasterActivity screen, String clinicCode) {
        clinicRow(screen, clinicCode).findViewById(R.id.service_book_button).performClick();
        Intent booking = nextStarted();
        assertEquals(StaffClinicBookingActivity.class.getName(), booking.getComponent().getClassName());
        return Robolectric.buildActivity(StaffClinicBookingActivity.class, booking).setup().get();
    }

    private static LinearLayout slotButtons(Activity booking) {
        return booking.findViewById(R.id.staff_clinic_booking_options_list);
    }

    @Test
    public void homeTileListsServiceClinicsAndOpensDetailWithCall() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        StaffClinicMasterActivity screen = openClinics();
        assertEquals(setting("S01"), text(screen, R.id.textview_screenTitle));
        ExpandableListView groups = screen.findViewById(R.id.STC_GroupList);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());

        View row = clinicRow(screen, "SC1");
        assertEquals("Staff Clinic A", ((TextView) row.findViewById(R.id.service_item)).getText().toString());
        row.findViewById(R.id.list_service_item_layout).performClick();
        idle();
        assertEquals("Staff Clinic A", text(screen, R.id.staffclinic_staffshortname));
        assertEquals("2000 0001", text(screen, R.id.staffclinic_staffphone));

        screen.findViewById(R.id.staffclinic_staffphone).performClick();
        Dialog call = ShadowDialog.getLatestDialog();
        call.findViewById(R.id.btn_call).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:2000%200001", dial.getDataString());
    }

    @Test
    public void bookingForMyselfShowsHeldSlotAndServerDates() throws Exception {
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        assertTrue(text(booking, R.id.reserved_date).length() > 0);
        // earliest slot, notice, one button per available date the server sent, other clinic
        int dates = Integer.parseInt(new CryptoHelper().decryptString(booking.getIntent().getStringExtra("noOfAvailableDate")));
        assertEquals(10, dates);
        assertEquals(dates + 3, slotButtons(booking).getChildCount());
        assertEquals(setting("EarliestAvailableTimeSlot"), ((Button) booking.findViewById(0)).getText().toString());
        assertEquals(setting("ChooseOtherClinic"), ((Button) booking.findViewById(dates + 1)).getText().toString());
    }

    @Test
    public void otherDateAndTimeMovesTheHeldSlot() {
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        String before = text(booking, R.id.reserved_date);

        System.out.println("PROBE " + booking.findViewById(3) + " " + ((LinearLayout) booking.findViewById(R.id.staff_clinic_booking_options_list)).getChildAt(4));
        boolean clicked = booking.findViewById(3).performClick();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("PROBE dialog " + d.getClass() + " " + d.isShowing() + " " + (d instanceof AlertDialog ? org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage() : ""));
        }
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(16, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String after = text(booking, R.id.reserved_date);
        assertNotEquals(before, after);
        assertTrue(after, after.contains("04:00 PM"));
        assertEquals(View.VISIBLE, booking.findViewById(R.id.bookingConfirm_button).getVisibility());
    }

    @Test
    public void holdCountdownRemindsThenExpiresToTimeOut() {
        StaffClinicBookingActivity booking = openBooking(openClinics(), "SC3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(541));
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        // OK keeps the slot (UpdateTempReservedTimeSlot) and starts the countdown again
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(null, started(StaffClinicBookingConfirmActivity.class));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(490));
        Intent result = started(StaffClinicBookingConfirmActivity.class);
        assertTrue(booking.isFinishing());
        Activity timeOut = Robolectric.buildActivity(StaffClinicBookingConfirmActivity.class, result).setup().get();
        assertEquals(setting("BookingTimeout"), text(timeOut, R.id.pdf_content));
    }
}
