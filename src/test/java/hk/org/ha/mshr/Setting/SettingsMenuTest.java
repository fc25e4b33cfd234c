/*
 * Exercises SettingsActivity's RecyclerView menu against the StubServer, with English texts and
 * AsyncTasks run inline. Helpers lay the list out at a fixed size so every row has a view holder,
 * read a row's label, count rows, and click a row and return the next started Intent. Which rows
 * appear and in what order depend on stored state: the feedback parameter, the app-update flag and
 * link, and the login state. The tests change these state values and then build a fresh
 * SettingsActivity to see the new rows.
 */
package hk.org.ha.mshr.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.LocalizationCache;
import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;
import hk.org.ha.mshr.SecondPwdActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/** The settings menu, its rows and the screens and tasks they start, against the server stand-in. */
@RunWith(MshrTestRunner.class)
public class SettingsMenuTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fixes the localization language before any screen reads its texts, so labels such as
        // "Preferences" and "Log in" are the English ones.
        LocalizationCache.setLanguage("en");
        server = TestServer.start(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Package-private so SettingsScreensTest reuses it; runs every main-looper task already due,
     * including click handling that was posted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a store-3 parameter of the static data, where the app reads OPEN_FEEDBACK_STATUS. */
    private void setParameter(String key, String value) throws Exception {
        // Rewrites the whole static data JSON under JsonArray with the changed parameter, then
        // reloads the localization cache from the same object, so the stored data and the cache
        // both hold the new value.
        JSONObject data = PreferenceStore.loadJsonObject(app);
        data.getJSONObject("appParametersList").put(key, value);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "JsonArray", data.toString()), 2, app);
        LocalizationCache.getInstance().loadLocalizations(data);
    }

    private void setState(String key, Object value) {
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 2, app);
    }

    private SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static View row(SettingsActivity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        // The list has no window here, so it is measured and laid out by hand at 480 by 4000
        // pixels, tall enough for all rows to be bound before a holder is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(SettingsActivity settings, int position) {
        return ((TextView) row(settings, position).findViewById(R.id.settings_category_label)).getText().toString();
    }

    private static int rowCount(SettingsActivity settings) {
        return ((RecyclerView) settings.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private static Intent click(SettingsActivity settings, int position) {
        row(settings, position).performClick();
        idle();
        // Returns null when the click started no activity; the logout row, for example, shows a
        // dialog instead.
        return shadowOf(settings).getNextStartedActivity();
    }

    private static void assertOpens(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void homeArrowOpensSettingsWhoseRowsOpenTheirScreens() {
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        // Only the Intent the arrow starts is checked; the settings screen is then built
        // separately, since a started Intent does not create the activity here.
        home.findViewById(R.id.img_menu_arrow).performClick();
        assertOpens(SettingsActivity.class, shadowOf(home).getNextStartedActivity());

        SettingsActivity settings = openSettings();
        // Row 0 is the notifications row, covered by its own tests, so these checks start at row
        // 1.
        assertEquals("Preferences", title(settings, 1));
        assertOpens(MyPreferenceActivity.class, click(settings, 1));
        assertOpens(AboutmSHRActivity.class, click(settings, 2));
        assertOpens(HowToUseActivity.class, click(settings, 3));
        assertOpens(FAQ_Activity.class, click(settings, 4));
        assertOpens(TermOfServiceActivity.class, click(settings, 5));
        assertOpens(ContactUsActivity.class, click(settings, 6));
    }

    @Test
    public void rowsFollowTheFeedbackAndAppUpdateFlags() throws Exception {
        // Feedback open, no update link: the Feedback row moves up to position 8 and still opens
        // the feedback screen.
        SettingsActivity settings = openSettings();
        // With the default state the menu has nine rows, and Feedback is the last at index 8.
        assertEquals(9, rowCount(settings));
        assertEquals("Feedback", title(settings, 8));
        assertOpens(MyFeedBackActivity.class, click(settings, 8));

        // Setting both the flag and the link adds an update row at index 8 and pushes Feedback to
        // 9, so the count goes from 9 to 10.
        setState("CompatibleActionLink_FLAG", "true");
        setState("CompatibleActionLink", "https://example.com/update");
        settings = openSettings();
        assertEquals(10, rowCount(settings));
        Intent update = click(settings, 8);
        // The update row opens the stored link with ACTION_VIEW rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://example.com/update", update.getDataString());
        assertOpens(MyFeedBackActivity.class, click(settings, 9));

        // Closing feedback removes its row, leaving nine rows with the update row last; clearing
        // the update flag afterwards leaves eight.
        setParameter("OPEN_FEEDBACK_STATUS", "N");
        settings = openSettings();
        assertEquals(9, rowCount(settings));
        assertEquals("Update the app", title(settings, 8));

        setState("CompatibleActionLink_FLAG", "false");
        assertEquals(8, rowCount(openSettings()));
    }

    @Test
    public void notificationsRowFetchesAndListsNotificationsAndClearsTheMarker() throws Exception {
        TestServer.logIn(app);
        // The marker is set to Y so the later assertion shows that opening the row reset it to N.
        setState("hasUnreadNoti", "Y");
        SettingsActivity settings = openSettings();

        Intent next = click(settings, 0);

        assertOpens(MyNotificationActivity.class, next);
        assertEquals("N", PreferenceStore.getSetting(2, "hasUnreadNoti", 2, app).getValue());
        ListView list = Robolectric.buildActivity(MyNotificationActivity.class, next).setup().get().findViewById(R.id.notification_list);
        // The server data is expected to hold two notifications, the first titled with the
        // appointment reminder text.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Appointment reminder", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void backOnTheSecondPasswordLeavesTheNotificationsClosed() throws Exception {
        TestServer.logIn(app);
        SettingsActivity settings = openSettings();
        // LoginState is cleared after the screen is built, so clicking row 0 asks for the second
        // password for a result instead of listing notifications.
        setState("LoginState", false);
        row(settings, 0).performClick();
        idle();
        Intent password = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Hands the gate's Back result to the settings screen, which must then not start the gate
        // again.
        ReportTestSupport.backOnTheGate(settings, password);
        // the settings stay, and the gate does not open again
        assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());
    }

    @Test
    public void loginRowAsksForThePasswordAndLogoutRowLogsOut() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("Log in", title(settings, 7));
        row(settings, 7).performClick();
        // While logged out, the row starts SecondPwdActivity for a result with request code 1000
        // and a Setting extra whose value is its own key.
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertOpens(SecondPwdActivity.class, login.intent);
        assertEquals(1000, login.requestCode);
        assertEquals("Setting", login.intent.getStringExtra("Setting"));

        // Signing in and rebuilding the screen turns the same row into Log out.
        TestServer.logIn(app);
        settings = openSettings();
        assertEquals("Log out", title(settings, 7));
        click(settings, 7);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog logs out: after idling, LoginState is false, the same screen's row
        // reads Log in again, and a further dialog is showing.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse((Boolean) PreferenceStore.getSetting(4, "LoginState", 2, app).getValue());
        assertEquals("Log in", title(settings, 7));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
