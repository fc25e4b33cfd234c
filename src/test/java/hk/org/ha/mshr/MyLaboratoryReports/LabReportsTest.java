/*
 * Tests the lab report screens opened from the home tile against a stub server. openFromHome runs
 * the summary task, builds MyLaboratoryReportActivity from the intent it starts and keeps its
 * controller, so later steps can pause and resume the same screen. Helpers bind RecyclerView rows
 * by hand, open a report or the trend tab, and wait with idleUntil for the fragment shown in
 * labFragmentContainer to change. Tests edit the server's records before opening the screen to
 * steer what it shows. PDF and print checks go through the CapturingPrintManager shadow named in
 * @Config.
 */
package hk.org.ha.mshr.MyLaboratoryReports;

import static hk.org.ha.mshr.ReportTestSupport.idleUntil;
import static hk.org.ha.mshr.ReportTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.labreport.LabReportFragment;
import app.labreport.LabReportListFragment;
import app.labreport.LabReportState;
import app.labreport.LabTrendFragment;
import app.labreport.ReportItemFragment;
import app.task.LabReportSummaryTask;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.Setting.FAQ_Detail_Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/**
 * The lab report screens from the home tile against the server stand-in: recent reports, all
 * reports by year, one report with its high/low marks, trends, the PDF with print and FAQ, the
 * no-report screen, the tabs' result codes and the second-password gate.
 */
@RunWith(MshrTestRunner.class)
@Config(shadows = ReportTestSupport.CapturingPrintManager.class)
public class LabReportsTest {
    private StubServer server;
    private Application context;
    /**
     * Set by openFromHome; tests that pause and resume the screen must have opened it that way
     * first.
     */
    private ActivityController<MyLaboratoryReportActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = ReportTestSupport.signIn(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs GetLabReportSummary as the home tile does and opens the lab screen it starts. */
    private MyLaboratoryReportActivity openFromHome() throws Exception {
        MSHRViewActivity home = ReportTestSupport.home();
        new LabReportSummaryTask(home, "0").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        Intent intent = started(home, MyLaboratoryReportActivity.class);
        // setup() takes the screen through create, start and resume; idling then lets its first
        // fragment load.
        controller = Robolectric.buildActivity(MyLaboratoryReportActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Fragment shown(MyLaboratoryReportActivity screen) {
        // Returns whatever fragment currently fills the container, or null before one has been
        // added.
        return screen.getSupportFragmentManager().findFragmentById(R.id.labFragmentContainer);
    }

    /** Binds every row of a list and returns the text of the first of the given views each row has. */
    private static List<String> rows(RecyclerView list, int... ids) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gives the text of the first id it has, or null if it has none.
            rows.add(text(row(list, i), ids));
        }
        return rows;
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder per position, created with that position's own view type, so rows off
        // screen can be read.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int... ids) {
        // The ids are tried in the order given, and the first one the row contains wins.
        for (int id : ids) {
            TextView view = row.findViewById(id);
            if (view != null) {
                return view.getText().toString();
            }
        }
        return null;
    }

    /** Taps a recent report and waits for its results (GetLabReportDetail). */
    private LabReportFragment openReport(MyLaboratoryReportActivity screen, int position) throws Exception {
        // The click goes to the card inside a freshly bound row, not to a view on screen.
        row(screen.findViewById(R.id.recyclerViewItems), position).findViewById(R.id.layoutCard).performClick();
        idleUntil(() -> shown(screen) instanceof LabReportFragment);
        return (LabReportFragment) shown(screen);
    }

    @Test
    public void recentReportsListTheNewestPageWithShowAll() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();

        assertEquals(Arrays.asList("Lipid Profile", "Glucose (Fasting)", "Complete Blood Count", "Show all laboratory reports"),
                rows(screen.findViewById(R.id.recyclerViewItems), R.id.title, R.id.showAllText));
    }

    @Test
    public void onlyOldReportsShowTheRecentPeriodNotice() throws Exception {
        JSONArray reports = TestServer.records(server).getJSONArray("labReports");
        for (int i = 0; i < reports.length(); i++) {
            // Each report gets a date in January 2001: i = 0 gives "2001-01-09", i = 1 gives
            // "2001-01-08". All of them fall outside the last twelve months.
            reports.getJSONObject(i).put("refDate", "2001-01-0" + (9 - i) + " 08:00");
        }
        MyLaboratoryReportActivity screen = openFromHome();

        assertEquals(Arrays.asList("No laboratory report in the last 12 months."),
                rows(screen.findViewById(R.id.recyclerViewItems), R.id.emptyText));
    }

    @Test
    public void showAllFetchesTheFollowingPageAndGroupsByYear() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        RecyclerView recent = screen.findViewById(R.id.recyclerViewItems);
        // Position 3 is the "show all" row after the three recent reports.
        row(recent, 3).findViewById(R.id.showAllText).performClick();
        // The wait ends only once the all-reports list is shown and LabReportState reports
        // loading.
        idleUntil(() -> shown(screen) instanceof LabReportListFragment && LabReportState.isLoading());

        ExpandableListAdapter years = ((ExpandableListView) screen.findViewById(R.id.expandableLabList)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < years.getGroupCount(); i++) {
            // Each year group is written as "year:count", the same form as the expected list built
            // below.
            groups.add(years.getGroup(i) + ":" + years.getChildrenCount(i));
        }
        // the seed's reports are dated back from today: one group per year of them, newest first
        Map<String, Integer> byYear = new LinkedHashMap<>();
        JSONArray reports = TestServer.records(server).getJSONArray("labReports");
        for (int i = 0; i < reports.length(); i++) {
            // The first four characters of refDate are its year. The LinkedHashMap keeps years in
            // the order the seed first lists them.
            byYear.merge(reports.getJSONObject(i).getString("refDate").substring(0, 4), 1, Integer::sum);
        }
        List<String> expected = new ArrayList<>();
        byYear.forEach((year, count) -> expected.add(year + ":" + count));
        assertEquals(expected, groups);
    }

    @Test
    public void oneReportShowsItsResultsWithRangesAndHighMarks() throws Exception {
        LabReportFragment report = openReport(openFromHome(), 0);
        RecyclerView results = report.getView().findViewById(R.id.reportRecyclerView);

        assertEquals("Lipid Profile", ((TextView) report.getView().findViewById(R.id.titleTextView)).getText().toString());
        // Row 1 of the results list holds the cholesterol result.
        View cholesterol = row(results, 1);
        // The arrow before 5.9 marks a result above its range.
        assertEquals(Arrays.asList("Total Cholesterol", "↑5.9", "mmol/L", "< 5.2"), Arrays.asList(text(cholesterol, R.id.testName),
                text(cholesterol, R.id.recordResult), text(cholesterol, R.id.recordValue), text(cholesterol, R.id.recordRange)));
    }

    @Test
    public void resultsAreMarkedHighLowOrNotAtAll() throws Exception {
        JSONArray results = TestServer.records(server).getJSONArray("labReports").getJSONObject(0).getJSONArray("results");
        results.getJSONObject(0).put("abnIndicator", "2");
        results.getJSONObject(1).put("abnIndicator", "");
        RecyclerView list = openReport(openFromHome(), 0).getView().findViewById(R.id.reportRecyclerView);

        // With indicator "2" the first result (row 1) shows a down arrow; with an empty indicator
        // the second (row 2) shows its plain value.
        assertEquals(Arrays.asList("↓5.9", "3.8"), Arrays.asList(text(row(list, 1), R.id.recordResult), text(row(list, 2), R.id.recordResult)));
    }

    /** Taps the trend tab and returns its list of groups. */
    private static ExpandableListView openTrends(MyLaboratoryReportActivity screen) throws Exception {
        ((BottomNavigationView) screen.findViewById(R.id.labBottomNavigation))
                .setSelectedItemId(R.id.labTabTrend);
        // The wait also requires the trend fragment's view, since the list is looked up on the
        // screen right after.
        idleUntil(() -> shown(screen) instanceof LabTrendFragment && shown(screen).getView() != null);
        return screen.findViewById(R.id.exListView);
    }

    @Test
    public void trendGroupExpandsAndShowsMorePageByPage() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        ExpandableListView trends = openTrends(screen);
        ExpandableListAdapter groups = trends.getExpandableListAdapter();
        trends.expandGroup(2);
        // Header, rows, "show more" and loading rows: the first page holds three of the four values.
        idleUntil(() -> groups.getChildrenCount(2) == 3 + 3 && showMore(trends, 2, 3).getVisibility() == View.VISIBLE);

        // With 3 value rows, showMore looks at child 4: after the header at 0 and values at 1 to
        // 3.
        showMore(trends, 2, 3).performClick();
        idleUntil(() -> groups.getChildrenCount(2) == 4 + 3 && showMore(trends, 2, 4).getVisibility() == View.GONE);
        // Child 4 now holds the fourth value, 4.8, where the "show more" row was before.
        assertEquals("4.8", ((TextView) groups.getChildView(2, 4, false, null, trends).findViewById(R.id.report_result)).getText().toString());
    }

    @Test
    public void secondTapOnATrendRangeLeavesTheOtherGroupsAsTheyWere() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        ExpandableListView trends = openTrends(screen);
        ExpandableListAdapter groups = trends.getExpandableListAdapter();
        trends.expandGroup(3);
        // Group 3 holds a single value, so its children are that value plus three extra rows.
        idleUntil(() -> groups.getChildrenCount(3) == 1 + 3);
        // Group 2's child count is noted before the taps, to show the range taps leave it
        // unchanged.
        int otherGroup = groups.getChildrenCount(2);
        // From here on, background work runs inline, so each range tap finishes its request at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        View range = groups.getChildView(3, 1, false, null, trends).findViewById(R.id.report_range);
        range.performClick();
        // The second tap on the same range must still open the PDF screen without changing any
        // other group.
        range.performClick();
        started(screen, MyLaboratoryReportPdfActivity.class);
        assertEquals(otherGroup, groups.getChildrenCount(2));
    }

    @Test
    public void trendsPausedWhileAGroupLoadsShowItsRowsOnce() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        ExpandableListView trends = openTrends(screen);
        ExpandableListAdapter groups = trends.getExpandableListAdapter();
        List<Runnable> requests = new ArrayList<>();
        // Background work is queued here instead of run, so the group's first page is still
        // pending while the screen pauses and resumes.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        trends.expandGroup(2);

        // the screen goes away and back while the group's first page is still on its way
        controller.pause().resume();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Running the held requests after the resume must add the group's rows once, giving 3 + 3
        // children and not twice as many.
        requests.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3 + 3, groups.getChildrenCount(2));
    }

    private static View showMore(ExpandableListView trends, int group, int rows) {
        // Child rows + 1 is the row after the header (at 0) and the value rows (at 1 to rows).
        return trends.getExpandableListAdapter().getChildView(group, rows + 1, false, null, trends).findViewById(R.id.txt_show_more);
    }

    @Test
    public void pdfShowsTheReportPagesAndShareOffersPrintOrTheFaq() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        // Tapping the report's layout opens the PDF screen; its intent is caught and the screen
        // built from it.
        openReport(screen, 0).getView().findViewById(R.id.reportLinearLayout).performClick();
        MyLaboratoryReportPdfActivity pdf = Robolectric.buildActivity(MyLaboratoryReportPdfActivity.class,
                started(screen, MyLaboratoryReportPdfActivity.class)).setup().get();
        View share = pdf.findViewById(R.id.pdf_share_button);
        // The wait covers both the share button appearing and the page container holding its
        // single child.
        idleUntil(() -> share.getVisibility() == View.VISIBLE && ((ViewGroup) pdf.findViewById(R.id.softkeypage)).getChildCount() == 1);
        // That child holds two pages.
        assertEquals(2, ((ViewGroup) ((ViewGroup) pdf.findViewById(R.id.softkeypage)).getChildAt(0)).getChildCount());

        share.performClick();
        // The first button of the share dialog prints, and the capturing print shadow's adapter
        // yields two pages.
        ShadowDialog.getLatestDialog().findViewById(R.id.labinfo_ok_button).performClick();
        assertEquals(2, ReportTestSupport.printedPageCount(ReportTestSupport.CapturingPrintManager.adapter));

        share.performClick();
        // The second button of the share dialog opens the FAQ screen, with "Q3" as its title.
        ShadowDialog.getLatestDialog().findViewById(R.id.labinfo_ok_button2).performClick();
        assertEquals("Q3", started(pdf, FAQ_Detail_Activity.class).getStringExtra("TITLE"));
    }

    @Test
    public void reportWithoutPdfOpensTheNoReportScreen() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        // The second recent report has no PDF, so the same tap opens the no-report screen instead.
        openReport(screen, 1).getView().findViewById(R.id.reportLinearLayout).performClick();

        MyLaboratoryNoReportActivity noReport = Robolectric.buildActivity(MyLaboratoryNoReportActivity.class,
                started(screen, MyLaboratoryNoReportActivity.class)).setup().get();
        // The no-report screen's WebView is loaded with this HTML text.
        assertEquals("<p>No report is available for this test.</p>", shadowOf((WebView) noReport.findViewById(R.id.decText)).getLastLoadData().data);
    }

    @Test
    public void trendTabOnThePdfScreenReturnsToTheTrends() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        openReport(screen, 0).getView().findViewById(R.id.reportLinearLayout).performClick();
        Intent open = started(screen, MyLaboratoryReportPdfActivity.class);
        MyLaboratoryReportPdfActivity pdf = Robolectric.buildActivity(MyLaboratoryReportPdfActivity.class, open).setup().get();
        ((BottomNavigationView) pdf.findViewById(R.id.bottom_navigation_2))
                .setSelectedItemId(R.id.labTabTrend);
        // Picking the trend tab finishes the PDF screen with a result instead of switching tabs in
        // place.
        assertTrue(pdf.isFinishing());

        // Robolectric does not pass results back by itself, so the PDF screen's code and data are
        // handed to the lab screen.
        shadowOf(screen).receiveResult(open, shadowOf(pdf).getResultCode(), shadowOf(pdf).getResultIntent());
        // The lab screen goes through pause and resume as when it comes back to the front; the
        // trend fragment is awaited after that.
        controller.pause().resume();
        idleUntil(() -> shown(screen) instanceof LabTrendFragment);
    }

    @Test
    public void reportTabOnATrendPdfAfterAReportReturnsToTheReportList() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        // A report is opened first, so the lab screen has already shown a single report before
        // moving to the trends.
        openReport(screen, 0);
        ExpandableListView trends = openTrends(screen);
        ExpandableListAdapter groups = trends.getExpandableListAdapter();
        trends.expandGroup(3);
        idleUntil(() -> groups.getChildrenCount(3) == 1 + 3);
        // Tapping the single value row of group 3 opens the trend's PDF.
        groups.getChildView(3, 1, false, null, trends).performClick();
        Intent open = started(screen, MyLaboratoryReportPdfActivity.class);
        MyLaboratoryReportPdfActivity pdf = Robolectric.buildActivity(MyLaboratoryReportPdfActivity.class, open).setup().get();
        ((BottomNavigationView) pdf.findViewById(R.id.bottom_navigation_2))
                .setSelectedItemId(R.id.labTabReport);

        shadowOf(screen).receiveResult(open, shadowOf(pdf).getResultCode(), shadowOf(pdf).getResultIntent());
        controller.pause().resume();
        idleUntil(() -> shown(screen) != null && shown(screen).getView() != null);
        // Picking the report tab on that PDF brings back the report list fragment, not the single
        // report opened earlier.
        assertTrue(shown(screen) instanceof ReportItemFragment);
    }

    @Test
    public void expiredSessionAsksForTheSecondPasswordAndThenShowsTheReport() throws Exception {
        MyLaboratoryReportActivity screen = openFromHome();
        // The stored lastAccess is overwritten, so the next report tap is stopped by the
        // second-password screen.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, context);
        row(screen.findViewById(R.id.recyclerViewItems), 0).findViewById(R.id.layoutCard).performClick();
        Intent password = started(screen, SecondPwdActivity.class);

        // The stub server's session is signed in again before the password result is delivered.
        TestServer.logIn(context);
        // The lab screen receives code 212, with the password intent as its data, as though the
        // password screen returned it.
        shadowOf(screen).receiveResult(password, 212, password);
        idleUntil(() -> shown(screen) instanceof LabReportFragment);
        // After the password step the tapped report opens as usual.
        assertEquals("Lipid Profile", ((TextView) shown(screen).getView().findViewById(R.id.titleTextView)).getText().toString());
    }
}
