/*
 * Checks the session rules that run when a screen resumes. setUp starts a stub server, logs in,
 * and makes paused AsyncTasks run inline, so any task the resume starts has finished when resume
 * returns. returnAfter opens the alert setup screen for a booking a week ahead, stores
 * CLOSE_APP_TIME as now minus the given seconds, and only then resumes. Each test then checks one
 * outcome: a new LastAccessServerTime, SecondPwdActivity started for a result, or MSHRViewActivity
 * started while the screen finishes.
 */
package app.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.model.Booking;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.OptOutActivity;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.MyAppointment.MyAppointmentsAlertSetup2;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/**
 * Session timeouts on return to a screen, by the seconds since the app was left (CLOSE_APP_TIME):
 * under ENTER_2PW_TIME_FOR_APPOINTMENT (600) the session is kept alive, over it the second
 * password is asked again, and over AUTO_LOGOUT_TIME (3600) the app goes back to the start.
 */
@RunWith(MshrTestRunner.class)
public class SessionGuardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start(app);
        TestServer.logIn(app);
        // Runnable::run runs each AsyncTask on the calling thread, so the network calls are done
        // before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, and it is stopped here again.
        server.stop();
    }

    /** Opens an appointment screen that was left the given number of seconds ago. */
    private MyAppointmentsAlertSetup2 returnAfter(long seconds) {
        // The booking lies seven days ahead (7 × 86400000 ms) of the current time.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime() + 86400000L * 7));
        Intent intent = new Intent(app, MyAppointmentsAlertSetup2.class).putExtra("AlertSetup", new Booking(Booking.BookingKind.FIRST, time, 0));
        ActivityController<MyAppointmentsAlertSetup2> screen = Robolectric.buildActivity(MyAppointmentsAlertSetup2.class, intent).create().start();
        // CLOSE_APP_TIME is in seconds (milliseconds / 1000), and it is written after create and
        // start but before resume, so only the resume check sees it.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CLOSE_APP_TIME", new Date().getTime() / 1000 - seconds), 2, app);
        screen.resume();
        // Runs any work the resume posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    @Test
    public void underTenMinutesTheSessionIsKeptAlive() {
        // The static-data update of TestServer.start stamped it already; only CheckAlive stamps it again.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LastAccessServerTime", 0L), 2, app);
        returnAfter(590);
        // 590 s is under the 600 s limit, so resume must stamp LastAccessServerTime again after it
        // was zeroed above.
        assertTrue((Long) PreferenceStore.getSetting(3, "LastAccessServerTime", 2, app).getValue() > 0);
    }

    @Test
    public void overTenMinutesTheSecondPasswordIsAskedAgain() {
        // 610 s lies between the 600 s and 3600 s limits, so only the second password is asked
        // for.
        ShadowActivity.IntentForResult asked = shadowOf(returnAfter(610)).getNextStartedActivityForResult();
        assertEquals(SecondPwdActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals("MyAppointment", asked.intent.getStringExtra("MyAppointment"));
        // The screen asks with the extra MyAppointment and request code 300.
        assertEquals(300, asked.requestCode);
    }

    @Test
    public void overAnHourTheAppGoesBackToTheStart() {
        // 3610 s is past the 3600 s limit.
        MyAppointmentsAlertSetup2 screen = returnAfter(3610);
        assertEquals(MSHRViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Besides starting the main screen, the appointment screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherScreensGoBackToTheStartAfterAnHour() {
        // Started without extras, so it shows that the one-hour rule holds on a screen other than
        // the appointment one.
        ActivityController<OptOutActivity> screen = Robolectric.buildActivity(OptOutActivity.class).create().start();
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CLOSE_APP_TIME", new Date().getTime() / 1000 - 3610), 2, app);
        screen.resume();
        assertEquals(MSHRViewActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
