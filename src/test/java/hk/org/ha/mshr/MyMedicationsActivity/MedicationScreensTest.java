package hk.org.ha.mshr.MyMedicationsActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;
import stub.server.TestServer;

/** The medication screens against the server stand-in, from the home tile on. */
@RunWith(MshrTestRunner.class)
public class MedicationScreensTest {
    private StubServer server;
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        server = TestServer.start(application);
        TestServer.logIn(application);
        AppUtils.getInstance(application).saveCloseAppTime();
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

    /** Waits for the screen that the given activity starts next and builds it. */
    static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The rows of a recycler list, each bound in a new holder. */
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    /** Taps the home screen's medication tile (GetPrescriptionTask) and returns the list. */
    static MyMedicationsActivty openRecent() throws Exception {
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2, RuntimeEnvironment.getApplication());
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(home).getNextStartedActivity() != null) {
            System.out.println("started by home");
        }
        GridView tiles = home.findViewById(R.id.root_layout);
        System.out.println("tiles " + tiles.getAdapter().getCount() + " listener " + tiles.getOnItemClickListener());
        tiles.performItemClick(null, 4, 0);
        for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog(); android.view.View m = d.findViewById(android.R.id.message); System.out.println("dialogmsg " + (m == null ? null : ((TextView) m).getText()) + " showing " + d.isShowing());
        System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " started " + shadowOf(home).peekNextStartedActivity() + " connected " + new AppUtils(home).isNetworkConnected() + " logged " + new AppUtils(home).isLoggedIn(home));
        return next(home, MyMedicationsActivty.class);
    }

    @Test
    public void debugTask() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new app.task.GetPrescriptionTask(home, "N").executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("RESP started " + shadowOf(home).peekNextStartedActivity() + " dialog " + d);
        if (d != null) { android.view.View m = d.findViewById(android.R.id.message); System.out.println("RESP dialogmsg " + (m == null ? null : ((TextView) m).getText())); }
    }

    @Test
    public void recentPrescriptionsListTheActiveOrders() throws Exception {
        MyMedicationsActivty screen = openRecent();
        List<View> rows = rows((RecyclerView) screen.findViewById(R.id.listView));

        assertEquals(2, rows.size());
        assertEquals("20-Mar-2024", text(rows.get(0), R.id.medOrderDate));
        assertEquals("Test General Hospital", text(rows.get(0), R.id.medOrderHospital));
        assertEquals("General Medicine", text(rows.get(0), R.id.medOrderSpecialty));
        assertEquals("Show all medications", text(rows.get(1), R.id.showAllMedicationsText));
    }
}
