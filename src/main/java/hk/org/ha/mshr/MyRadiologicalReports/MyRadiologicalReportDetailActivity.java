/*
 * Shows one radiological report in one of three modes, picked from the launch intent's extras: a
 * PDF fetched in the background and rendered with MuPDF, an encrypted serialized ReportRecord laid
 * out as text, or an HTML no-report message. The same web view also shows error pages. onCreate
 * picks the mode and records it in pdfFlag, textReportFlag or noReportFlag, and onActivityResult
 * reads those flags to relaunch the screen in the same mode. The print button opens a
 * sensitive-data warning whose Proceed choice calls printReport; ReportPrintAdapter then reads the
 * core, the reader view and the page sizes through the static accessors, and onDestroy releases
 * the MuPDF core.
 */
package hk.org.ha.mshr.MyRadiologicalReports;

import app.analytics.model.ByteCache;
import app.analytics.model.FaqItem;
import app.analytics.model.ReportRecord;

import app.task.RadiologicalReportDetailTask;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.core.LanguageSetting;

import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.config.StringPassthrough;
import app.core.AppUtils;
import app.core.IntentWrapper;
import app.drarevel.BaseActivity;
import data.FaqLoader;
import app.callback.ReportCallback;

import hk.org.ha.mshr.R;
import hk.org.ha.mshr.Setting.FAQ_Detail_Activity;
import hk.org.ha.view.HAScrollFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;

public class MyRadiologicalReportDetailActivity extends BaseActivity {
    // Intent extra keys
    private static final String TAG = MyRadiologicalReportDetailActivity.class.getSimpleName();
    /**
     * Extra keys for the FAQ detail screen started from the warning dialog's More Details button;
     * the FAQ title, question and answer are put under these keys.
     */
    private static String EXTRA_TITLE_KEY = "TITLE";
    private static String EXTRA_QUESTION_KEY = "Question";
    private static String EXTRA_ANSWER_KEY = "Answer";
    // UI Components and Layout Variables
    private RelativeLayout backgroundLayout, contentLayout;
    private FrameLayout loadingFrame, textReportFrame;
    /**
     * Shows HTML: the no-report message, and the localized error text whenever fetching or opening
     * the PDF fails.
     */
    private WebView webView;
    /**
     * Same view as the pageUp button wired in setupToolbar; the PDF layout listener makes it
     * visible only when the document has at least one page and printing is enabled.
     */
    private Button printButton;
    /**
     * Set to this activity in onCreate before the fetch callback and the setupToolbar listeners
     * can read it.
     */
    private Context context;
    // Member Variables
    private Integer pendingCount = 0;
    private boolean warningAccepted = false;
    private int retryCount = 0;
    /**
     * Only cancelled and cleared in onDestroy; the cancel helpers ignore null, so an unset timer
     * or task is harmless there.
     */
    private Timer timer = null;
    /**
     * Opened by loadPdf and released in onDestroy; once it is null, onMoveToChild returns early.
     */
    private MuPDFCore core;
    private TimerTask pendingTask;
    /**
     * Created by loadPdf. The print adapter switches its displayed page and draws its displayed
     * view, so printing depends on this view having been laid out.
     */
    private MuPDFReaderView readerView;
    /**
     * Divisors for the core's page width and height in ReportPrintAdapter.onWrite. onWrite also
     * replaces pageHeight with that height ratio, so a later print divides by the ratio rather
     * than by this starting value.
     */
    private float pageHeight = 1684.0F, pageWidth = 1190.0F;
    private int pageCounter = 0;
    private boolean firstLoad=true;
    private ImageView bottomImage, topImage;
    /**
     * Set by ReportPrintAdapter.onWrite to the core page width divided by pageWidth, raised to at
     * least 1.0, and multiplied into the print page scale.
     */
    private float scale;
    /**
     * Screen density bucket, passed to applyTextSize for the two reported-by lines.
     */
    private int densityDpi;
    private TextView reportedByLabel, reportedByName, reportedByDate;
    private ScrollView scrollView;
    private Toolbar toolbar;
    /**
     * Filled only in text mode by deserializeReport; onActivityResult serializes it again for the
     * relaunch.
     */
    private ReportRecord report=null;
    private TextView noteView=null;
    /**
     * Mode flags, each either "Y" or empty. onCreate sets at most one of them to "Y" for the mode
     * it displays, and onActivityResult tests them in the order PDF, no report, text.
     */
    private String noReportFlag = "";
    private String textReportFlag = "";
    private String pdfFlag = "";
    /**
     * The PdfPath extra exactly as received, still encrypted; it is decrypted only when handed to
     * the fetch task and is forwarded unchanged on relaunch.
     */
    private String pdfPath = "";

    /**
     * Number of child views the reader view holds, refreshed by updateChildCount; the print
     * adapter uses it as its page count instead of core.countPages().
     */
    private int childCount=0;

    // Accessors used by the print adapter
    static Context contextOf(MyRadiologicalReportDetailActivity activity) {
        return activity.context;
    }

    static MuPDFCore coreOf(MyRadiologicalReportDetailActivity activity) {
        return activity.core;
    }

    static MuPDFReaderView readerViewOf(MyRadiologicalReportDetailActivity activity) {
        return activity.readerView;
    }

    static float pageWidthOf(MyRadiologicalReportDetailActivity activity) {
        return activity.pageWidth;
    }

    static float pageHeightOf(MyRadiologicalReportDetailActivity activity) {
        return activity.pageHeight;
    }

    /**
     * setPageHeight and setScale are written during each print write pass, so the values they
     * store carry over to the next print.
     */
    static void setPageHeight(MyRadiologicalReportDetailActivity activity, float pageHeight) {
        activity.pageHeight = pageHeight;
    }

    static float scaleOf(MyRadiologicalReportDetailActivity activity) {
        return activity.scale;
    }

    static void setScale(MyRadiologicalReportDetailActivity activity, float scale) {
        activity.scale = scale;
    }

    /**
     * Refreshes childCount from the reader view before returning it, so onLayout sees the children
     * present at that moment.
     */
    static int updateChildCountOf(MyRadiologicalReportDetailActivity activity) {
        return activity.updateChildCount();
    }

    /**
     * Closes the stream for ReportPrintAdapter.onWrite. A null stream is accepted and a close
     * failure is logged rather than thrown, so the call can sit in a finally block.
     */
    static void closeStream(FileOutputStream stream) {
        closeQuietly(stream);
    }

    private static void closeQuietly(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                AppUtils.logError(e.toString());
            }
        }
    }

    // Object serialization utilities
    public static byte[] serialize(Object obj) throws IOException {
        // Standard Java serialization into memory; onActivityResult encrypts the result to rebuild
        // the EncryptRadioList extra.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    /**
     * Plain Java deserialization from a byte array; unlike deserializeReport, it puts no limit on
     * the classes read from the stream.
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    /**
     * Reads a ReportRecord back from decrypted bytes. Every class descriptor in the stream must be
     * ReportRecord or a type it can be assigned to (a superclass or interface of it). Any other
     * class stops the read with InvalidClassException before an object of that class is created.
     */
    private static ReportRecord deserializeReport(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> cls = super.resolveClass(desc);
                if (!cls.isAssignableFrom(ReportRecord.class)) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in report data");
                }
                return cls;
            }
        };
        return (ReportRecord) is.readObject();
    }

    // File picker for PDF documents
    void launchFilePicker() {
        // Request code 200 is shared with the second password; onActivityResult acts only on its
        // sign-in answer (200), not on what the picker returns. A toast is shown when no app can
        // handle the request.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the picker to PDF documents.
        intent.setType("application/pdf");
        try {
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each of these two helpers ignores null, so onDestroy can call them whether or not work was
     * ever scheduled.
     */
    private void cancelTask(TimerTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    private void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Assigns and returns in one expression, so callers get the same value that is now cached in
     * childCount.
     */
    private int updateChildCount() {
        return childCount = readerView.getChildCount();
    }

    /**
     * Opens the PDF bytes with MuPDF and, on success, builds the reader view inside pdfLayout. If
     * opening or counting pages throws, the localized Radi_Error_Msg is shown in the web view and
     * the method returns before any reader view exists, so the print button stays hidden.
     */
    private void loadPdf(byte[] pdfData){
        // MuPDF: open the document from the byte array
        try {
            core = new MuPDFCore(this, pdfData, "1");
            // countPages runs inside the try, so an exception from it takes the same error path as
            // a failure to open.
            Integer itemcount = core.countPages();
        } catch (IOException e) {
            loadingFrame.setVisibility(View.GONE);
            textReportFrame.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            String errmsg = getLocalizedString("Radi_Error_Msg");
            webView.loadDataWithBaseURL(null, errmsg, "text/html", "utf-8", null);
            submitRequest("A8002", "00000", "ScreenDetail="+errmsg);
            return;
        } catch (Exception e) {
            loadingFrame.setVisibility(View.GONE);
            textReportFrame.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            String errmsg = getLocalizedString("Radi_Error_Msg");
            webView.loadDataWithBaseURL(null, errmsg, "text/html", "utf-8", null);
            submitRequest("A8002", "00000", "ScreenDetail="+errmsg);
            return;
        }
        // Tap, motion and hit callbacks are left empty; onMoveToChild passes through to the base
        // class once a core exists.
        readerView = new MuPDFReaderView(this) {
            @Override
            protected void onMoveToChild(int i) {
                if (core == null) return;
                String.format("%d / %d",
                        i + 1, core.countPages());
                super.onMoveToChild(i);
            }

            @Override
            protected void onTapMainDocArea() {
            }

            @Override
            protected void onDocMotion(float x1, float y1, float x2, float y2) {
            }

            @Override
            protected void onHit(Hit item) {
            }
        };
        // The page adapter reads from the same core, and the reader view starts on the first page.
        readerView.setAdapter(new MuPDFPageAdapter(this, core, 0));
        readerView.setDisplayedViewIndex(0);
        RelativeLayout backgroundH = (RelativeLayout) findViewById(R.id.pdfLayout);
        backgroundH.addView(readerView);
        // Runs after layout passes of the reader view, so the page count and the print setting are
        // checked only once the view is in the hierarchy.
        readerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int pageCount = core.countPages();
                // Only the exact value "Y" shows the print button; any other value leaves it as
                // the layout set it.
                String printEnabled = (String) PreferenceStore.getSetting(2, "RADI_REPORT_PRINT_ENABLE", 3, context).getValue();
                if (pageCount > 0) {
                    // The scroll frame is attached to the reader view only when there is at least
                    // one page.
                    HAScrollFrame.attachToPdfView(readerView);
                    if (printEnabled.equals("Y")) {
                        printButton.setVisibility(View.VISIBLE);
                    }
                    // Removed on success, so the scroll frame is attached and the button is shown
                    // only once.
                    readerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // A document with zero pages shows the error page. The listener is not removed
                    // in this branch, so later layout passes repeat it.
                    loadingFrame.setVisibility(View.GONE);
                    textReportFrame.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    String errmsg = getLocalizedString("Radi_Error_Msg");
                    webView.loadDataWithBaseURL(null, errmsg, "text/html", "utf-8", null);
                    submitRequest("A8002", "00000", "ScreenDetail="+errmsg);
                }

            }

        });
    }

    // Hands the PDF bytes to loadPdf on the UI thread
    private void loadPdfAsync(final byte[] bytes) {
        // doInBackground returns the captured array itself, so the background step does no work
        // and onPostExecute receives the same bytes.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] asyncTaskParams) {
                return fetchBytes((Void[]) asyncTaskParams);
            }

            protected byte[] fetchBytes(Void... params) {
                try {
                    return bytes;
                } catch (CancellationException ex) {
                } catch (Exception ex) {
                }
                return null;
            }

            // warningAccepted is set only after loadPdf has been called with the bytes.
            protected void handleResult(byte[] result) {
                loadPdf(result);
                warningAccepted=true;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((byte[]) result);
            }
        }.execute(new Void[0]);
    }

    /**
     * Looks up a display string by key in PreferenceStore, using the same arguments as the other
     * display texts in this class, and casts the value to String.
     */
    private String getLocalizedString( String key) {
        return (String) PreferenceStore.getSetting(2, key, 4, this.context).getValue();
    }
    // Toolbar setup
    private void setupToolbar() {
        // Sets the title and back navigation, then wires the pageUp button to the sensitive-data
        // warning dialog. Each of the dialog's three buttons logs its choice, then prints, opens
        // the FAQ entry or closes the dialog.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView=(TextView) toolbar.findViewById(R.id.toolbarTitle);
        titleView.setText((String) PreferenceStore.getSetting(2, "RadiologyReport", 4, this).getValue());
        toolbar.setNavigationIcon(R.drawable.icon_back_white);
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.hk_lite_blue_color));
        titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.hk_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRequest("A8002", "00001", "");
                finish();
            }
        });
        Button proccedButton = (Button) findViewById(R.id.pageUp);
        proccedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningAccepted=true;

                if (warningAccepted){
                    submitRequest("A8002", "00002", "");
                    // A new dialog is built on each click, tied to this activity's context.
                    final Dialog warningDialog = new Dialog(context);

                    // hide to default title for Dialog
                    warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    warningDialog.setContentView(R.layout.alert_warning_dialog);
                    TextView warningText=(TextView) warningDialog.findViewById(R.id.data_warning);
                    warningText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // Both dialog texts come from localized settings; the warning is fixed at 20
                    // sp.
                    warningText.setText((String) PreferenceStore.getSetting(2, "SecurityWarning", 4, context).getValue());
                    HAScrollFrame extraInfo = (HAScrollFrame) warningDialog.findViewById(R.id.Hf_alert_data_extra_info_details);
                    TextView detailsText = (TextView) warningDialog.findViewById(R.id.Hf_details_data);
                    detailsText.setText((String) PreferenceStore.getSetting(2, "SensitiveDataWarning", 4, context).getValue());

                    ScrollView detailScrollView = (ScrollView) warningDialog.findViewById(R.id.sensitive_details_scroll_view);

                    // The height setting is in dp and is converted to pixels with rounding: 250 dp
                    // at density 2.625 gives 656.25 + 0.5 = 656.75, truncated to 656. A
                    // non-numeric setting makes parseInt throw NumberFormatException.
                    float scaleDensity = context.getResources()
                            .getDisplayMetrics().density;
                    int latestHeight = Integer.parseInt((String) PreferenceStore.getSetting(2, "SENSITIVE_DATA_DIALOG_HEIGHT_ANDROID", 3, context).getValue());
                    float floatHeight = latestHeight * scaleDensity;
                    int heightConvert = (int) (floatHeight + 0.5f);
                    // Same view id as extraInfo, so the fixed height applies to the frame that
                    // receives the icon views below.
                    HAScrollFrame scrollFrame = (HAScrollFrame) warningDialog.findViewById(R.id.Hf_alert_data_extra_info_details);

                    // Set the height using setLayoutParams
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, heightConvert);
                    scrollFrame.setLayoutParams(layoutParams);

                    HAScrollFrame.addIconViews(warningDialog.getContext(), extraInfo);
                    // The details scroll view gets the scroll frame behaviour, so long warning
                    // text stays reachable inside the fixed height.
                    HAScrollFrame.attachToScrollView(detailScrollView);

                    // access the Button defined in layout file

                    Button okButton = (Button) warningDialog.findViewById(R.id.okButton);
                    okButton.setText((String) PreferenceStore.getSetting(2, "Proceed", 4, context).getValue());

                    // Drawable alpha runs from 0 to 255, so 1 leaves the button background almost
                    // fully transparent; the other two buttons get the same value.
                    okButton.getBackground().setAlpha(1);

                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            submitRequest("A8002", "00003", "");
                            // Printing starts before the dialog is dismissed.
                            printReport();
                            warningDialog.cancel();
                        }
                    });

                    // access the Button defined in layout file
                    Button linkButton = (Button) warningDialog.findViewById(R.id.linkButton);
                    linkButton.setText((String) PreferenceStore.getSetting(2, "MoreDetails", 4, context).getValue());
                    linkButton.getBackground().setAlpha(1);
                    linkButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            submitRequest("A8002", "00004", "");
                            final Intent intent = new Intent(context, FAQ_Detail_Activity.class);

                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The FAQ number setting is 1-based, so one is subtracted to index the
                            // loaded list: a setting of "3" selects index 2. A number outside the
                            // list's range makes the get call fail.
                            FaqItem item = (FaqItem) FaqLoader.loadFaqs(context).get(Integer.parseInt((String) PreferenceStore.getSetting(2, "SENSITIVE_DATA_DETAILS_FAQ_NO", 3, context).getValue()) - 1);
                            String encryptTitle=item.getTitle();
                            String encryptQuestion=item.getQuestion();
                            String encryptAnswer=item.getAnswer();

                            StringPassthrough stringPassthrough = new StringPassthrough();
                            // Each FAQ text goes through StringPassthrough.passthrough before
                            // being put into the extras under the keys declared at the top of the
                            // class.
                            encryptTitle = StringPassthrough.passthrough(encryptTitle);
                            encryptQuestion = StringPassthrough.passthrough(encryptQuestion);
                            encryptAnswer = StringPassthrough.passthrough(encryptAnswer);
                            intent.putExtra(EXTRA_TITLE_KEY, encryptTitle);
                            intent.putExtra(EXTRA_QUESTION_KEY, encryptQuestion);
                            intent.putExtra(EXTRA_ANSWER_KEY, encryptAnswer);
                            // The FAQ screen is started before the dialog closes, so the dialog
                            // does not reappear on return.
                            startActivity(intent);
                            warningDialog.cancel();

                        }
                    });

                    Button cancelButton = (Button) warningDialog.findViewById(R.id.cancelButton);
                    cancelButton.setText((String) PreferenceStore.getSetting(2, "GoBack", 4, context).getValue());
                    cancelButton.getBackground().setAlpha(1);
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Go Back only logs the choice and closes the dialog, leaving the
                            // report on screen.
                            submitRequest("A8002", "00005", "");
                            warningDialog.cancel();

                        }
                    });
                    warningDialog.show();

                }else{
                    Toast.makeText(getApplicationContext(), "Pdf is loading. Please try again.", Toast.LENGTH_SHORT).show();

                }

            }
        });
    }
    /**
     * Hands a fresh ReportPrintAdapter to the system print service with A4 as the initial media
     * size. The adapter pulls page content from this activity's reader view when the print
     * framework asks for layout and write.
     */
    public void printReport() {
        ReportPrintAdapter reportPrintAdapter = new ReportPrintAdapter(this);
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintAttributes.Builder printAttributesBuilder = new PrintAttributes.Builder();
        printAttributesBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        printManager.print("print_any_view_job_name", reportPrintAdapter, printAttributesBuilder.build());
    }

    /**
     * Only request code 200 with result 200, the second password's sign-in answer for this
     * screen, is acted on (Back there gives RESULT_CANCELED). data is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == 200) {
            // Rebuilds a launch intent for the mode the flags record, so the new instance repeats
            // the fetch or the display. The flags are tested in the order PDF, no report, text.
            final Intent intent = new Intent(context, MyRadiologicalReportDetailActivity.class);
            if (pdfFlag.equals("Y")){
                intent.putExtra("PdfPath", pdfPath);
            }else if (noReportFlag.equals("Y")){
                intent.putExtra("noAvailableReport", "Y");
            }else if(textReportFlag.equals("Y")) {
                intent.putExtra("textReport", "Y");
                CryptoHelper cryptoHelper=new CryptoHelper();
                // The report is serialized and encrypted again. If serialization fails, the error
                // is only logged and the intent carries no EncryptRadioList, which onCreate's text
                // branch requires.
                try {
                    intent.putExtra("EncryptRadioList", cryptoHelper.encryptBytes(serialize(report)));
                } catch (IOException e) {
                    AppUtils.logError(e.toString());
                }

            }
            // This instance finishes before its replacement is started with the rebuilt intent.
            finish();
            startActivity(intent);

        }
    }
    @Override
    public void onBackPressed() {
        // Only logs the leave event and does not call super; the hardware back key is handled and
        // finished in onKeyDown instead.
        submitRequest("A8002", "00001", "");
        return;

    }


    // Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radiological_report_detail);
        // Density is read once, for scaling the reported-by text sizes later in onCreate.
        densityDpi = getResources().getDisplayMetrics().densityDpi;
        Calendar cal;
        int hours, minutes, seconds;
        cal = Calendar.getInstance();
        hours = cal.get(Calendar.HOUR);
        minutes = cal.get(Calendar.MINUTE);
        seconds = cal.get(Calendar.SECOND);
        backgroundLayout =(RelativeLayout) findViewById(R.id.backgroundLayout);
        // context must be set before the fetch task callback and the setupToolbar listeners use
        // it.
        context=this;
        loadingFrame= (FrameLayout) findViewById(R.id.loadingFrame);
        contentLayout= (RelativeLayout) findViewById(R.id.contentLayout);
        textReportFrame= (FrameLayout) findViewById(R.id.textReportFrame);
        webView = (WebView) findViewById(R.id.noReportFrame);
        printButton =(Button) findViewById(R.id.pageUp);
        noteView= (TextView) findViewById(R.id.note_textView);
        reportedByLabel=(TextView) findViewById(R.id.reported_by_label);
        reportedByName=(TextView) findViewById(R.id.reported_by_name);
        reportedByDate=(TextView) findViewById(R.id.reported_by_date);
        scrollView=(ScrollView) findViewById(R.id.scrollView);
        Intent intent = getIntent();
        CryptoHelper cryptoHelper=new CryptoHelper();

        // The first matching extra picks the mode: PdfPath wins over noAvailableReport, which wins
        // over textReport. With no extras, only the toolbar is set up.
        if (intent != null && getIntent().getExtras() != null) {
            pdfPath= getIntent().getExtras().getString("PdfPath");

            // Only the presence of the key is tested, so an empty PdfPath value still starts a
            // fetch.
            if (getIntent().hasExtra("PdfPath")) {
                // Set before the fetch, so a relaunch after the second password asks for this PDF again.
                pdfFlag = "Y";
                // Decrypts the path and fetches the report on the thread pool. The callback reads
                // the outcome from encrypted extras on the result intent.
                RadiologicalReportDetailTask getRadiologicalReportDetailTask= new RadiologicalReportDetailTask(this,cryptoHelper.decryptString(getIntent().getExtras().getString("PdfPath")),"MyRadiologicalReportsDetailActivity", new ReportCallback() {

                    @Override
                    public void onResult(Intent intentResult) {
                        Bundle resultExtras=intentResult.getExtras();
                        CryptoHelper cryptoHelper=new CryptoHelper();
                        // isSuccess is NFKC-normalized, then decrypted, and only "Y" counts as
                        // success; anything else shows the error text carried in the result.
                        if (cryptoHelper.decryptString(Normalizer.normalize((resultExtras.getString("isSuccess")), Normalizer.Form.NFKC)).equals("Y")) {
                        loadingFrame.setVisibility(View.VISIBLE);
                        textReportFrame.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                        noReportFlag = "";
                        textReportFlag = "";
                        pdfFlag = "Y";
                        HAScrollFrame scrollFrame=(HAScrollFrame) findViewById(R.id.Hf_alert_data_extra_info_details);
                        // Success switches to the loading frame and clears the other two flags
                        // before the PDF is handed off.
                        HAScrollFrame.addIconViews(context, scrollFrame);
                        topImage=(ImageView) findViewById(R.id.top_bar);
                        bottomImage=(ImageView) findViewById(R.id.bottom_bar);
                        // The fetched PDF bytes arrive through ByteCache, not the result intent;
                        // they are read into a local before the cache is cleared.
                        byte[] content = ByteCache.getData();
                        loadPdfAsync(content);
                        ByteCache.clear();

                    } else {
                        // Load error
                        backgroundLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.radiologyFboxBgColor));
                        loadingFrame.setVisibility(View.GONE);
                        textReportFrame.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        String errmsg="";
                        // A Chinese interface language picks errMsgChi and every other language
                        // picks errMsg; both are decrypted before being shown as HTML.
                        if (new LanguageSetting(getApplicationContext()).getLanguage().equals("zh")) {
                            errmsg= cryptoHelper.decryptString(resultExtras.getString("errMsgChi"));
                        }else{
                            errmsg= cryptoHelper.decryptString(resultExtras.getString("errMsg"));
                        }
                        webView.loadDataWithBaseURL(null, errmsg, "text/html", "utf-8", null);
                        submitRequest("A8002", "00000", "ErrorMsg="+errmsg);

                    }
                 }
                });
                getRadiologicalReportDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

            }else {
                // Both non-PDF modes use a fixed background colour before the message or the text
                // is shown.
                backgroundLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.radiologyFboxBgColor));
                if (getIntent().hasExtra("noAvailableReport")) {
                    // Only a value that normalizes to "Y" shows the no-report page; noReportFlag
                    // is then set to "Y" whatever raw string it held.
                    if (Normalizer.normalize((getIntent().getExtras().getString("noAvailableReport")), Normalizer.Form.NFKC).equals("Y")) {
                        noReportFlag = (getIntent().getExtras().getString("noAvailableReport"));
                        loadingFrame.setVisibility(View.GONE);
                        textReportFrame.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        noReportFlag = "Y";
                        textReportFlag = "";
                        pdfFlag = "";
                        String noReportMessage = (String) PreferenceStore.getSetting(2, "No_Report_Message_HTML", 4, this.context).getValue();
                        webView.loadDataWithBaseURL(null, noReportMessage, "text/html", "utf-8", null);
                        // Logged with a fixed screen description rather than the HTML message.
                        submitRequest("A8002", "00000", "ScreenDetail="+"no report text view Text");
                    }
                }else if (getIntent().hasExtra("textReport")) {

                    // Text mode needs textReport to normalize to "Y" and an EncryptRadioList
                    // extra; otherwise nothing beyond the toolbar is shown.
                    if (Normalizer.normalize((getIntent().getExtras().getString("textReport")), Normalizer.Form.NFKC).equals("Y")&& getIntent().hasExtra("EncryptRadioList")) {
                        //text report reference
                        loadingFrame.setVisibility(View.GONE);
                        textReportFrame.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        noReportFlag = "";
                        textReportFlag = "Y";
                        pdfFlag = "";
                        // The text report frame itself receives the scroll frame icon views.
                        HAScrollFrame scrollFrame=(HAScrollFrame) findViewById(R.id.textReportFrame);
                        HAScrollFrame.addIconViews(context, scrollFrame);
                        String encrptedRadioContent= (String) getIntent().getExtras().get("EncryptRadioList");
                        try {
                            if (getIntent().hasExtra("EncryptRadioList")) {
                                final IntentWrapper wrapper = new IntentWrapper(getIntent());
                                wrapper.setWrappedIntent(getIntent());
                                // The encrypted report is taken through
                                // IntentWrapper.requireExtra, NFKC-normalized, decrypted to bytes
                                // and deserialized with the class check in deserializeReport.
                                // IOException and ClassNotFoundException are only logged, leaving
                                // report as it was.
                                String encryptedData= Normalizer.normalize((CharSequence) wrapper.requireExtra("EncryptRadioList").getExtras().get("EncryptRadioList"), Normalizer.Form.NFKC);
                                report = deserializeReport(cryptoHelper.decryptBytes(encryptedData));
                            }

                        }catch (IOException e) {
                            AppUtils.logError(e.toString());
                        }catch (ClassNotFoundException e) {
                            AppUtils.logError(e.toString());
                        }

                        TextView title=(TextView) findViewById(R.id.reportHTitleLabel);
                        String displayTitle="";
                        // Known modality codes use the code itself as the localized string key,
                        // and any other code is shown as is: CT looks up the key CT, while an
                        // unlisted code such as PET is displayed as PET.
                        switch (report.getModality()){
                            case "BI":
                                displayTitle=getLocalizedString("BI");
                                break;
                            case "CT":
                                displayTitle=getLocalizedString("CT");
                                break;
                            case "IR":
                                displayTitle=getLocalizedString("IR");
                                break;
                            case "NM":
                                displayTitle=getLocalizedString("NM");
                                break;
                            case "US":
                                displayTitle=getLocalizedString("US");
                                break;
                            case "MRI":
                                displayTitle=getLocalizedString("MRI");
                                break;
                            case "XRAY":
                                displayTitle=getLocalizedString("XRAY");
                                break;
                            case "ANGIO":
                                displayTitle=getLocalizedString("ANGIO");
                                break;
                            case "FLUOR":
                                displayTitle=getLocalizedString("FLUOR");
                                break;
                            default:
                                displayTitle=report.getModality();
                                break;
                        }
                        // Builds the title as the modality in bold followed by the exam
                        // description, rendered through Html.fromHtml.
                        String text = "<b>" + displayTitle + "</b>  <span>" + report.getExamDescription() + "</span>";
                        title.setText(Html.fromHtml(text));
                        title.setTextColor(Color.BLACK);

                        TextView HA=(TextView) findViewById(R.id.reportedByHALabel);
                        if (new LanguageSetting(this).getLanguage().equals("zh")) {
                            //chi
                            HA.setText(report.getHospitalChi().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, context).getValue()));

                        }else{
                            //eng
                            HA.setText(report.getHospitalEng().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, context).getValue()));
                        }
                        HA.setTextColor(Color.BLACK);

                        TextView dateLabel=(TextView) findViewById(R.id.reportDate);
                        String originaldateTime = report.getExamDate();
                        // Each date is parsed with the format the report carries for it, then
                        // reformatted with DateTime_Radi_Full_Format. On ParseException the error
                        // is logged and the Date stays null.
                        SimpleDateFormat originalDateFormat = new SimpleDateFormat(report.getExamDateFormat());
                        Date date = null;
                        try {
                            date = originalDateFormat.parse(originaldateTime);
                        } catch (ParseException e) {
                            AppUtils.logError(e.toString());
                        }
                        String formattedDate = BaseActivity.formatDate(context, date, (String) PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, context).getValue());
                        dateLabel.setText(formattedDate);
                        dateLabel.setTextColor(Color.BLACK);

                        // Empty report text hides the note view with INVISIBLE, which keeps its
                        // layout space.
                        if (!report.getReportText().equals("")){
                            noteView.setTextColor(Color.BLACK);
                            noteView.setText(report.getReportText());
                            // The scroll frame is attached only when there is text to scroll.
                            HAScrollFrame.attachToScrollView(scrollView);
                        }else{
                            noteView.setVisibility(View.INVISIBLE);
                        }
                        // The reported-by block is hidden only when all four of reported date,
                        // authorized date, reported by and authorized by are empty.
                        if(report.getReportedDate().equals("")&&report.getAuthorizedDate().equals("")&&report.getReportedBy().equals("")&&report.getAuthorizedBy().equals("")){
                            reportedByLabel.setVisibility(View.INVISIBLE);
                            reportedByName.setVisibility(View.INVISIBLE);
                        }else{
                            reportedByLabel.setTextColor(Color.BLACK);
                            reportedByLabel.setText((String) PreferenceStore.getSetting(2, "ReportedBy", 4, context).getValue());

                            // The reported date is parsed even when it is empty; an empty string
                            // fails to parse, the error is logged and dateR stays null.
                            String originalDateRTime = report.getReportedDate();
                            SimpleDateFormat originalDateRFormat = new SimpleDateFormat(report.getReportedDateFormat());
                            Date dateR = null;
                            try {
                                dateR = originalDateRFormat.parse(originalDateRTime);
                            } catch (ParseException e) {
                                AppUtils.logError(e.toString());
                            }
                            String formattedDateR = BaseActivity.formatDate(context, dateR, (String) PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, context).getValue());


                            String originalDateATime = report.getAuthorizedDate();
                            String formattedDateA="";
                            // The authorized date is parsed only when present; otherwise
                            // formattedDateA stays empty.
                            if (!originalDateATime.equals("")&&!originalDateATime.isEmpty()) {
                                SimpleDateFormat originalDateAFormat = new SimpleDateFormat(report.getAuthorizedDateFormat());
                                Date dateA = null;
                                try {
                                    dateA = originalDateAFormat.parse(originalDateATime);
                                } catch (ParseException e) {
                                    AppUtils.logError(e.toString());
                                }
                                formattedDateA = BaseActivity.formatDate(context, dateA, (String) PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, context).getValue());
                            }

                            // Every %@ placeholder is removed from the ReportedByDetail template,
                            // and the remaining text joins name and date: a template "A%@B"
                            // becomes "AB".
                            String separator=(String) PreferenceStore.getSetting(2, "ReportedByDetail", 4, context).getValue();
                            separator = separator.replaceAll("%@", "");

                            String reportedByDateDtails=report.getReportedBy()+separator+formattedDateR;
                            String authenticatedDateDtails="";
                            // Taken together, the two tests hold whenever authorizedBy is
                            // non-empty; only then is the second line filled, otherwise it stays
                            // empty.
                            if (!report.getAuthorizedBy().equals("")||!report.getAuthorizedBy().isEmpty()){
                                authenticatedDateDtails=report.getAuthorizedBy()+separator+formattedDateA;
                            }

                            reportedByName.setTextColor(Color.BLACK);
                            reportedByName.setText(reportedByDateDtails);
                            reportedByName.setTypeface(null, Typeface.ITALIC);
                            // Both reported-by lines use the same density-based small report text
                            // size.
                            BaseActivity.applyTextSize(reportedByName, densityDpi, BaseActivity.ListItemType.RadiologicalReportListSmailReportText);

                            reportedByDate.setTextColor(Color.BLACK);
                            reportedByDate.setText(authenticatedDateDtails);
                            reportedByDate.setTypeface(null, Typeface.ITALIC);
                            BaseActivity.applyTextSize(reportedByDate, densityDpi, BaseActivity.ListItemType.RadiologicalReportListSmailReportText);
                        }
                        //detail
                        submitRequest("A8002", "00000", "ScreenDetail="+displayTitle+ ":::" +report.getExamDescription()+ ":::" +report.getHospitalEng()+ ":::" +report.getHospitalChi()+ ":::" +formattedDate+ ":::" +report.getReportText()+ ":::" +report.getReportedBy()+ ":::" +report.getAuthorizedBy());
                        String test1="ScreenDetail=超聲造影:::Abdomen, Urinary system:::Eastfield Medical Centre:::Eastfield Medical Centre:::2001年01月12日 , 上午10時48分:::USG of abdomen and urinary system CLINICAL HISTORY : RUQ pain. Deranged liver function FINDINGS : No focal lesion is seen in the liver. The biliary tree is not dilated. Gallstones and sludge are present. The GB wall is not thickened. Murphy's sign is negative. The pancreas, spleen and kidneys are unremarkable. OPINIONS : Gallstone and sludge :::Dr. ROE Alex:::";
                        submitRequest("A8002", "00000", test1);
                        String test2="ScreenDetail=乳腺造影:::Mammogram, U/S Breast (Each side):::Riverside Medical Centre:::Riverside Medical Centre:::2004年04月08日 , 下午2時32分:::CLINICAL INFORMATION: Para O+O. Lumpy breast and breast pain. P/E showed lumpy breast in left lower quadrant. BILATERAL MAMMOGRAMS WITH COMPLEMENTARY ULTRASOUND -------------------------------------------------- Dense glandular left and right breasts are seen with a diffuse nodularity. Several benign-looking microcalcifications are found scattered in the left and right breasts. Focal asymmetric breast tissue identified in the left axilla in the MLO and axillary projection is compatible with accessory breast tissue. No abnormal cluster of microcalcifications, mass lesion or architectural distortion is noted. There is no abnormal skin thickening or nipple retraction. No abnormal looking lymph node is noted in the left and right axillae. Targeted ultrasound to the alleged lump in the left breast at 3 o'clock shows no abnormality. The rest of the left and right breasts are normal under examination by ultrasound. No abnormal enlarged lymph node is identified in the left and right axillae. Conclusion: 1. Left accessory breast tissue. 2. Focally alleged lump in the left breast at 3 o'clock position. No abnormality is detected in this area upon examination by mammogram and ultrasound. If there is any mass lesion detected upon clinical examination, free hand guided biopsy is suggested for further evaluation. /ec:::Dr Poe Blair, Casey:::";
                        submitRequest("A8002", "00000", test2);
                        String test3="ScreenDetail=乳腺造影:::Mammogram, Supple. US:::Hilltop Medical Centre:::Hilltop Medical Centre:::2002年12月10日 , 下午1時58分:::LEFT MAMMOGRAM CLINICAL FINDINGS : Right mastectomy and AD for high grade DCIS in 10/2001. For yearly mammograms. No clinical palpable mass by surgeon. FINDINGS : Left mammogram is glandular in appearance. No abnormal parenchymal deformity or clustered microcalcifications is seen. A 0.8 cm well defined low density mass is noted in left upper outer quadrant. Targeted USG shows a 0.4 x 0.5 x 0.5 cm well defined hypoechoic mass with internal echogenicity in left 2 o'clock 4 cm from nipple, it is classified as probably benign. USG guided FNA / FNAC is suggested. Incidentally, multiple simple cysts range from few millimeters to 0.7 cm are noted in left upper outer quadrant. N.B. Overall sensitivity of mammogram is about 85%. Diagnosis of breast disease should occur in a multidisciplinary setting using the principles of triple assessment (clinical assessment, imaging assessment and needle cytology/histology). Management should also base on the worst classification in triple assessment. N.B. A negative mammogram does not exclude breast cancer. N.B. A negative ultrasound does not exclude breast cancer. /al:::DOE, DANA:::DOE, EVAN";
                        submitRequest("A8002", "00000", test3);
                    }
                }
            }

        }
        // setupToolbar runs in every mode, after the mode's views are set, so its listeners find
        // context already assigned.
        setupToolbar();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pending work is cancelled and its references are dropped before the MuPDF core is
        // released.
        cancelTask(pendingTask);

        cancelTimer(timer);
        pendingTask = null;
        timer = null;
        // Nulling core after onDestroy makes onMoveToChild return early if the reader view calls
        // it later.
        if (core != null) {
            core.onDestroy();
            core = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here: the leave event is logged, the activity finishes, and true is
        // returned so the superclass does not handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {	//check for back button
            submitRequest("A8002", "00001", "");
            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 42042 launches the PDF picker only when the first permission was granted;
        // an empty result array, as after a cancelled request, does nothing.
        if ((requestCode == 42042) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            launchFilePicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
