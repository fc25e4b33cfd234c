/*
 * Exercises fingerprint enrolment and sign-in against the stub server through Robolectric's
 * biometric shadows. Each test starts signed in. setUp starts the server, activates and logs in
 * through TestServer, makes AsyncTasks run inline and lets the biometric manager report a usable
 * sensor. touchSensor advances the main looper past the prompt's delay, reports a successful touch
 * and then advances again so the result reaches the screen. Outcomes are read from the preference
 * store, started intents and the analytics log.
 */
package ui.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import analytics.AnalyticsTracker;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;

import hk.org.ha.mshr.MessageViewWithOK;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.SecondPwdRegisterActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/**
 * Fingerprint login through the real androidx.biometric prompt, with the sensor Robolectric
 * provides: enrolment, sign-in with the fingerprint and switching it off.
 */
@RunWith(MshrTestRunner.class)
public class FingerprintTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * The seed patient's second password. It confirms enrolment and answers the sign-in screen.
     */
    private String password;

    @Before
    public void setUp() throws Exception {
        password = TestServer.patient().getString("secondPassword");
        server = TestServer.start(app);
        // logIn leaves a stored device ID, next2NdPwdPOS and LoginState set to true, so each test
        // begins signed in.
        TestServer.logIn(app);
        // From here on an AsyncTask's background work runs synchronously. The shadowed biometric
        // manager then reports that it can authenticate.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The prompt opens 100 ms after the dialog; a recognised finger reaches the screen 1.3 s later. */
    private static void touchSensor() {
        // 200 ms covers the 100 ms delay before the prompt opens, so there is a session for the
        // success to apply to.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // 1400 ms likewise covers the 1.3 s before the recognised finger is handled by the screen.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
    }

    private SecondPwdRegisterActivity enrol() {
        return enrol("MyPreferenceActivity", password);
    }

    /**
     * Enables fingerprint, types the secret, submits, idles so the submit's posted work runs, then
     * touches the sensor. The caller extra picks the register screen's flow, and the secret must
     * suit that flow.
     */
    private SecondPwdRegisterActivity enrol(String caller, String secret) {
        Intent intent = new Intent(app, SecondPwdRegisterActivity.class).putExtra("RegisterFingerprintCaller", caller);
        SecondPwdRegisterActivity register = Robolectric.buildActivity(SecondPwdRegisterActivity.class, intent).setup().get();
        register.findViewById(R.id.enableButton).performClick();
        ((EditText) register.findViewById(R.id.pinEditText)).setText(secret);
        register.findViewById(R.id.Submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        touchSensor();
        return register;
    }

    /**
     * callerKey is both the extra's name and its value, so one argument names the calling screen.
     */
    private static SecondPwdActivity openSignIn(String callerKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondPwdActivity.class).putExtra(callerKey, callerKey);
        return Robolectric.buildActivity(SecondPwdActivity.class, intent).setup().get();
    }

    @Test
    public void enrolmentStoresTheServersTokenAndSwitchesFingerprintOn() {
        SecondPwdRegisterActivity register = enrol();

        assertTrue((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, app).getValue());
        assertFalse(((String) PreferenceStore.getSetting(2, "EncryptSecondPwd", 1, app).getValue()).isEmpty());
        assertTrue(register.isFinishing());
    }

    @Test
    public void homeOfferAfterActivationEnrolsWithThePin() throws Exception {
        // Right after activation: PIN mode and no second-password positions kept.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UsePin", true), 2, app);
        // The PIN, not the second password, is therefore what confirms the enrolment below.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "next2NdPwdPOS", ""), 2, app);
        SecondPwdRegisterActivity register = enrol("Activation", TestServer.patient().getString("pin"));

        assertTrue((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, app).getValue());
        assertTrue(register.isFinishing());
        // After logging out again, the sign-in opened from the main view must accept the
        // fingerprint enrolled with the PIN and return RESULT_OK.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, app);
        SecondPwdActivity signIn = openSignIn("mSHRView");
        touchSensor();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
    }

    @Test
    public void fingerprintSignsIn() {
        enrol();
        // LoginState is cleared first, so the final assertion shows that the fingerprint sign-in
        // itself set it back to true.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, app);
        SecondPwdActivity signIn = openSignIn("mSHRView");
        touchSensor();

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue((Boolean) PreferenceStore.getSetting(4, "LoginState", 2, app).getValue());
    }

    @Test
    public void signingInFromThePreferencesSwitchesFingerprintOff() {
        enrol();
        SecondPwdActivity signIn = openSignIn("MyPreferenceActivity");
        // From the preferences, a typed password completes the sign-in rather than a touch. The
        // helper fills in the characters that were asked for.
        ReportTestSupport.typeRequestedCharacters(app, password);
        signIn.findViewById(R.id.second_pwd_button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Signing in here must switch fingerprint off and clear the stored encrypted value to an
        // empty string.
        assertFalse((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, app).getValue());
        assertEquals("", PreferenceStore.getSetting(2, "EncryptSecondPwd", 1, app).getValue());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void theGatesFingerprintButtonOpensTheFingerprintDialog() {
        enrol();
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, app);
        SecondPwdActivity signIn = openSignIn("mSHRView");
        // Only the delay is run and no touch is made, so the fingerprint dialog tagged myFragment
        // is open and can be cancelled.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("myFragment")).getDialog().findViewById(R.id.biometric_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling removes the fragment, so the button below has something to reopen.
        assertNull(signIn.getSupportFragmentManager().findFragmentByTag("myFragment"));

        View button = signIn.findViewById(R.id.fingerprintToggleLeft);
        // The toggle must be its own view, not the same object as the flag view.
        assertNotSame(signIn.findViewById(R.id.flag), button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(signIn.getSupportFragmentManager().findFragmentByTag("myFragment"));
    }

    @Test
    public void unrecognisedFingerOnTheRegisterScreenIsLoggedAsAFailureNotALockout() throws Exception {
        // Takes the same steps as enrol, but the session fails once instead of succeeding. The
        // looper is then idled without the 1.4 s wait.
        Intent intent = new Intent(app, SecondPwdRegisterActivity.class).putExtra("RegisterFingerprintCaller", "MyPreferenceActivity");
        SecondPwdRegisterActivity register = Robolectric.buildActivity(SecondPwdRegisterActivity.class, intent).setup().get();
        register.findViewById(R.id.enableButton).performClick();
        ((EditText) register.findViewById(R.id.pinEditText)).setText(password);
        register.findViewById(R.id.Submit).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();

        // The log must hold an A9002 entry with the first code and none with the second. One
        // unrecognised finger therefore records only that entry.
        String log = new String(Files.readAllBytes(Paths.get(AnalyticsTracker.getLogPath(app))), StandardCharsets.UTF_8);
        assertTrue(log.contains("|A9002|00011|"));
        assertFalse(log.contains("|A9002|00012|"));
    }

    @Test
    public void threeFieldSubmitSendsTheLinksParametersWithThePassword() {
        // The three fields are the gate's, at the positions it asks for.
        openSignIn("mSHRView");
        ReportTestSupport.typeRequestedCharacters(app, password);
        // An InputParms extra in place of a caller sends the register screen down the link flow,
        // with the link's query string as its parameters.
        Intent intent = new Intent(app, SecondPwdRegisterActivity.class).putExtra("InputParms", "Service=NOTICE&LANG=en");
        SecondPwdRegisterActivity register = Robolectric.buildActivity(SecondPwdRegisterActivity.class, intent).setup().get();
        register.findViewById(R.id.enableButton).performClick();
        ((EditText) register.findViewById(R.id.pinEditText)).setText(password);
        register.findViewById(R.id.Submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Success shows as the screen starting MessageViewWithOK, and no sensor touch is needed on
        // this path.
        Intent next = shadowOf(register).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MessageViewWithOK.class.getName(), next.getComponent().getClassName());
    }
}
