/*
 * Checks the home screen of a signed-in device: where each tile leads, and the second-password
 * gate when LoginState is false. It also covers the settings arrow and unread marker, the static
 * data update and reload, the client log upload, the device token, the tile language and the
 * blocked-app countdown. openHome empties the queue of started activities, so nextStarted only
 * sees what the test itself causes. Some tests run the screens the app starts by hand and pass
 * results back with receiveResult.
 */
package hk.org.ha.mshr;

import static hk.org.ha.mshr.ReportTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.AnalyticsTracker;
import app.activation.ActivationManager;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.InstallationId;
import app.core.LocalizationCache;
import app.task.DeviceTokenTask;

import hk.org.ha.mshr.Setting.SettingsActivity;
import hk.org.ha.service.UpdateStaticDataService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;
import stub.server.TestServer;

/** The home screen of an activated device against the server stand-in. */
@RunWith(MshrTestRunner.class)
public class HomeScreenTest {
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

    /** Waits for the next activity the app starts and returns it. */
    static Intent nextStarted(final Application app) throws Exception {
        // A one-element array lets the lambda store the intent. idleUntil keeps idling until an
        // intent is taken from the queue, so that intent is consumed.
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private MSHRViewActivity openHome() {
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        // Drops whatever the home screen started while it was being set up.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the test does next counts
        }
        return home;
    }

    private static void setLoggedIn(Application app, boolean loggedIn) {
        // With LoginState false, tiles go to the second-password screen first instead of opening
        // their feature.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", loggedIn), 2, app);
    }

    @Test
    public void tilesOpenTheirFeatures() throws Exception {
        GridView grid = openHome().findViewById(R.id.root_layout);
        List<String> opened = new ArrayList<>();
        // The six tiles by position, 0 to 5. The position also serves as the item id for the
        // click.
        for (int position = 0; position < 6; position++) {
            grid.performItemClick(null, position, position);
            opened.add(nextStarted(app).getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".MyAppointment.MyApptFragActivity", ".StaffClinic.StaffClinicMasterActivity",
                ".MyClinicalAlerts.MyClinicalAlertsActivity", ".MyRadiologicalReports.MyRadiologicalReportsActivity",
                ".MyMedicationsActivity.MyMedicationsActivty", ".MyLaboratoryReports.MyLaboratoryReportActivity"), opened);
    }

    @Test
    public void tilesAskForTheSecondPasswordFirst() throws Exception {
        setLoggedIn(app, false);
        MSHRViewActivity home = openHome();
        GridView grid = home.findViewById(R.id.root_layout);
        // The extra the gate intent carries for each tile. Position 1, the staff clinic tile, is
        // null and skipped here; it has its own test below.
        String[] callerKeys = {"mSHRView", null, "MyClinicalAlertsActivity", "MyRadiologicalReportsActivity",
                "MyMedicationsActivty", "MyLabReportListFragment"};
        for (int position = 0; position < 6; position++) {
            if (callerKeys[position] == null) {
                continue;
            }
            grid.performItemClick(null, position, position);
            Intent gate = nextStarted(app);
            assertEquals(SecondPwdActivity.class.getName(), gate.getComponent().getClassName());
            assertTrue(gate.hasExtra(callerKeys[position]));
        }
        // The gate answers 201 for the clinical alerts once the password was right.
        TestServer.logIn(app);
        shadowOf(home).receiveResult(new Intent(home, SecondPwdActivity.class), 201, null);
        assertEquals(".MyClinicalAlerts.MyClinicalAlertsActivity", nextStarted(app).getComponent().getShortClassName());
    }

    @Test
    public void staffClinicTileWithLapsedSessionGoesThroughTheGateToTheStaffClinics() throws Exception {
        setLoggedIn(app, false);
        MSHRViewActivity home = openHome();
        ((GridView) home.findViewById(R.id.root_layout)).performItemClick(null, 1, 1);
        Intent gate = ReportTestSupport.started(home, SecondPwdActivity.class);
        SecondPwdActivity signIn = Robolectric.buildActivity(SecondPwdActivity.class, gate).setup().get();
        // Types the characters of the patient's second password that the screen asks for.
        ReportTestSupport.typeRequestedCharacters(app, TestServer.patient().getString("secondPassword"));
        signIn.findViewById(R.id.second_pwd_button_submit).performClick();
        // The screen finishes once the server has accepted the password.
        idleUntil(signIn::isFinishing);

        // Hands the sign-in screen's real result code and intent back to home, which then opens
        // the staff clinics.
        shadowOf(home).receiveResult(gate, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertEquals(".StaffClinic.StaffClinicMasterActivity", nextStarted(app).getComponent().getShortClassName());
    }

    @Test
    public void toolbarArrowOpensSettingsAndShowsUnreadMarker() throws Exception {
        // With no unread notification the arrow shows arrow_ipad. Once the flag is "Y", calling
        // showMessage makes home redraw it as unread_marker.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "hasUnreadNoti", "N"), 2, app);
        MSHRViewActivity home = openHome();
        ImageView arrow = home.findViewById(R.id.img_menu_arrow);
        assertEquals(R.drawable.arrow_ipad, shadowOf(arrow.getBackground()).getCreatedFromResId());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "hasUnreadNoti", "Y"), 2, app);
        home.showMessage("");
        assertEquals(R.drawable.unread_marker, shadowOf(arrow.getBackground()).getCreatedFromResId());
        arrow.performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(app).getComponent().getClassName());
    }

    @Test
    public void staticDataUpdateChangesTexts() throws Exception {
        // Stores an older copy of the static data with a changed remark and dataVersion "1", and
        // loads it into the text cache, so home first shows "Old remark".
        JSONObject old = PreferenceStore.loadJsonObject(app);
        old.getJSONObject("localizationList").getJSONObject("en").put("ClinicalRecordRemark", "Old remark");
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "JsonArray", old.toString()), 2, app);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "dataVersion", "1"), 2, app);
        LocalizationCache.getInstance().loadLocalizations(old);
        setLanguage("en");
        org.robolectric.android.controller.ActivityController<MSHRViewActivity> controller =
                Robolectric.buildActivity(MSHRViewActivity.class).setup();
        MSHRViewActivity home = controller.get();
        TextView remark = home.findViewById(R.id.remarkText);
        assertEquals("Old remark", remark.getText().toString());

        // Home starts UpdateStaticDataService. The test runs the service by hand and waits until
        // it has stored dataVersion "2".
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateStaticDataService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(UpdateStaticDataService.class, update).create().startCommand(0, 1);
        idleUntil(() -> "2".equals(PreferenceStore.getSetting(2, "dataVersion", 2, app).getValue()));
        // The new texts are applied again on resume, so the same remark view now shows the
        // server's wording.
        controller.pause().resume();
        assertEquals("The records shown are for reference only.", remark.getText().toString());
    }

    @Test
    public void versionChangeReloadsTheBundledStaticData() throws Exception {
        // A stored AppVersion that differs from the installed one makes home reload the bundled
        // static data. dataVersion drops from "7" to "1", and AppVersion is updated.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "AppVersion", "0.9"), 2, app);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "dataVersion", "7"), 2, app);
        openHome();
        assertEquals("1", PreferenceStore.getSetting(2, "dataVersion", 2, app).getValue());
        assertEquals(MyApplication.getAppVersion(app), PreferenceStore.getSetting(2, "AppVersion", 2, app).getValue());
    }

    @Test
    public void clientLogIsUploadedAndDeleted() throws Exception {
        // Home uploads the client log and then deletes it. The upload recorded by the server
        // carries this installation's id and a non-zero file.size.
        final File log = new File(AnalyticsTracker.getLogPath(app));
        openHome();
        idleUntil(() -> !log.exists());
        JSONObject upload = TestServer.records(server).getJSONArray("clientLogs").getJSONObject(0);
        assertEquals(InstallationId.getInstallationId(app), upload.getString("IDForApp"));
        assertTrue(Integer.parseInt(upload.getString("file.size")) > 0);
    }

    @Test
    public void deviceTokenGoesToTheServer() throws Exception {
        // Runs the task on the thread pool and waits until the server holds this token for the
        // app.
        new DeviceTokenTask(openHome()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "token-from-the-push-service");
        idleUntil(() -> "token-from-the-push-service".equals(TestServer.deviceToken(server, app)));
    }

    @Test
    public void homeTextsFollowTheUserLanguage() throws Exception {
        setLanguage("zh");
        GridView grid = openHome().findViewById(R.id.root_layout);
        // The adapter's view for position 0 gives the first tile's label in the language set
        // before home was opened.
        TextView label = grid.getAdapter().getView(0, null, grid).findViewById(R.id.label);
        assertEquals("我的預約", label.getText().toString());
        setLanguage("en");
        grid = openHome().findViewById(R.id.root_layout);
        label = grid.getAdapter().getView(0, null, grid).findViewById(R.id.label);
        assertEquals("My Appointments", label.getText().toString());
    }

    @Test
    public void blockedAppShowsOneCountdownAfterTheHomeScreenStartsAgain() {
        // A blocked app whose activationtime is 600000 ms (ten minutes) ahead. Pausing, stopping,
        // restarting and resuming must leave exactly one countdown dialog showing, not one per
        // start.
        new ActivationManager(app).setBlocked(true);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "activationtime", new Date().getTime() + 600000), 2, app);
        ActivityController<MSHRViewActivity> controller = Robolectric.buildActivity(MSHRViewActivity.class).setup();
        controller.pause().stop().restart().resume();

        int countdowns = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.countdownTextView) != null) {
                countdowns++;
            }
        }
        assertEquals(1, countdowns);
        // Destroys the activity so the countdown does not outlive the test.
        controller.pause().stop().destroy();
    }

    /** As the language setting of the preference screen does. */
    private void setLanguage(String language) {
        // Writes both the stored UserPref and the in-memory language, because screens built
        // afterwards read texts through the cache.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", language), 2, app);
        LocalizationCache.setLanguage(language);
    }
}
