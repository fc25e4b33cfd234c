/*
 * Runs web-service tasks against a stub server and checks how each result is handled. Each test
 * builds a plain AppCompatActivity, starts the server and logs in. run executes a task, waits up
 * to 20 seconds for it, then idles the main looper so the post-execute work and any dialog happen
 * before the assertions. A successful call reaches the callback lambda, which stores the JSON in
 * answer; on the error paths answer stays null and dialogText reads the message of the latest
 * dialog.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.InstallationId;

import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;
import stub.server.TestServer;

/** The web-service tasks against the server stand-in: an answer, a changed record, error paths. */
@RunWith(MshrTestRunner.class)
public class BaseServiceTaskTest {

    private StubServer server;
    private AppCompatActivity activity;
    private JSONObject answer;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so it can show dialogs.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        server = TestServer.start(activity);
        TestServer.logIn(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void run(BaseServiceTask task) throws Exception {
        task.execute(new String[0]);
        // get blocks until the background work is done and throws a TimeoutException after 20
        // seconds.
        task.get(20, TimeUnit.SECONDS);
        // The task's post-execute step is posted to the main looper, so it runs only when the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing; a dialog that was created and then dismissed fails here.
        assertTrue(dialog.isShowing());
        // android.R.id.message is the view that holds an alert dialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void answerFromTheRecordsReachesTheCallback() throws Exception {
        run(new DependentLoader(activity, "", result -> answer = result));

        // The first dependent in the stub records is the one whose name is checked.
        assertEquals("TEST, Dependent Two", answer.getJSONArray("dependents").getJSONObject(0).getString("dependentName"));
    }

    @Test
    public void cancelledAppointmentCannotBeCancelledAgain() throws Exception {
        // The first cancel succeeds with isSuccess "Y"; answer is then cleared, so the second run
        // can show that the callback was not called.
        run(new CancelBookingTask(activity, "TGH", "SC1", "1000101", "", "MyAppointmentDetail", "N", "", result -> answer = result));
        assertEquals("Y", answer.getString("isSuccess"));
        answer = null;

        // The same arguments again now point at an appointment that is already cancelled.
        run(new CancelBookingTask(activity, "TGH", "SC1", "1000101", "", "MyAppointmentDetail", "N", "", result -> answer = result));

        assertNull(answer);
        String text = dialogText();
        // The message is accepted in either English or Chinese, whichever language is set.
        assertTrue(text, text.equals("This appointment cannot be cancelled.") || text.equals("此預約不能取消。"));
    }

    @Test
    public void invalidSessionLogsOutAndAsksForThePassword() throws Exception {
        // lastAccess is overwritten with "0-0" so that the session the server sees is no longer
        // valid.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", "0-0"), 1, activity);

        run(new DependentLoader(activity, "", result -> answer = result));

        assertNull(answer);
        // The invalid session also logs out: LoginState is stored as false.
        assertFalse((Boolean) PreferenceStore.getSetting(4, "LoginState", 2, activity).getValue());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondPwdActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noConnectionShowsTheNoServiceMessage() throws Exception {
        // With the server stopped before the task runs, the connection fails.
        server.stop();

        run(new DependentLoader(activity, "", result -> answer = result));

        assertNull(answer);
        String installationId = InstallationId.getInstallationId(activity);
        String text = dialogText();
        assertTrue(text, text.startsWith("Data retrieval failed.") || text.startsWith("未能取得資料"));
        // The message ends with the last three characters of the installation id in brackets; an
        // id ending in "x7k" gives "[x7k]".
        assertTrue(text, text.endsWith("[" + installationId.substring(installationId.length() - 3) + "]"));
    }

    @Test
    public void noServiceMessageCarriesTheIdOnce() throws Exception {
        server.stop();

        run(new DependentLoader(activity, "", result -> answer = result));

        String installationId = InstallationId.getInstallationId(activity);
        String suffix = " [" + installationId.substring(installationId.length() - 3) + "]";
        String text = dialogText();
        // Equal first and last positions mean the suffix occurs at most once; the test above
        // checks that it is there.
        assertEquals(text, text.indexOf(suffix), text.lastIndexOf(suffix));
    }
}
