package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The link reaches the app as the main screen's InputParm extra; that screen hands it to initView. */
    private initView open(String inputParms) throws Exception {
        Intent link = new Intent(app, MSHRViewActivity.class).putExtra("InputParm", inputParms);
        Robolectric.buildActivity(MSHRViewActivity.class, link).create();
        server = TestServer.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(inputParms, intent.getStringExtra("InputParms"));
        initView screen = Robolectric.buildActivity(initView.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void newDeviceIsSentToTheCorporatePasswordWithTheLink() throws Exception {
        initView screen = open("LANG=en&Service=APPT");

        Intent corp = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CorpPwdActivity.class.getName(), corp.getComponent().getClassName());
        assertEquals("GenericCall", corp.getStringExtra("fromActivity"));
        assertEquals("LANG=en&Service=APPT", corp.getStringExtra("InputParms"));
        assertTrue(screen.isFinishing());
        assertEquals("en", PreferenceStore.getSetting(2, "UserPref", 2, app).getValue());
    }
}
