/*
 * Feeds RemoteMessages straight into MyFirebaseMessagingService.onMessageReceived and reads the
 * notification it posts from the shadow NotificationManager. deliver Base64-encodes a payload into
 * the message's data field, checks the notification text and returns the Intent a tap would start.
 * The tests then build MSHRViewActivity with that Intent and check which screen it starts next.
 * For the payload 1000101 that screen is the appointment detail; for a notification type it is the
 * feature screen paired with that type.
 */
package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import hk.org.ha.mshr.MyAppointment.MyAppointmentDetail2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** Push messages, delivered as the push service does, and their routing on the home screen. */
@RunWith(MshrTestRunner.class)
public class PushMessageTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReportTestSupport.signIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Delivers a push message whose data names the given payload and returns the intent its notification opens. */
    private Intent deliver(String payload) {
        // NO_WRAP keeps the encoded payload on one line, so it embeds in the data string without
        // line breaks.
        String data = Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP);
        RemoteMessage message = new RemoteMessage.Builder("mshr@fcm.googleapis.com")
                .addData("alert", "Appointment reminder\r\nYou have an appointment next week.")
                .addData("data", "{%sdata%s:%s" + data + "%s}")
                .addData("badge", "1")
                .build();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so that get(0) is the one this message posted; the routing
        // test calls deliver six times in a row.
        manager.cancelAll();
        // setupService creates the service through its lifecycle before the message is handed to
        // it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("You have an appointment next week.", shadowOf(notification).getContentText().toString());
        // Returns the Intent wrapped in the notification's PendingIntent, which is what tapping it
        // would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushOpensTheAppointmentItNames() throws Exception {
        Intent tap = deliver("1000101");
        assertEquals(MSHRViewActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasExtra("encryptedData") && tap.hasExtra("alertString"));
        Robolectric.buildActivity(MSHRViewActivity.class, tap).setup();
        // Only building the home screen with the tap Intent is done here, so starting the detail
        // screen follows from that Intent's extras.
        assertEquals(MyAppointmentDetail2.class.getName(), HomeScreenTest.nextStarted(app).getComponent().getClassName());
    }

    @Test
    public void pushOpensTheFeatureItsTypeNames() throws Exception {
        // Each pair is a notification type sent as the payload and the class, relative to
        // hk.org.ha.mshr, that the home screen must start for it.
        String[][] routes = {{"NotiTypeMyAppt", "MyAppointment.MyApptFragActivity"},
                {"NotiTypeStaffClinic", "StaffClinic.StaffClinicMasterActivity"},
                {"NotiTypeMyAlert", "MyClinicalAlerts.MyClinicalAlertsActivity"},
                {"NotiTypeMyRadiReport", "MyRadiologicalReports.MyRadiologicalReportsActivity"},
                {"NotiTypeMyMedications", "MyMedicationsActivity.MyMedicationsActivty"},
                {"NotiTypeMyLabReport", "MyLaboratoryReports.MyLaboratoryReportActivity"}};
        for (String[] route : routes) {
            Robolectric.buildActivity(MSHRViewActivity.class, deliver(route[0])).setup();
            // route[0] is the assertion message, so a failure names the type that routed wrongly.
            assertEquals(route[0], "hk.org.ha.mshr." + route[1], HomeScreenTest.nextStarted(app).getComponent().getClassName());
        }
    }
}
