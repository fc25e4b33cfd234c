/*
 * Drives the medication screens end to end under Robolectric. Each test signs in against a
 * StubServer and may first edit that server's JSON records through TestServer.records. It then
 * walks from a GetPrescriptionTask to the recent list, the by-year list, one prescription and its
 * dispensing records. The static helpers do the navigation and inspection: next idles the main
 * looper and builds whichever activity was started last, rows binds each adapter position into its
 * own holder, and texts flattens the visible text of a row. Since setUp runs AsyncTask work
 * inline, results are delivered only when the main looper is idled.
 */
package hk.org.ha.mshr.MyMedicationsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.task.GetPrescriptionTask;

import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;
import hk.org.ha.mshr.SecondPwdActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/** The medication screens against the server stand-in: recent and all orders, one order, its dispensing records. */
@RunWith(MshrTestRunner.class)
public class MedicationScreensTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server is kept so tests can change its records and tearDown can stop it.
        server = ReportTestSupport.signIn(application);
        // Background work of each AsyncTask now runs on the calling thread; posted results still
        // wait for the main looper, which the helpers idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Builds the screen that the given activity started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // This first idle lets pending posted work, such as a task's result, start the next screen
        // before its intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the expected class name if another screen was started; a null intent throws a
        // NullPointerException here instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume with the same intent the caller
        // sent.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // The second idle lets the new screen's own posted work, such as filling its list, finish
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The rows of a recycler list, each bound in a new holder. */
    static List<View> rows(Activity screen, int listId) {
        RecyclerView list = screen.findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Covers every position, footer rows included; the view type is passed so each position
        // gets the layout of its type.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder per position keeps rows from sharing state; reboundRow does the
            // opposite on purpose.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The texts of a row, depth first, e.g. [date, hospital, specialty, bullet, drug, ...]. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only a TextView's own visibility is checked: a hidden ViewGroup is still walked, and its
        // visible children are collected. A visible but empty view yields "" after trim.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs GetPrescription as the home tile does and returns the list screen it opens. */
    static MyMedicationsActivty openRecent() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Because of setUp the task finishes here, and next then idles to deliver its result and
        // read the list screen it started.
        new GetPrescriptionTask(home, "N").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        return next(home, MyMedicationsActivty.class);
    }

    /** Taps the first order of the recent list (CheckAlive) and returns the prescription screen. */
    static MyPrescriptionActivity openPrescription() {
        MyMedicationsActivty list = openRecent();
        // Row 0 is the first order; the click goes to listItemLayout, the view that carries the
        // listener.
        rows(list, R.id.listView).get(0).findViewById(R.id.listItemLayout).performClick();
        return next(list, MyPrescriptionActivity.class);
    }

    /** Taps "show all" on the recent list (GetPrescription with "Y") and returns the list by year. */
    static MyMedicationExpandActivity openAll(MyMedicationsActivty list) {
        List<View> rows = rows(list, R.id.listView);
        // The last row is the "Show all medications" footer, as
        // recentPrescriptionsListTheActiveOrders shows.
        rows.get(rows.size() - 1).findViewById(R.id.showAllMedicationsText).performClick();
        return next(list, MyMedicationExpandActivity.class);
    }

    @Test
    public void recentPrescriptionsListTheActiveOrders() {
        List<View> rows = rows(openRecent(), R.id.listView);

        // Two rows: one order with its two drug bullets, then the footer.
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("20-Mar-2024", "Test General Hospital", "General Medicine", "•", "Oral", "•", "Oral\nStopped by doctor"),
                texts(rows.get(0)));
        assertEquals(Arrays.asList("Show all medications"), texts(rows.get(1)));
    }

    @Test
    public void showAllListsEveryOrderGroupedByYear() throws Exception {
        // Appends an inactive order dated January 2024 with no drug items or dispensings, so only
        // the by-year list can show it.
        TestServer.records(server).getJSONArray("prescriptions").put(new JSONObject().put("hospitalCode", "TEH")
                .put("orderDtm", "2024-01-15 09:00:00").put("orderNo", "MOE-0000150").put("patSpecialty", "Dermatology")
                .put("active", "N").put("drugItems", new JSONArray()).put("dispensings", new JSONArray()));
        MyMedicationsActivty list = openRecent();
        MyMedicationExpandActivity screen = openAll(list);

        // Opening the full list finishes the recent list, so Back does not return to it.
        assertTrue(list.isFinishing());
        ExpandableListView groups = screen.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        List<String> orders = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                // A null convertView makes the adapter build a new child row each time.
                View row = adapter.getChildView(group, child, false, null, groups);
                // Each entry is the group label followed by the row's ExtraText, e.g. "2022
                // Orthopaedics".
                orders.add(adapter.getGroup(group) + " " + ((TextView) row.findViewById(R.id.ExtraText)).getText());
            }
        }
        // Groups run 2022 then 2024, and within 2024 the March order comes before the added
        // January one.
        assertEquals(Arrays.asList("2022 Orthopaedics", "2024 General Medicine", "2024 Dermatology"), orders);
    }

    @Test
    public void anOrderOfTheYearListShowsItsDrugItems() {
        MyMedicationExpandActivity all = openAll(openRecent());
        ExpandableListView groups = all.findViewById(R.id.expandableListView);
        // The child row is built with a null convertView, and HAItemRelativeLayout is the view
        // whose click starts the prescription screen.
        groups.getExpandableListAdapter().getChildView(1, 0, true, null, groups).findViewById(R.id.HAItemRelativeLayout).performClick();
        List<View> rows = rows(next(all, MyPrescriptionActivity.class), R.id.recyclerview);

        assertEquals(2, rows.size());
        // The header row ends with a visible but empty text view, which gives "".
        assertEquals(Arrays.asList("01-Sep-2022", "Test Eastern Hospital", "Orthopaedics", ""), texts(rows.get(0)));
        assertEquals(Arrays.asList("•", "Oral", "PARACETAMOL 500MG TABLET - 2 tablets when required"), texts(rows.get(1)));
    }

    @Test
    public void dispensingRecordsShowIssueDatesItemsAndTheDrugInformation() {
        MyPrescriptionActivity prescription = openPrescription();
        // Row 0 of the prescription list is the header, so row 1 is the first drug item.
        rows(prescription, R.id.recyclerview).get(1).findViewById(R.id.drugItemLayout).performClick();
        MyMedicationsDetailsActivity screen = next(prescription, MyMedicationsDetailsActivity.class);
        List<View> rows = rows(screen, R.id.detailListView);

        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("Collected on 20-Mar-2024", "•", "ATORVASTATIN 20MG TABLET", "Take 1 tablet at night\r\nFor 84 days"),
                texts(rows.get(1)));

        // Clicking a drug row that has warnings opens a dialog whose content is the drug name, a
        // blank line and the warning text.
        rows.get(1).findViewById(R.id.listItemLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.drugInfoContent);
        assertEquals("ATORVASTATIN 20MG TABLET\n\nMay cause muscle pain; tell your doctor.", content.getText().toString());
    }

    @Test
    public void aDrugWithNoWarningsShowsNoneOfTheDrugBeforeIt() throws Exception {
        // Appends a second item with no instructions and no warnings to the first dispensing
        // record; it becomes detail row 2.
        TestServer.records(server).getJSONArray("prescriptions").getJSONObject(0).getJSONArray("dispensings").getJSONObject(0)
                .getJSONArray("drugItems").put(new JSONObject().put("itemNo", "2").put("itemName", "ASPIRIN 80MG TABLET")
                        .put("dispensingDoseInstruction", new JSONArray()).put("warningText", new JSONArray()).put("pil", ""));
        MyPrescriptionActivity prescription = openPrescription();
        rows(prescription, R.id.recyclerview).get(1).findViewById(R.id.drugItemLayout).performClick();
        View aspirin = rows(next(prescription, MyMedicationsDetailsActivity.class), R.id.detailListView).get(2);

        // With empty instruction and warning arrays, the instruction text is "" and the arrow is
        // hidden.
        assertEquals(Arrays.asList("•", "ASPIRIN 80MG TABLET", ""), texts(aspirin));
        assertEquals(View.GONE, aspirin.findViewById(R.id.rowArrowIcon).getVisibility());
    }

    /** Adds a drug item to the first dispensing record of the first order. */
    private void addDrugItem(JSONObject item) throws Exception {
        // put changes the caller's object, adding itemNo "2", an empty warning list and an empty
        // pil, so tests give only the name and instructions.
        TestServer.records(server).getJSONArray("prescriptions").getJSONObject(0).getJSONArray("dispensings").getJSONObject(0)
                .getJSONArray("drugItems").put(item.put("itemNo", "2").put("warningText", new JSONArray()).put("pil", ""));
    }

    /** Binds one holder of the dispensing records to row 1 and then, as a recycled holder, to row 2. */
    private static View reboundRow() {
        MyPrescriptionActivity prescription = openPrescription();
        rows(prescription, R.id.recyclerview).get(1).findViewById(R.id.drugItemLayout).performClick();
        RecyclerView list = next(prescription, MyMedicationsDetailsActivity.class).findViewById(R.id.detailListView);
        // Type 1 is the drug row type; binding one holder to row 1 and then row 2 mimics
        // recycling, so the binding must reset every text, the arrow and the click of row 1.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 1);
        list.getAdapter().bindViewHolder(holder, 1);
        list.getAdapter().bindViewHolder(holder, 2);
        return holder.itemView;
    }

    @Test
    public void aRecycledRowOfADrugWithNoWarningsOpensNoDrugInformation() throws Exception {
        addDrugItem(new JSONObject().put("itemName", "ASPIRIN 80MG TABLET").put("dispensingDoseInstruction", new JSONArray()));
        View aspirin = reboundRow();
        // Captures the latest dialog before the tap, possibly null, so a new dialog would show up
        // as a different object.
        Dialog shown = ShadowDialog.getLatestDialog();

        aspirin.findViewById(R.id.listItemLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRecycledRowOfADrugWithoutANameShowsNothingOfTheDrugBefore() throws Exception {
        addDrugItem(new JSONObject().put("dispensingDoseInstruction", new JSONArray().put("Take 1 tablet daily")));
        View unnamed = reboundRow();

        // The item has no name, so its name text must be "" rather than the name left by row 1.
        assertEquals(Arrays.asList("•", "", ""), texts(unnamed));
        assertEquals(View.GONE, unnamed.findViewById(R.id.rowArrowIcon).getVisibility());
    }

    @Test
    public void aDispensingRecordWithoutAnIssueDateIsNotShownUnderTheDateBefore() throws Exception {
        // The added dispensing record has drug items but no issue date field.
        TestServer.records(server).getJSONArray("prescriptions").getJSONObject(0).getJSONArray("dispensings")
                .put(new JSONObject().put("drugItems", new JSONArray().put(new JSONObject().put("itemNo", "1").put("itemName", "ASPIRIN 80MG TABLET")
                        .put("dispensingDoseInstruction", new JSONArray()).put("warningText", new JSONArray()).put("pil", ""))));
        MyPrescriptionActivity prescription = openPrescription();
        rows(prescription, R.id.recyclerview).get(1).findViewById(R.id.drugItemLayout).performClick();
        View aspirin = rows(next(prescription, MyMedicationsDetailsActivity.class), R.id.detailListView).get(2);

        // The label shows without a date instead of keeping the date of the row before.
        assertEquals(Arrays.asList("Collected on", "•", "ASPIRIN 80MG TABLET", ""), texts(aspirin));
    }

    @Test
    public void expiredSessionOnAPrescriptionGoesThroughTheSecondPasswordAndOnToTheRecords() throws Exception {
        MyPrescriptionActivity prescription = openPrescription();
        // Setting LoginState to false makes the next check treat the session as expired.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, application);
        rows(prescription, R.id.recyclerview).get(1).findViewById(R.id.drugItemLayout).performClick();

        // The tap must start SecondPwdActivity for a result instead of the details screen.
        Intent ask = shadowOf(prescription).getNextStartedActivityForResult().intent;
        assertEquals(SecondPwdActivity.class.getName(), ask.getComponent().getClassName());
        // UsePin is set to true so the gate asks for the pin that is filled in below.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UsePin", true), 2, application);
        SecondPwdActivity password = Robolectric.buildActivity(SecondPwdActivity.class, ask).setup().get();
        // The pin is read from the records file under stubs/data, so the test does not repeat its
        // value.
        String pin = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/records.json")), StandardCharsets.UTF_8))
                .getJSONObject("patient").getString("pin");
        ((EditText) password.findViewById(R.id.pin_input)).setText(pin);
        password.findViewById(R.id.second_pwd_button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Hands the gate's result code and data back to the prescription screen, which must then
        // start the details screen.
        shadowOf(prescription).receiveResult(ask, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        next(prescription, MyMedicationsDetailsActivity.class);
    }
}
