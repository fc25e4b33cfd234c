/*
 * Tests the clinical alerts list and the allergy and reaction record screens. setUp signs in to a
 * stub server and makes AsyncTask background work run inline, so a loader started by a test has
 * made its request before the next line. openAlerts starts the loader from a home activity, and
 * MedicationScreensTest's next then yields the alerts screen. rows and texts flatten list rows
 * into their visible strings. tap and tapped click a list row and return the next screen or its
 * intent. Some tests change the server's records before opening the screen, and tearDown stops the
 * server.
 */
package hk.org.ha.mshr.MyClinicalAlerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static hk.org.ha.mshr.MyMedicationsActivity.MedicationScreensTest.next;
import static hk.org.ha.mshr.MyMedicationsActivity.MedicationScreensTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.task.ClinicalAlertLoader;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/** The clinical alerts list and record screens against the server stand-in. */
@RunWith(MshrTestRunner.class)
public class ClinicalAlertScreensTest {
    /**
     * Started by signIn before each test and stopped after it; tests edit its records through
     * TestServer.records.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ReportTestSupport.signIn(RuntimeEnvironment.getApplication());
        // Background work of every AsyncTask now runs on the calling thread rather than a pool
        // thread, until another override replaces this one.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs GetClinicalAlert as the home tile does and returns the alerts screen it opens. */
    static MyClinicalAlertsActivity openAlerts() {
        // The home activity is only built, never set up. It serves as the context and starter for
        // the loader.
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).get();
        // The loader is started as from the home tile, with an empty argument array.
        new ClinicalAlertLoader(home, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return next(home, MyClinicalAlertsActivity.class);
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with no view to reuse, and all of its texts are added in order, so
            // headings and entries interleave in the result.
            rows.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static <T extends Activity> T tap(MyClinicalAlertsActivity screen, int position, Class<T> type) {
        ListView list = screen.findViewById(R.id.clinicalAlertsList);
        // The position is passed both as the position and as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next(screen, type);
    }

    @Test
    public void alertsListAllergiesThenReactionsAndOpenARecordWithItsFullNameToggle() {
        MyClinicalAlertsActivity screen = openAlerts();
        // Row 0 is the allergy heading, row 1 the penicillin entry, row 2 the reaction heading and
        // row 3 codeine.
        assertEquals(Arrays.asList("Allergy", "PENICILLIN", "Adverse Drug Reaction (ADR)", "CODEINE"),
                rows((ListView) screen.findViewById(R.id.clinicalAlertsList)));

        ADROrAllergyRecordActivity record = tap(screen, 1, ADROrAllergyRecordActivity.class);
        TextView title = record.findViewById(R.id.detail_title);
        assertEquals("PENICILLIN", title.getText().toString());
        List<String> details = texts(record.findViewById(R.id.detail_container));
        assertEquals(Arrays.asList("Clinical Manifestation", "Skin rash", "Certainty", "Certain", "Additional Information", "", "Last Update"),
                details.subList(0, 7));
        // The eighth text is the last-update value, which ends on a new line with the doctor's
        // name.
        assertTrue(details.get(7).endsWith("\nDr. TEST A"));

        TextView toggle = record.findViewById(R.id.full_name_button);
        toggle.performClick();
        assertEquals("Hide full name", toggle.getText().toString());
        // Showing the full name lifts the title's line limit to Integer.MAX_VALUE; hiding it again
        // sets the limit back to 4.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        toggle.performClick();
        assertEquals("Show full name", toggle.getText().toString());
        assertEquals(4, title.getMaxLines());
    }

    @Test
    public void reactionRowOpensTheReactionRecord() {
        ADROrAllergyRecordActivity record = tap(openAlerts(), 3, ADROrAllergyRecordActivity.class);
        assertEquals("CODEINE", ((TextView) record.findViewById(R.id.detail_title)).getText().toString());
        // The codeine record lists two reactions, each followed by its severity.
        assertEquals(Arrays.asList("Adverse Drug Reaction", "Nausea", "Severity", "Mild", "Adverse Drug Reaction", "Dizziness", "Severity", "Mild"),
                texts(record.findViewById(R.id.detail_container)).subList(0, 8));
    }

    /** Taps a row and returns the screen the tap starts, or null. */
    static Intent tapped(MyClinicalAlertsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.clinicalAlertsList);
        // Earlier starts are cleared so the intent returned can only come from this tap, or is
        // null if the tap started nothing.
        shadowOf(screen).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theAllergyHeadingOpensNothing() {
        assertNull(tapped(openAlerts(), 0));
    }

    @Test
    public void withNoAllergyTheNoRecordRowOpensNothing() throws Exception {
        // An empty allergy array is put in the server's records before the screen loads, so that
        // section shows its "No record" row.
        TestServer.records(server).put("allergies", new JSONArray());
        MyClinicalAlertsActivity screen = openAlerts();
        assertEquals("No record", rows((ListView) screen.findViewById(R.id.clinicalAlertsList)).get(1));

        assertNull(tapped(screen, 1));
    }

    @Test
    public void serverErrorTextIsShownUnderBothHeadings() throws Exception {
        MSHRViewActivity home = Robolectric.buildActivity(MSHRViewActivity.class).get();
        // The loader's error path is called directly with a hand-built errorInfo reply, without
        // any request to the server.
        new ClinicalAlertLoader(home, "mSHRView").handleErrorInfo(new JSONObject().put("errorInfo", new JSONArray().put(new JSONObject()
                .put("errCode", "E00009").put("errMsg", "The record is not available.").put("errMsgChi", "未能提供該紀錄。")
                .put("generalHandling", "N"))), "mSHRView");
        MyClinicalAlertsActivity screen = next(home, MyClinicalAlertsActivity.class);

        // The same error text fills the row under both headings.
        assertEquals(Arrays.asList("Allergy", "The record is not available.", "Adverse Drug Reaction (ADR)", "The record is not available."),
                rows((ListView) screen.findViewById(R.id.clinicalAlertsList)));
    }
}
