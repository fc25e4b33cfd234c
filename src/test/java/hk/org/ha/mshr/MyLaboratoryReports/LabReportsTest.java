package hk.org.ha.mshr.MyLaboratoryReports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.task.LabReportSummaryTask;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;
import stub.server.TestServer;

@RunWith(MshrTestRunner.class)
public class LabReportsTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.logIn(app);
        AppUtils.getInstance(app).saveCloseAppTime();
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
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2, app);
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Dialog d0 : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("PRE-DIALOG " + d0);
        Intent n; while ((n = shadowOf(home).getNextStartedActivity()) != null) System.out.println("STARTED " + n);
        android.widget.GridView grid = home.findViewById(hk.org.ha.mshr.R.id.root_layout);
        System.out.println("GRID " + grid.getAdapter().getCount());
        System.out.println("LOGGED " + AppUtils.getInstance(app).isLoggedIn(app) + " NET " + AppUtils.getInstance(app).isNetworkConnected());
        new LabReportSummaryTask(home, "0") { @Override protected void handleResult(org.json.JSONObject r) { System.out.println("RESULT " + r); super.handleResult(r); } }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        Thread.sleep(3000); shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dl = org.robolectric.shadows.ShadowDialog.getLatestDialog(); System.out.println("DIALOG " + dl + " " + ((android.widget.TextView) dl.findViewById(android.R.id.message)).getText());
        while ((n = shadowOf(home).getNextStartedActivity()) != null) System.out.println("STARTED2 " + n);
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println("NEXT " + next);
        MyLaboratoryReportActivity screen = Robolectric.buildActivity(MyLaboratoryReportActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("FRAGS " + screen.getSupportFragmentManager().getFragments());
    }
}
