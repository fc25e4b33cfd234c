/*
 * Checks deep links. MSHRViewActivity receives the link as its InputParm extra and starts initView
 * with the same text as InputParms. initView then either sends a device that is not logged in
 * through the corporate password and PIN screens to the server's message, or opens a browser view
 * intent for a logged-in device. setUp runs AsyncTasks inline and creates home once so the first
 * start stores its static data. It also discards the screen that start opens before starting the
 * server.
 */
package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.config.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/** A deep link (InputParms) handed to initView goes to GenericCall and opens what the server answers. */
@RunWith(MshrTestRunner.class)
public class InitViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs inline, so one idle of the main looper completes each server call in
        // these tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh install stores its static data on the first start; then point it at the stand-in.
        Robolectric.buildActivity(MSHRViewActivity.class).create();
        // Removes the intent the first start queued, so open() reads the deep link's intent next.
        shadowOf(app).getNextStartedActivity();
        server = TestServer.start(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The link reaches the app as the main screen's InputParm extra; that screen hands it to initView. */
    private initView open(String inputParms) {
        // Only create() is run, which is enough for home to pass the link on. The assertion checks
        // that the text arrives unchanged under the key InputParms.
        Robolectric.buildActivity(MSHRViewActivity.class, new Intent(app, MSHRViewActivity.class).putExtra("InputParm", inputParms)).create();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(inputParms, intent.getStringExtra("InputParms"));
        initView screen = Robolectric.buildActivity(initView.class, intent).setup().get();
        // Lets initView finish its server call and start the next screen before the test inspects
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void newDeviceSetsAPinThroughTheCorporatePasswordAndSeesTheMessage() throws Exception {
        String corpPassword = TestServer.patient().getString("corpPassword");
        // No logIn here, so the NOTICE link goes to the corporate password screen first.
        initView screen = open("LANG=en&Service=NOTICE");

        Intent corpIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The corporate password screen is told the request came from GenericCall and keeps the
        // original link, and initView itself finishes.
        assertEquals("GenericCall", corpIntent.getStringExtra("fromActivity"));
        assertEquals("LANG=en&Service=NOTICE", corpIntent.getStringExtra("InputParms"));
        assertTrue(screen.isFinishing());
        CorpPwdActivity corpPwd = Robolectric.buildActivity(CorpPwdActivity.class, corpIntent).setup().get();
        ((EditText) corpPwd.findViewById(R.id.corp_pwd_input)).setText(corpPassword);
        corpPwd.findViewById(R.id.corp_pwd_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both PIN fields get the same eight digits, which meets the length and match rules.
        CreatePinActivity createPin = Robolectric.buildActivity(CreatePinActivity.class, shadowOf(corpPwd).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) createPin.findViewById(R.id.pinInput)).setText("97531864");
        ((EditText) createPin.findViewById(R.id.confirmPinInput)).setText("97531864");
        createPin.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Setting the PIN on this path marks the device as activated and launched.
        assertTrue((Boolean) PreferenceStore.getSetting(4, "IsActiviatedAndlaunched", 2, app).getValue());
        Intent messageIntent = shadowOf(createPin).getNextStartedActivityForResult().intent;
        MessageViewWithOK message = Robolectric.buildActivity(MessageViewWithOK.class, messageIntent).setup().get();
        // The message text comes from the server's answer for the NOTICE link.
        assertTrue(((TextView) message.findViewById(R.id.messageText)).getText().toString().startsWith("Clinic hours change"));
        View ok = message.findViewById(R.id.okButton);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // OK leads back to the home screen.
        assertEquals(MSHRViewActivity.class.getName(), shadowOf(message).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webLinkOpensTheBrowserOnAnActivatedDevice() throws Exception {
        // On a logged-in device the WEB link needs no password screens. initView starts a browser
        // view intent for the server's URL and finishes.
        TestServer.logIn(app);
        initView screen = open("LANG=en&Service=WEB");

        Intent browser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.org/staff-clinics"), browser.getData());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linkWithoutALanguageStillOpensWhatTheServerAnswers() throws Exception {
        TestServer.logIn(app);
        // A link without LANG still reaches the server and gets the same browser view intent.
        initView screen = open("Service=WEB");

        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }
}
