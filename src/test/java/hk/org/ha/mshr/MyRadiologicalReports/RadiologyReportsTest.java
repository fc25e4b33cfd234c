/*
 * Tests the radiology report flow under Robolectric against a StubServer signed in for each test,
 * with a shadow print manager that captures what is sent to print. openList runs
 * RadiologicalReportsTask from the home screen and builds the list it starts; tap clicks a row and
 * returns the intent for the expected screen; detail builds a detail screen from such an intent;
 * reader waits for the PDF view. The extras on a row's intent (textReport, PdfPath,
 * noAvailableReport) decide what the detail shows. Setting LoginState to false before a tap or
 * detail build routes the user through SecondPwdActivity. AsyncTask is not made inline here, so
 * tests use idleUntil for views and dialogs that appear later.
 */
package hk.org.ha.mshr.MyRadiologicalReports;

import static hk.org.ha.mshr.ReportTestSupport.idleUntil;
import static hk.org.ha.mshr.ReportTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.task.RadiologicalReportsTask;

import com.artifex.mupdfdemo.MuPDFReaderView;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.ReportTestSupport;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.Setting.FAQ_Detail_Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;
import stub.server.TestServer;

/**
 * The radiology report screens against the server stand-in: the list, the routing of a row to
 * the text, PDF or no-report detail by the summary's indicators, printing, the second-password
 * gate and the no-connection dialog.
 */
@RunWith(MshrTestRunner.class)
@Config(shadows = ReportTestSupport.CapturingPrintManager.class)
public class RadiologyReportsTest {
    private StubServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = ReportTestSupport.signIn(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs GetRadiologicalSummary as the home tile does and opens the list it starts. */
    private MyRadiologicalReportsActivity openList() throws Exception {
        MSHRViewActivity home = ReportTestSupport.home();
        // The caller key "mSHRView" is passed as given; the task starts the list from home.
        new RadiologicalReportsTask(home, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        // started checks that home launched the list screen and returns its intent, which builds
        // the list.
        MyRadiologicalReportsActivity list = Robolectric.buildActivity(MyRadiologicalReportsActivity.class,
                started(home, MyRadiologicalReportsActivity.class)).setup().get();
        // Idle so the list's posted work fills its rows before tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Taps a row (CheckAlive first) and returns the screen the list starts. */
    private static Intent tap(MyRadiologicalReportsActivity list, int position, Class<?> screen) throws Exception {
        ListView rows = list.findViewById(R.id.my_reports_list);
        // The row view is built fresh for the click, and its position is also passed as its id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return started(list, screen);
    }

    private static MyRadiologicalReportDetailActivity detail(Intent intent) {
        MyRadiologicalReportDetailActivity detail = Robolectric.buildActivity(MyRadiologicalReportDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The reader view the PDF detail screen shows, once the report's bytes have arrived. */
    private static MuPDFReaderView reader(MyRadiologicalReportDetailActivity detail) throws Exception {
        ViewGroup pdf = detail.findViewById(R.id.pdfLayout);
        // The reader view is added to pdfLayout only once the report's bytes are in; the cast
        // assumes child 0 is that reader.
        idleUntil(() -> pdf.getChildCount() > 0);
        return (MuPDFReaderView) pdf.getChildAt(0);
    }

    @Test
    public void listShowsEachReportWithExamInstitutionAndDateNewestFirst() throws Exception {
        ListView rows = openList().findViewById(R.id.my_reports_list);
        List<String> exams = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            exams.add(text(rows.getAdapter().getView(i, null, rows), R.id.radiological_report_list_desc_txt));
        }

        // Three reports, newest first by date.
        assertEquals(Arrays.asList("Chest X-ray PA", "Ultrasound Abdomen", "X-ray Left Wrist"), exams);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(Arrays.asList("X-ray", "Test General Hospital"), Arrays.asList(text(first, R.id.radiological_report_list_type_txt),
                text(first, R.id.radiological_report_list_text_txt)));
        // Only the date prefix is checked, since the rest of the text follows the date.
        assertTrue(text(first, R.id.radiological_report_list_datetime_txt).startsWith("05-Feb-2024"));
    }

    @Test
    public void emptyAnswerShowsTheNotice() throws Exception {
        // An empty radiology array gives no rows, so the list shows its empty notice.
        TestServer.records(server).put("radiology", new JSONArray());
        TextView empty = openList().findViewById(R.id.my_reports_empty);

        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No radiology report found.", empty.getText().toString());
    }

    @Test
    public void textReportShowsTheTextAndItsEndorsement() throws Exception {
        Intent intent = tap(openList(), 0, MyRadiologicalReportDetailActivity.class);
        // Row 0 is the text report, flagged by textReport "Y".
        assertEquals("Y", intent.getStringExtra("textReport"));
        MyRadiologicalReportDetailActivity detail = detail(intent);

        assertEquals("Lungs are clear. Heart size normal. No acute abnormality.", text(detail.getWindow().getDecorView(), R.id.note_textView));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.reported_by_name).startsWith("Dr. TEST Reader A on 05-Feb-2024"));
    }

    @Test
    public void pdfReportShowsThePagesOfTheDocumentSent() throws Exception {
        Intent intent = tap(openList(), 1, MyRadiologicalReportDetailActivity.class);
        // Row 1 routes to the PDF detail, so its intent carries PdfPath.
        assertTrue(intent.hasExtra("PdfPath"));
        MyRadiologicalReportDetailActivity detail = detail(intent);

        // The sent document has one page, so the reader shows one page view.
        assertEquals(1, reader(detail).getChildCount());
        // pageUp is the print control, which is shown once the PDF is displayed.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pageUp).getVisibility());
    }

    @Test
    public void reportWithoutTextOrPdfShowsTheNoReportText() throws Exception {
        Intent intent = tap(openList(), 2, MyRadiologicalReportDetailActivity.class);
        // Row 2 has neither text nor PDF, so it is flagged with noAvailableReport "Y".
        assertEquals("Y", intent.getStringExtra("noAvailableReport"));
        MyRadiologicalReportDetailActivity detail = detail(intent);

        WebView noReport = detail.findViewById(R.id.noReportFrame);
        assertEquals(View.VISIBLE, noReport.getVisibility());
        assertEquals("<p>This report is not available in the app.</p>", shadowOf(noReport).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void printGoesThroughTheWarningToThePrintManagerOrTheFaq() throws Exception {
        MyRadiologicalReportDetailActivity detail = detail(tap(openList(), 1, MyRadiologicalReportDetailActivity.class));
        // Waits for the PDF to load before printing.
        reader(detail);
        View print = detail.findViewById(R.id.pageUp);

        // The first print: OK on the warning dialog hands the document to the print manager, which
        // captures its one page.
        print.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        assertEquals(1, ReportTestSupport.printedPageCount(ReportTestSupport.CapturingPrintManager.adapter));

        // The second print: the link button on the warning opens the FAQ entry titled Q3 instead.
        print.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linkButton).performClick();
        assertEquals("Q3", started(detail, FAQ_Detail_Activity.class).getStringExtra("TITLE"));
    }

    @Test
    public void expiredSessionGoesThroughTheSecondPasswordToTheReport() throws Exception {
        MyRadiologicalReportsActivity list = openList();
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, context);
        Intent password = tap(list, 0, SecondPwdActivity.class);
        // clickEvent "2" tells the gate which caller it serves.
        assertEquals("2", password.getStringExtra("clickEvent"));

        // A result code of 200 from the gate makes the list go on and start the detail for row 0.
        shadowOf(list).receiveResult(password, 200, password);
        Intent report = started(list, MyRadiologicalReportDetailActivity.class);
        assertEquals("Lungs are clear. Heart size normal. No acute abnormality.", text(detail(report).getWindow().getDecorView(), R.id.note_textView));
    }

    @Test
    public void backOnTheSecondPasswordOpensNoReport() throws Exception {
        MyRadiologicalReportsActivity list = openList();
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, context);
        Intent password = tap(list, 0, SecondPwdActivity.class);
        ReportTestSupport.backOnTheGate(list, password);
        // the gate's own Back route for this caller key, and no report
        assertEquals(MSHRViewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The queue is now empty, so no report screen was started.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    /** Opens the PDF report as its session lapses, so the screen starts the second password. */
    private MyRadiologicalReportDetailActivity pdfReportWithLapsedSession() throws Exception {
        // The intent is taken while the session is alive; the session lapses before detail builds
        // the screen, so the detail screen itself starts the gate.
        Intent intent = tap(openList(), 1, MyRadiologicalReportDetailActivity.class);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, context);
        return detail(intent);
    }

    @Test
    public void backOnTheSecondPasswordDoesNotRelaunchTheReport() throws Exception {
        MyRadiologicalReportDetailActivity pdf = pdfReportWithLapsedSession();
        Intent password = started(pdf, SecondPwdActivity.class);
        ReportTestSupport.backOnTheGate(pdf, password);
        // the gate's own Back route for this caller key, and the report is not relaunched
        assertEquals(MSHRViewActivity.class.getName(), shadowOf(pdf).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(pdf).getNextStartedActivity());
    }

    @Test
    public void signingInOnAPdfReportWhoseSessionLapsedShowsItAgain() throws Exception {
        MyRadiologicalReportDetailActivity pdf = pdfReportWithLapsedSession();
        Intent password = started(pdf, SecondPwdActivity.class);

        shadowOf(pdf).receiveResult(password, 200, new Intent());
        // After a 200 result, the detail relaunches itself with the same PdfPath.
        assertEquals(pdf.getIntent().getStringExtra("PdfPath"), started(pdf, MyRadiologicalReportDetailActivity.class).getStringExtra("PdfPath"));
    }

    @Test
    public void noConnectionShowsTheE90001Dialog() throws Exception {
        MyRadiologicalReportsActivity list = openList();
        ListView rows = list.findViewById(R.id.my_reports_list);
        // Marks every network the connectivity manager reports as disconnected before the row is
        // tapped.
        for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        // The dialog appears only after the check runs, so the test polls until it is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Unable to connect to the Internet."));
    }
}
