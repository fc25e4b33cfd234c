/*
 * Tests the second-password screen against the StubServer, with AsyncTasks run inline after a
 * sign-in in setUp. Each test opens SecondPwdActivity with an extra naming its caller. It enters
 * either the characters at the stored positions or a PIN, then submits and idles the looper. It
 * checks the result code, the stored LoginState or the error dialog. The requested positions come
 * from the next2NdPwdPOS setting, so after a wrong answer the test reads them again before typing.
 */
package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;

import org.json.JSONObject;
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

/** Sign-in with the second password (the characters at the positions the server asks) or the PIN. */
@RunWith(MshrTestRunner.class)
public class SecondPwdActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Patient record from the server data; its secondPassword and pin are the correct answers the
     * tests type.
     */
    private JSONObject patient;

    @Before
    public void setUp() throws Exception {
        patient = TestServer.patient();
        server = ReportTestSupport.signIn(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SecondPwdActivity open(String callerKey) {
        // The extra's key and value are both the caller name; setup runs the full lifecycle so the
        // views and the keyed fields exist before typing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondPwdActivity.class).putExtra(callerKey, callerKey);
        return Robolectric.buildActivity(SecondPwdActivity.class, intent).setup().get();
    }

    private void submit(SecondPwdActivity activity) {
        activity.findViewById(R.id.second_pwd_button_submit).performClick();
        // Idling after the click lets the inline task's result and any dialog land before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestedCharactersSignInAndReturnToTheCaller() throws Exception {
        // LoginState starts false so the assertion below shows that the submission itself set it.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, app);
        SecondPwdActivity activity = open("mSHRView");
        ReportTestSupport.typeRequestedCharacters(app, patient.getString("secondPassword"));
        submit(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue((Boolean) PreferenceStore.getSetting(4, "LoginState", 2, app).getValue());
    }

    @Test
    public void wrongCharactersShowTheServerErrorAndAskForNewPositions() throws Exception {
        // Kept so the test can show that the server issued different positions after the failed
        // attempt.
        String positions = (String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, app).getValue();
        SecondPwdActivity activity = open("mSHRView");
        // A string of '#' is wrong at every position; with positions 2@5@-1 the indices read are
        // 1, 4 and 7, all '#'.
        ReportTestSupport.typeRequestedCharacters(app, "########");
        submit(activity);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The password you entered is incorrect.", message.getText().toString());
        assertFalse(activity.isFinishing());
        assertNotEquals(positions, PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, app).getValue());

        // The same screen now opens the new positions, and their characters sign in.
        ShadowDialog.getLatestDialog().dismiss();
        // Each new position's field must be enabled on the same screen, without building a new
        // activity.
        for (String position : ((String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, app).getValue()).split("@")) {
            assertTrue(((View) MyApplication.keyedMap.get(position)).isEnabled());
        }
        ReportTestSupport.typeRequestedCharacters(app, patient.getString("secondPassword"));
        submit(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void pinSignsIn() throws Exception {
        // With UsePin set, the container checked below is expected to be gone and the PIN field is
        // used instead.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UsePin", true), 2, app);
        SecondPwdActivity activity = open("MyClinicalAlertsActivity");
        assertEquals(View.GONE, activity.findViewById(R.id.second_password_pin_container).getVisibility());
        ((EditText) activity.findViewById(R.id.pin_input)).setText(patient.getString("pin"));
        submit(activity);

        // For this caller and a correct PIN the test expects result code 201 rather than
        // RESULT_OK.
        assertEquals(201, shadowOf(activity).getResultCode());
    }

    @Test
    public void fifthWrongPinShowsTheServersLockoutText() throws Exception {
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UsePin", true), 2, app);
        SecondPwdActivity activity = open("MyClinicalAlertsActivity");
        // Submits a wrong PIN as many times as the server records' maxAttempts allows; with
        // maxAttempts 5 the loop submits five times.
        for (int i = 0; i < TestServer.records(server).getJSONObject("settings").getInt("maxAttempts"); i++) {
            ((EditText) activity.findViewById(R.id.pin_input)).setText("000000");
            submit(activity);
        }

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The final dialog must show the first text in the server's return-message list under key
        // "6".
        assertEquals(TestServer.records(server).getJSONObject("returnMessages").getJSONArray("6").getString(0), message.getText().toString());
    }

    @Test
    public void onlyTheThreeRequestedPositionsAreOpen() {
        // Positions 2@5@-1 ask for the second and fifth characters and the last one, since -1
        // counts from the end.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "next2NdPwdPOS", "2@5@-1"), 2, app);
        SecondPwdActivity activity = open("mSHRView");
        // pwx is the field open for the -1 position, while pwx2 stays closed like the unrequested
        // numbered fields.
        int[] open = {R.id.pw2, R.id.pw5, R.id.pwx};
        int[] closed = {R.id.pw1, R.id.pw3, R.id.pw4, R.id.pw6, R.id.pwx2};
        for (int id : open) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        for (int id : closed) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        // For these positions one last-character label shows and the other is kept invisible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lastDigitLabel2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lastDigitLabel).getVisibility());
    }
}
