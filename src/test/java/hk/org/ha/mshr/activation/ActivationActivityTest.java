/*
 * Drives activation end to end against the stub server. On a fresh install the main screen hands
 * over to ActivationActivity. A correct code leads through the corporate password and PIN screens
 * to the main screen. Repeated wrong codes end in a block that outlives the screen and lifts once
 * its time is past. AsyncTasks run inline, so each click is followed by idling the main looper to
 * deliver the posted results and dialogs.
 */
package hk.org.ha.mshr.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.activation.ActivationManager;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;

import hk.org.ha.mshr.CorpPwdActivity;
import hk.org.ha.mshr.CreatePinActivity;
import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/** Activation of a new device, from the main screen to the PIN, and the failure lockout. */
@RunWith(MshrTestRunner.class)
public class ActivationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only once openActivation has run, so it stays null if a test fails earlier; tearDown
     * checks for that.
     */
    private StubServer server;
    private JSONObject patient;

    @Before
    public void setUp() throws Exception {
        patient = TestServer.patient();
        // With this executor an AsyncTask's background work runs synchronously inside execute.
        // Only its posted result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds the activation screen from the very intent the main screen started, so it gets the
     * same extras.
     */
    private ActivationActivity openActivation() throws Exception {
        Robolectric.buildActivity(MSHRViewActivity.class).create();
        // The main screen stores the static data of a fresh install; then point it at the stand-in
        // and choose English.
        server = TestServer.start(app);
        // English is stored so that the dialog texts checked below are the English ones.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", "en"), 2, app);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
    }

    /**
     * Fills in the seed patient's phone number with the given code and submits. The idle delivers
     * the server's answer and any dialog or screen change it causes.
     */
    private void submitCode(ActivationActivity activity, String code) throws Exception {
        ((EditText) activity.findViewById(R.id.activation_phone)).setText(patient.getString("phoneNumber"));
        ((EditText) activity.findViewById(R.id.activation_code)).setText(code);
        activity.findViewById(R.id.activation_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newDeviceIsActivatedWithCodeCorporatePasswordAndPin() throws Exception {
        ActivationActivity activation = openActivation();
        submitCode(activation, patient.getString("activationCode"));

        // The activation screen hands over to the corporate password screen and tags the intent
        // with where it came from.
        Intent corp = shadowOf(activation).getNextStartedActivity();
        assertEquals("Activation", corp.getStringExtra("fromActivity"));
        CorpPwdActivity corpPwd = Robolectric.buildActivity(CorpPwdActivity.class, corp).setup().get();
        ((EditText) corpPwd.findViewById(R.id.corp_pwd_input)).setText(patient.getString("corpPassword"));
        corpPwd.findViewById(R.id.corp_pwd_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent pinIntent = shadowOf(corpPwd).getNextStartedActivityForResult().intent;
        // The same eight digits go into both fields so the confirmation matches.
        CreatePinActivity createPin = Robolectric.buildActivity(CreatePinActivity.class, pinIntent).setup().get();
        ((EditText) createPin.findViewById(R.id.pinInput)).setText("24681357");
        ((EditText) createPin.findViewById(R.id.confirmPinInput)).setText("24681357");
        createPin.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MSHRViewActivity.class.getName(), shadowOf(createPin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activation.isFinishing());
        // Besides the screen change, the flow must leave its results in the preference store: the
        // activation flag set and a non-empty device ID.
        assertTrue((Boolean) PreferenceStore.getSetting(4, "IsActiviatedAndlaunched", 2, app).getValue());
        assertFalse(((String) PreferenceStore.getSetting(2, "deviceID", 1, app).getValue()).isEmpty());
    }

    @Test
    public void wrongCodesShowTheServerErrorThenLockTheAppUntilTheBlockTimeEnds() throws Exception {
        ActivationActivity activation = openActivation();
        submitCode(activation, "000000");
        assertTrue(shownMessage().startsWith("The activation code is incorrect."));
        // Four more wrong codes make five in all, and the answer to the fifth is the lockout
        // message.
        for (int i = 0; i < 4; i++) {
            submitCode(activation, "000000");
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shownMessage().startsWith("Too many failed attempts."));
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh ActivationManager still reports the block, so the block is kept outside this
        // activity.
        ActivationManager manager = new ActivationManager(app);
        assertTrue(manager.isBlocked());
        assertTrue(activation.activationDialog.isShowing());
        // The countdown still runs after a restart of the screen.
        ActivationActivity reopened = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        Dialog countdown = reopened.activationDialog;
        assertTrue(countdown.isShowing());

        // Once the block time has passed, the next tick closes the countdown and lifts the block.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "activationtime", new Date().getTime() - 1), 2, app);
        // Advancing the looper clock by ten seconds lets the countdown's pending tick run against
        // the changed time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(countdown.isShowing());
        assertFalse(manager.isBlocked());
    }
}
