package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "AppVersion", MyApplication.getAppVersion(app)), 2, app);
        server = TestServer.start(app);
        TestServer.logIn(app);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2, app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void explore() throws Exception {
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.root_layout);
        assertEquals(6, grid.getAdapter().getCount());
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) System.out.println("STARTED " + i);
        grid.performItemClick(null, 2, 2);
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        System.out.println("NEXT " + next[0] + " " + next[0].getExtras());
        System.out.println("SERVICE " + shadowOf(app).getNextStartedService());
    }
}
