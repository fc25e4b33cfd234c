/*
 * Drives the opt-out flow end to end under Robolectric: the test signs in against the StubServer
 * and makes AsyncTasks run inline. It then builds home, settings, preferences and opt-out screens
 * in turn. Next it types the requested second-password characters, submits, and confirms the
 * success dialog. Last, it checks that the stored device ID is empty, that the home screen is
 * started anew and that all four screens are finishing.
 */
package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.PreferenceStore;

import hk.org.ha.mshr.Setting.MyPreferenceActivity;
import hk.org.ha.mshr.Setting.SettingsActivity;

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

/** Opting out from the preferences: the password is checked, the server forgets the device, the app starts over. */
@RunWith(MshrTestRunner.class)
public class OptOutActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ReportTestSupport.signIn(app);
        // Runs each AsyncTask body on the calling thread, so one main-looper idle after a click is
        // enough for the server call and its result handling to have finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stops the server that signIn started, so the next test can start its own.
        server.stop();
    }

    @Test
    public void optOutClearsTheDeviceAndStartsOver() throws Exception {
        String password = TestServer.patient().getString("secondPassword");
        // All four screens exist before the opt-out so the last assertion can show that the whole
        // stack is finishing, not only the opt-out screen.
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MyPreferenceActivity preferences = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        OptOutActivity optOut = Robolectric.buildActivity(OptOutActivity.class).setup().get();

        // Fills only the positions stored in next2NdPwdPOS, taking the characters from the
        // patient's second password in the server records.
        ReportTestSupport.typeRequestedCharacters(app, password);
        optOut.findViewById(R.id.optout_btn).performClick();
        // Lets the click's queued work run and the result dialog show before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(PreferenceStore.getSetting(2, "OptoutSuccess", 4, app).getValue(),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // The clearing and restart are checked only after this button is pressed and the looper is
        // idled again, so they follow from dismissing the success dialog.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", PreferenceStore.getSetting(2, "deviceID", 1, app).getValue());
        assertEquals(MSHRViewActivity.class.getName(), shadowOf(optOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(optOut.isFinishing() && preferences.isFinishing() && settings.isFinishing() && home.isFinishing());
    }
}
