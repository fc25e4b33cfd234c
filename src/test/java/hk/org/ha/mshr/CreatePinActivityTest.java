/*
 * Checks PIN creation. One test follows the forgotten-PIN path: SecondPwdActivity, then
 * CorpPwdActivity with the password from TestServer.patient(), then CreatePinActivity. The test
 * hands each result back to the caller by hand and checks that every caller finishes. The other
 * tests check the length and confirmation rules through the dialog message, and that cancel
 * without a link only closes the screen. setUp signs in and makes paused AsyncTasks run inline, so
 * idling the main looper is enough before asserting.
 */
package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.PreferenceStore;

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

/** A forgotten PIN is replaced through the corporate password; the PIN rules (length, match). */
@RunWith(MshrTestRunner.class)
public class CreatePinActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ReportTestSupport.signIn(app);
        // AsyncTask work now runs synchronously on the calling thread. Once the click returns and
        // the looper is idled, any dialog or result is already in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the screen from the given intent, types both fields, submits, and idles the main
     * looper so the resulting dialog or finish is visible to the caller.
     */
    private static CreatePinActivity typePin(Intent intent, String pin, String confirmation) {
        CreatePinActivity screen = Robolectric.buildActivity(CreatePinActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.pinInput)).setText(pin);
        ((EditText) screen.findViewById(R.id.confirmPinInput)).setText(confirmation);
        screen.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String shownMessage() {
        // Reads the text of the latest dialog's standard message view and trims it. The tests
        // compare it with the message stored in the preferences.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().trim();
    }

    @Test
    public void forgottenPinIsReplacedThroughTheCorporatePassword() throws Exception {
        String corpPassword = TestServer.patient().getString("corpPassword");
        SecondPwdActivity signIn = Robolectric.buildActivity(SecondPwdActivity.class,
                new Intent(app, SecondPwdActivity.class).putExtra("mSHRView", "mSHRView")).setup().get();
        // The forgot-PIN link first opens a confirmation dialog; its positive button leads on to
        // the corporate password screen.
        signIn.findViewById(R.id.second_pwd_button_forgotpw).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult corpIntent = shadowOf(signIn).getNextStartedActivityForResult();
        // The corporate password screen is opened for a result, and the request code identifies it
        // when the result comes back.
        assertEquals(CorpPwdActivity.requestCode, corpIntent.requestCode);

        CorpPwdActivity corpPwd = Robolectric.buildActivity(CorpPwdActivity.class, corpIntent.intent).setup().get();
        ((EditText) corpPwd.findViewById(R.id.corp_pwd_input)).setText(corpPassword);
        corpPwd.findViewById(R.id.corp_pwd_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pinIntent = shadowOf(corpPwd).getNextStartedActivityForResult();
        // An eight-digit PIN typed the same way twice, which passes both checks.
        CreatePinActivity createPin = typePin(pinIntent.intent, "86420975", "86420975");

        assertEquals(Activity.RESULT_OK, shadowOf(createPin).getResultCode());
        // Saving the PIN turns the UsePin setting on.
        assertTrue((Boolean) PreferenceStore.getSetting(4, "UsePin", 2, app).getValue());
        // Robolectric does not pass results between activities built separately, so each result is
        // handed back by hand. On RESULT_OK the corporate password screen and then the sign-in
        // screen both finish.
        shadowOf(corpPwd).receiveResult(pinIntent.intent, Activity.RESULT_OK, null);
        assertTrue(corpPwd.isFinishing());
        shadowOf(signIn).receiveResult(corpIntent.intent, shadowOf(corpPwd).getResultCode(), null);
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void pinsShorterThanEightCharactersAreRefused() {
        // Seven characters, one fewer than the minimum of eight, gives the InvalidPinRLength
        // message and keeps the screen open.
        CreatePinActivity screen = typePin(new Intent(app, CreatePinActivity.class).putExtra("fromActivity", "SecondPwdActivity"), "1357924", "1357924");
        assertEquals(PreferenceStore.getSetting(2, "InvalidPinRLength", 4, app).getValue(), shownMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void differentConfirmationIsRefused() {
        // The confirmation differs only in its last digit, which is enough for the mismatch
        // message.
        CreatePinActivity screen = typePin(new Intent(app, CreatePinActivity.class).putExtra("fromActivity", "SecondPwdActivity"), "13579246", "13579247");
        assertEquals(PreferenceStore.getSetting(2, "MSHRPinNotMatch", 4, app).getValue(), shownMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void cancelWithoutALinkToOpenClosesTheScreen() {
        // Coming from GenericCall with noAction set to "2", cancel only finishes the screen and
        // starts nothing.
        Intent intent = new Intent(app, CreatePinActivity.class).putExtra("fromActivity", "GenericCall").putExtra("noAction", "2");
        CreatePinActivity screen = Robolectric.buildActivity(CreatePinActivity.class, intent).setup().get();
        screen.findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
