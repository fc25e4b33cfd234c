package hk.org.ha.mshr.StaffClinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import app.config.PreferenceStore;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

@RunWith(MshrTestRunner.class)
public class StaffClinicBookingTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.logIn(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeTileOpensStaffClinicList() {
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(home).getNextStartedActivity()) != null) {
            System.out.println("PROBE started " + next);
        }
        GridView grid = home.findViewById(R.id.root_layout);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StaffClinicMasterActivity.class.getName(), next.getComponent().getClassName());
    }
}
