/*
 * Holds the appointment list tests plus the static helpers AppointmentDetailTest also uses.
 * openList runs the list task from a bare activity, catches the intent it starts and builds
 * MyApptFragActivity from it. tab and list find each tab's RecyclerView, and rows binds every
 * adapter position by hand to read the location lines. Each test signs in to a fresh stub server
 * in setUp and stops it in tearDown. A few tests also reset the static MyApplication.resultList
 * and SharedValueHolder before building the legacy screen.
 */
package hk.org.ha.mshr.MyAppointment;

import static hk.org.ha.mshr.ReportTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.appointment.ApptListFragment;
import app.appointment.PastApptListFragment;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.reminder.LoginState;
import app.reminder.SharedValueHolder;
import app.task.AppointmentListTask;
import app.webservice.ErrorMessages;

import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stub.server.StubServer;

/**
 * The appointment list screens against the server stand-in: own list split into past and
 * upcoming, the show-cancelled switch and the dependents' appointments.
 */
@RunWith(MshrTestRunner.class)
public class AppointmentScreensTest {
    /**
     * Started by signIn before each test and stopped after it.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ReportTestSupport.signIn(app);
        // As AppUtils.saveCloseAppTime does, for this test's Application (AppUtils keeps the first one).
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CLOSE_APP_TIME", System.currentTimeMillis() / 1000), 2, app);
        // LoginState is reached through a shared instance, so its flag is reset here and each test
        // starts from the same value whatever an earlier test left.
        LoginState.getInstance().setLoggedIn(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the action and returns the intent of the activity it starts (directly or for a result). */
    static Intent startedBy(Activity activity, Runnable action) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        // Drains starts already queued, such as those from building the activity, so the intent
        // returned belongs to this action.
        while (shadow.getNextStartedActivityForResult() != null) {
            // earlier starts are not the ones this action makes
        }
        action.run();
        // The action may finish on another thread, so the main looper is idled until a start shows
        // up. Peek leaves that start queued for the get on the next line.
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    /** Runs GetAppointmentsList as the home screen does and returns the list screen it opens. */
    static MyApptFragActivity openList() throws Exception {
        final Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The task runs on the pool executor, as from the home screen, and startedBy waits for the
        // list screen it starts.
        Intent list = startedBy(home, () -> new AppointmentListTask(home, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        MyApptFragActivity screen = Robolectric.buildActivity(MyApptFragActivity.class, list).setup().get();
        // Idling lets the tabs' fragments create their views and fill their lists before callers
        // read them.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static Fragment tab(MyApptFragActivity screen, Class type) {
        // The first fragment of the requested class is returned. Finding none throws an
        // AssertionError carrying the class's simple name, so the failure names the missing tab.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    static RecyclerView list(MyApptFragActivity screen, boolean upcoming) {
        // The upcoming tab is the ApptListFragment with futureApptList; the past tab is the
        // PastApptListFragment with pastApptList.
        return upcoming ? (RecyclerView) tab(screen, ApptListFragment.class).getView().findViewById(R.id.futureApptList)
                : (RecyclerView) tab(screen, PastApptListFragment.class).getView().findViewById(R.id.pastApptList);
    }

    /** The location line of each appointment row, in list order (the footer row has none). */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a new holder of its own view type, so off-screen rows are read
            // too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView location = holder.itemView.findViewById(R.id.appt_list_location_txt);
            // Rows with no location view, such as the footer, are skipped. The returned list can
            // therefore be shorter than getItemCount.
            if (location != null) {
                rows.add(location.getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void ownListSplitsPastAndUpcomingAndShowsCancelledOnlyWhenSwitchedOn() throws Exception {
        MyApptFragActivity screen = openList();

        // Upcoming soonest first, past latest first; the cancelled physiotherapy booking is hidden.
        assertEquals(Arrays.asList("Staff Clinic A, Block 1, G/F", "Eye Clinic, Block 3, 2/F"), rows(list(screen, true)));
        assertEquals(Arrays.asList("Staff Clinic A, Block 1, G/F", "Staff Clinic B, Block 5, G/F"), rows(list(screen, false)));

        RecyclerView upcoming = list(screen, true);
        // A footer holder (type 1) is created but never bound, so the test relies on the switch's
        // handler being attached when the holder is created.
        RecyclerView.ViewHolder footer = upcoming.getAdapter().createViewHolder(upcoming, 1);
        ((Switch) footer.itemView.findViewById(R.id.appt_togglebutton)).setChecked(true);
        // Idling lets the list refresh after the switch, before rows reads it again.
        shadowOf(Looper.getMainLooper()).idle();

        // With the switch on, the cancelled physiotherapy booking reappears between the other two,
        // keeping the soonest-first order.
        assertEquals(Arrays.asList("Staff Clinic A, Block 1, G/F", "Physiotherapy, Block 2, 1/F", "Eye Clinic, Block 3, 2/F"),
                rows(list(screen, true)));
    }

    @Test
    public void legacyScreenShowsNoAppointmentsAndOpensTheTabbedList() throws Exception {
        // The static result list and shared value are cleared first, so the legacy screen has no
        // appointments to show.
        MyApplication.resultList.clear();
        SharedValueHolder.setSharedValue(0);
        MyAppointment legacy = Robolectric.buildActivity(MyAppointment.class).setup().get();

        // With nothing to show, the header carries message 1002, and the screen finishes after
        // starting the tabbed list.
        assertEquals(ErrorMessages.getMessage(1002, legacy), ((TextView) legacy.findViewById(R.id.headerlabel)).getText().toString());
        assertTrue(legacy.isFinishing());
        assertEquals(MyApptFragActivity.class.getName(), shadowOf(legacy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabbedListOpenedByTheLegacyScreenSurvivesRecreation() throws Exception {
        MyApplication.resultList.clear();
        SharedValueHolder.setSharedValue(0);
        MyAppointment legacy = Robolectric.buildActivity(MyAppointment.class).setup().get();
        Intent tabbed = shadowOf(legacy).getNextStartedActivity();

        // recreate() destroys and rebuilds the tabbed screen, which must come back with an empty
        // upcoming list rather than fail.
        MyApptFragActivity screen = Robolectric.buildActivity(MyApptFragActivity.class, tabbed).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), rows(list(screen, true)));
    }

    @Test
    public void dependentsRowShowsTheDependentsAppointments() throws Exception {
        final MyApptFragActivity screen = openList();
        // The dependents row appears on the upcoming tab, and only after a signed-in list load.
        View dependentsRow = tab(screen, ApptListFragment.class).getView().findViewById(R.id.dependentFilterLayout);
        assertEquals(View.VISIBLE, dependentsRow.getVisibility());

        dependentsRow.performClick();
        // Tapping the row loads the dependents' appointments, so the test polls until the past tab
        // holds their single past row.
        idleUntil(() -> rows(list(screen, false)).size() == 1);

        assertEquals(Arrays.asList("Staff Clinic A, Block 1, G/F"), rows(list(screen, true)));
        // The title is compared with the stored text for DependentsApptBookedByMe, not with a
        // fixed string.
        assertEquals(PreferenceStore.getSetting(2, "DependentsApptBookedByMe", 4, screen).getValue(),
                ((TextView) screen.findViewById(R.id.title)).getText().toString());
    }
}
