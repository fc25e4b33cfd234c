package hk.org.ha.mshr.MyLaboratoryReports;

import app.drarevel.BaseActivity;

import app.analytics.model.FaqItem;

import app.task.LabReportPdfTask;

import app.callback.JsonCallback;

import app.config.CryptoHelper;

import app.config.PreferenceStore;

import app.config.StringPassthrough;

import app.core.AppUtils;

import app.core.LanguageSetting;

import data.FaqLoader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import hk.org.ha.mshr.R;
import hk.org.ha.mshr.Setting.FAQ_Detail_Activity;
import hk.org.ha.view.HAScrollFrame;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity class is responsible for displaying a laboratory report in PDF format.
 * It provides functionalities for viewing, navigating between the listed PDFs and printing the PDF document.
 * It also contains a bottom navigation bar to switch between "Report" and "Trend" views.
 * The class extends BaseActivity to inherit common functionalities.
 */
public class MyLaboratoryReportPdfActivity extends BaseActivity {
    // The main view for displaying PDF pages
    private MuPDFReaderView readerView;
    // The core PDF rendering engine
    private MuPDFCore pdfCore;
    // Log tag
    private String tag = "LOG";
    // Raw bytes of the PDF file
    private byte[] pdfBytes = null;
    /**
     * Parent of the reader view; callers empty it before each load so the previous document is not
     * left on screen while the next one is fetched.
     */
    private RelativeLayout viewerLayout;
    /**
     * Hidden by the layout listener in setupReaderView when a loaded document reports zero pages.
     */
    private FrameLayout containerLayout;
    /**
     * Holds the page buttons and the previous/next buttons; hidden when there is exactly one PDF
     * or none.
     */
    private RelativeLayout rangeLayout;
    private Button prevButton;
    private Button nextButton;
    private Button pageButton1;
    private Button pageButton2;
    private Button pageButton3;
    private Button pageButton4;
    /**
     * Scratch text for the button labels built in onCreate.
     */
    String pageLabel = "";
    /**
     * Page buttons in display order, so an entry's position is the slot index used with
     * pageIndices; its size (2, 3 or 4) sets which slot is last, and highlightPage and
     * updatePageLabels index into it, so it must be filled before they run.
     */
    private ArrayList pageButtons = new ArrayList();
    private BottomNavigationView bottomNav;
    // PDF indices currently shown on the page buttons
    private int[] pageIndices = {0,1,2,3};
    // Index of the currently selected PDF
    private int currentPage = 0;
    //Total number of PDFs in the list
    private int pageTotal = 0;
    // List of PDF file paths
    private ArrayList pdfPaths = new ArrayList();
    // Set once the sensitive data warning has been opened
    boolean warningShown = false;
    /**
     * Lets listeners and the dialog inside anonymous classes reach the activity, where "this"
     * would be the listener itself.
     */
    private final Context activityContext = this;
    // Key names for passing strings via intent
    private static String titleKey = "TITLE";
    private static String questionKey = "Question";
    private static String answerKey = "Answer";
    // Converts a PDF path into the request used to load it
    private CryptoHelper requestEncoder = new CryptoHelper();
    // Flag indicating whether the page was opened from the Trend tab
    private Boolean fromTrend = false;
    /**
     * Starts as the number of PDFs in onCreate, but the layout listener in setupReaderView and
     * countChildViews both overwrite it with counts for the loaded document, so after a load it no
     * longer holds the list size; pageTotal keeps that.
     */
    private int pageCount = 0;
    // Reference dimensions of a PDF page
    private float baseWidth = 1190;
    private float baseHeight = 1684;
    /**
     * Set in onWrite as core page width / baseWidth, never below 1; for example a 1785-wide page
     * gives 1.5 and any page 1190 wide or narrower gives 1.
     */
    private float pageScale;
    //For analytic call
    private BaseActivity analytics = new BaseActivity();

    /**
     * Called when the activity is created.
     * Initializes the UI components, sets up the bottom navigation, retrieves the PDF paths from the intent,
     * and handles paging logic including button navigation and highlighting.
     *
     * @param savedInstanceState The previously saved instance state for restoring this activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call the base class first so its setup happens before the layout is inflated and the
        // views below are looked up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myreportpdf);
        TextView remarkList = findViewById(R.id.remarkList);
        // The remark text comes from PreferenceStore under the key ClinicalRecordRemark; the
        // numeric arguments are passed exactly as the other lookups in this class pass them.
        String remark = (String) PreferenceStore.getSetting(2, "ClinicalRecordRemark", 4, MyLaboratoryReportPdfActivity.this).getValue();
        remarkList.setText(remark);
        // Setup PDF toolbar
        setupToolbar(0, false);  //option 0 -> Report
        // Tab titles come from settings, and item 0 is the Report tab while item 1 is the Trend
        // tab, matching the orders handled in navListener.
        bottomNav = findViewById(R.id.bottom_navigation_2);
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        bottomNav.getMenu().getItem(0).setTitle((String)PreferenceStore.getSetting(2, "MyLaboratoryListTabReport", 4, MyLaboratoryReportPdfActivity.this).getValue());
        bottomNav.getMenu().getItem(1).setTitle((String)PreferenceStore.getSetting(2, "MyLaboratoryListTabTrend", 4, MyLaboratoryReportPdfActivity.this).getValue());
        // Only the presence of the "fromTrend" extra counts; its value is never read.
        if (getIntent().hasExtra("fromTrend")){
            fromTrend = true;
            // Moves the check mark to the Trend tab so the bottom bar matches the mode the
            // activity was opened in.
            bottomNav.getMenu().getItem(0).setChecked(false);
            bottomNav.getMenu().getItem(1).setChecked(true);
            setupToolbar(1, false);  //option 1 -> Trend
        } else {
            // Setup PDF toolbar
            setupToolbar(0, false);  //option 0 -> Report
        }
        //Analytic call for initiate report pdf page(1203) or trend pdf page(1205)
        if (fromTrend){
            // The first code depends only on fromTrend and the second one on the action; every
            // later analytics call in this class follows the same pattern.
            analytics.submitRequest("A1205", "00000", "");
        } else {
            analytics.submitRequest("A1203", "00000", "");
        }
        // Initialize UI components
        containerLayout = findViewById(R.id.LabReportPdf_page_view);
        HAScrollFrame warning = findViewById(R.id.scrollFrame0);
        // Adds the icon views to the warning frame in the main layout; the share dialog does the
        // same for its own frame.
        HAScrollFrame.addIconViews(this, warning);
        viewerLayout = findViewById(R.id.softkeypage);
        // Retrieve PDF paths from intent
        pdfPaths = getIntent().getStringArrayListExtra("pdfPath");
        if (pdfPaths != null){
            pageCount = pdfPaths.size();
            pageTotal = pdfPaths.size();
        }
        // Loads list position 0, which matches the starting currentPage and the first button shown
        // highlighted.
        loadPdf((String) pdfPaths.get(0));  // Load first PDF
        rangeLayout = findViewById(R.id.rangeLayout);
        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        pageButton1 = findViewById(R.id.pageButton1);
        pageButton2 = findViewById(R.id.pageButton2);
        pageButton3 = findViewById(R.id.pageButton3);
        pageButton4 = findViewById(R.id.pageButton4);
        //Handles UI navigation for a small number of PDFs
        if (pageCount != 0 ){
            // Sets up navigation by list size: one PDF needs no buttons, two use setupPageButtons,
            // and three get three slots here; four or more fall through to the default case and
            // are handled by the block after this switch.
            switch (pageCount){
                case 1:
                    rangeLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    // setupPageButtons appends to pageButtons, so the list is cleared first to
                    // avoid duplicate entries.
                    pageButtons.clear();
                    pageButton3.setVisibility(View.GONE);
                    pageButton4.setVisibility(View.GONE);
                    // With two PDFs both fit on buttons, so previous and next are hidden and
                    // pageIndices never slides.
                    prevButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    setupPageButtons();
                    break;
                case 3:
                    pageButtons.clear();
                    rangeLayout.setVisibility(View.VISIBLE);
                    pageButton4.setVisibility(View.GONE);
                    // currentPage is still 0 here, so the previous button always starts out
                    // invisible.
                    if (currentPage == 0) {
                        prevButton.setVisibility(View.INVISIBLE);
                    }
                    pageButtons.add(pageButton1);
                    pageButtons.add(pageButton2);
                    pageButtons.add(pageButton3);
                    // First slot starts highlighted and the other slots start grey, labelled 1, 2,
                    // 3 since pageIndices begins at {0,1,2,3}.
                    for (int c = 0; c < pageButtons.size(); c++) {
                        if (c==0) {
                            ((Button)pageButtons.get(c)).setBackgroundResource(R.drawable.button_circularbg1);
                            ((Button)pageButtons.get(c)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.panconYellow));
                        } else {
                            ((Button)pageButtons.get(c)).setBackgroundResource(R.drawable.button_circularbg2);
                            ((Button)pageButtons.get(c)).setTextColor(Color.parseColor("#939393"));
                        }

                        pageLabel = Integer.toString(c + 1);
                        ((Button)pageButtons.get(c)).setText(pageLabel);
                        // Final copy of the loop index so each listener captures its own slot
                        // number.
                        final int pageIndex = c;
                        //Sets click listeners for each page button to highlight a page
                        ((Button)pageButtons.get(c)).setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // Maps the clicked slot to a list position through pageIndices;
                                // with three PDFs the window never slides, so slot 2 always
                                // selects list position 2.
                                currentPage = pageIndices[pageIndex];

                                // Highlight UI effect
                                highlightPage(pageIndex);

                                // Decide and enable/disable the "Previous" button
                                if (pageIndex == 0 && currentPage == 0) {
                                    prevButton.setVisibility(View.INVISIBLE);
                                } else if (pageIndex != 0 ) {
                                    prevButton.setVisibility(View.VISIBLE);
                                }

                                // Decide and enable/disable the "Next" button
                                if (pageIndex == 2 && currentPage == pageTotal - 1){
                                    nextButton.setVisibility(View.INVISIBLE);
                                } else if (pageIndex != 2 ){
                                    nextButton.setVisibility(View.VISIBLE);
                                }
                                // Clears the old reader view before the new load; if that load
                                // fails, the area stays empty.
                                viewerLayout.removeAllViews();

                                if (fromTrend){
                                    analytics.submitRequest("A1205", "00002", "PDFLink=" + pdfPaths.get(currentPage) + " ;PDFNo=" + currentPage);
                                } else {
                                    analytics.submitRequest("A1203", "00002", "PDFLink=" + pdfPaths.get(currentPage) + " ;PDFNo=" + currentPage);
                                }
                                // Load the PDF for the currently selected page
                                loadPdf((String)pdfPaths.get(currentPage));
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        } else {
            rangeLayout.setVisibility(View.GONE);
        }

        //Handles UI navigation for four or more PDFs
        if (pageCount >= 4){
            pageButtons.clear();
            rangeLayout.setVisibility(View.VISIBLE);
            // currentPage is still 0, so previous starts invisible and next stays visible because
            // at least one PDF lies past the fourth.
            if (currentPage == 0) {
                prevButton.setVisibility(View.INVISIBLE);
            }
            pageButtons.add(pageButton1);
            pageButtons.add(pageButton2);
            pageButtons.add(pageButton3);
            pageButtons.add(pageButton4);
            for (int c = 0; c < pageButtons.size(); c++) {
                if (c == 0) {
                    ((Button) pageButtons.get(c)).setBackgroundResource(R.drawable.button_circularbg1);
                    ((Button) pageButtons.get(c)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.panconYellow));
                } else {
                    ((Button) pageButtons.get(c)).setBackgroundResource(R.drawable.button_circularbg2);
                    ((Button) pageButtons.get(c)).setTextColor(Color.parseColor("#939393"));
                }

                pageLabel = Integer.toString(c + 1);
                ((Button) pageButtons.get(c)).setText(pageLabel);
                // Final copy of the loop index for the listener below.
                final int pageIndex = c;
                //Sets click listeners for each page button to highlight a page
                ((Button) pageButtons.get(c)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Slot to list position through the sliding window; for example, with
                        // pageIndices {2,3,4,5}, clicking slot 1 selects list position 3.
                        currentPage = pageIndices[pageIndex];
                        highlightPage(pageIndex);
                        // Same visibility rules as the three-slot case, with slot 3 as the last
                        // slot.
                        if (pageIndex == 0 && currentPage == 0) {
                            prevButton.setVisibility(View.INVISIBLE);
                        } else if (pageIndex != 0) {
                            prevButton.setVisibility(View.VISIBLE);
                        }
                        if (pageIndex == 3 && currentPage == pageTotal - 1) {
                            nextButton.setVisibility(View.INVISIBLE);
                        } else if (pageIndex != 3) {
                            nextButton.setVisibility(View.VISIBLE);
                        }
                        // Empty the viewer before fetching so the old document is not shown.
                        viewerLayout.removeAllViews();
                        if (fromTrend){
                            analytics.submitRequest("A1205", "00002", "PDFLink=" + pdfPaths.get(currentPage) + ";PDFNo=" + currentPage);
                        } else {
                            analytics.submitRequest("A1203", "00002", "PDFLink=" + pdfPaths.get(currentPage) + ";PDFNo=" + currentPage);
                        }
                        loadPdf((String)pdfPaths.get(currentPage));
                    }
                });
            }
        }
    }

    /**
     * Highlights the currently selected page button and dehighlights others.
     *
     * @param index The index of the page button to be highlighted
     */
    public void highlightPage(int index) {
        // Resets every slot to the grey style, then restyles only the given slot; index is a slot
        // position in pageButtons, not a list position.
        for (int c = 0; c < pageButtons.size(); c++) {
            ((Button)pageButtons.get(c)).setBackgroundResource(R.drawable.button_circularbg2);
            ((Button)pageButtons.get(c)).setTextColor(Color.parseColor("#939393"));
        }
        ((Button)pageButtons.get(index)).setBackgroundResource(R.drawable.button_circularbg1);
        ((Button)pageButtons.get(index)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.panconYellow));
    }

    /**
     * Updates the text labels of the page buttons based on the provided page indices.
     *
     * @param array The array of page indices to be used for updating the button labels
     */
    public void updatePageLabels(int[] array) {
        // Labels each slot with its list position plus one; for example, {1,2,3,4} shows
        // "2","3","4","5"; the array must have at least pageButtons.size() entries.
        for (int c = 0; c < pageButtons.size(); c++) {
            ((Button)pageButtons.get(c)).setText(Integer.toString((array[c]) + 1));
        }
    }

    /**
     * Returns the index of a given page number within a page indices array.
     *
     * @param array The array of page indices
     * @param num The page number to find the index of
     *
     * @return The index of the given page number, or 0 if not found
     */
    public int indexOfPage(int[] array, int num) {
        // Keeps the last slot whose value matches and returns 0 when none does; because
        // changeRange keeps pageIndices consecutive, a value appears at most once, so for example
        // {2,3,4,5} and 4 give 2.
        int index = 0;
        for (int c = 0; c < array.length; c++) {
            if (array[c] == num) {
                index = c;
            }
        }
        return index;
    }

    /**
     * Sets up the two page buttons used when the list holds exactly two PDFs.
     */
    public void setupPageButtons() {
        // Appends to pageButtons, so the caller must clear the list first.
        pageButtons.add(pageButton1);
        pageButtons.add(pageButton2);
        for (int c = 0; c < pageButtons.size(); c++) {
            ((Button) pageButtons.get(c)).setText(Integer.toString(c + 1));
            if (c == 0) {
                ((Button) pageButtons.get(c)).setBackgroundResource(R.drawable.button_circularbg1);
                ((Button) pageButtons.get(c)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.panconYellow));
            } else {
                ((Button) pageButtons.get(c)).setBackgroundResource(R.drawable.button_circularbg2);
                ((Button) pageButtons.get(c)).setTextColor(Color.parseColor("#939393"));
            }
            // With two PDFs, slot and list position are the same, so the listener uses pageIndex
            // directly instead of looking it up in pageIndices.
            final int pageIndex = c;
            ((Button) pageButtons.get(c)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightPage(pageIndex);
                    // Keeps currentPage in step so the share handler and onActivityResult act on
                    // the PDF that was clicked.
                    currentPage = pageIndex;
                    if (fromTrend) {
                        analytics.submitRequest("A1205", "00002", "PDFLink=" + pdfPaths.get(pageIndex) + " ;PDFNo=" + pageIndex);
                    } else {
                        analytics.submitRequest("A1203", "00002", "PDFLink=" + pdfPaths.get(pageIndex) + " ;PDFNo=" + pageIndex);
                    }
                    loadPdf((String) pdfPaths.get(pageIndex));
                }
            });
        }
    }

    /**
     * Requests the PDF for the given path and displays it once received.
     *
     * @param url The path of the PDF file to load
     */
    public void loadPdf(String url) {
        // The path is run through requestEncoder.decryptString for the task, while the unchanged
        // url is kept in the callback for the stale-reply check.
        LabReportPdfTask task = new LabReportPdfTask(this, requestEncoder.decryptString(url), new JsonCallback() {
            @Override
            public void onResult(JSONObject json) {
                // A reply for a PDF that is no longer selected is ignored.
                if (!url.equals(pdfPaths.get(currentPage))) {
                    return;
                }
                // Share is only offered when bytes arrived; without them the toolbar is reset with
                // share hidden and the viewer, already emptied by the caller, stays empty.
                if (json.has("pdfByteArr")) {
                    try {
                        if (fromTrend) {
                            setupToolbar(1, true);  // Trend view
                        } else {
                            setupToolbar(0, true);  // Report view
                        }
                        // The task must store a raw byte array under this key; the cast accepts no
                        // other type.
                        pdfBytes = (byte[]) (json.get("pdfByteArr"));
                        displayPdfAsync(pdfBytes);  // Begin asynchronous display process
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (fromTrend) {
                        setupToolbar(1, false);  // Trend view
                    } else {
                        setupToolbar(0, false);  // Report view
                    }
                }
            }
        });
        // The thread-pool executor lets several loads run at once instead of queuing them, which
        // is why the stale check above is needed.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Passes the PDF bytes through an asynchronous task and then shows them in the reader view.
     *
     * @param bytes The byte array of the PDF data to display
     */
    private void displayPdfAsync(byte[] bytes) {
        // The background step returns the array it was given, so the task only delays
        // setupReaderView until onPostExecute.
        AsyncTask<Void, Void, byte[]> asynctask = new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... voids) {
                try {
                    return bytes;
                } catch (Exception e) {
                    return null;
                }
            }
            @Override
            protected void onPostExecute(byte[] bytes) {
                setupReaderView(bytes);
            }
        };
        asynctask.execute();
    }

    /**
     * Sets up the MuPDFReaderView (PDF display component) with the provided PDF bytes.
     * It configures various listeners and determines if the view should be scrollable based on page count.
     *
     * @param pdfData The raw byte array of the PDF data
     */
    private void setupReaderView(byte[] pdfData) {
        // Removes any previous reader view before a new one is added.
        viewerLayout.removeAllViews();
        // Init pdfCore with the received pdfData
        if (pdfCore != null) {
            pdfCore.onDestroy();
            pdfCore = null;
        }
        try {
            // Builds the core from the in-memory bytes; the third argument is passed as the
            // literal "1".
            pdfCore = new MuPDFCore(this, pdfData, "1");
        } catch (Exception e) {
            // If the bytes cannot be opened, the error is logged, share is hidden for the current
            // mode and the viewer is left empty.
            AppUtils.logError(e.toString());
            setupToolbar(fromTrend ? 1 : 0, false);
            return;
        }
        // Anonymous subclass whose tap, motion and hit handlers are empty, so those gestures
        // trigger nothing beyond the base view's behaviour; onMoveToChild returns early if the
        // core has been released.
        readerView = new MuPDFReaderView(this) {
            @Override
            protected void onMoveToChild(int i) {
                if (pdfCore == null) return;
                String.format("%d / %d", Integer.valueOf(i + 1), Integer.valueOf(pdfCore.countPages()));
                super.onMoveToChild(i);
            }
            @Override
            protected void onTapMainDocArea() {
            }
            @Override
            protected void onDocMotion(float f, float f2, float f3, float f4) {
            }
            @Override
            protected void onHit(Hit item) {
            }
        };

        // Adapter that supplies page views from the core to the reader view.
        MuPDFPageAdapter adapter = new MuPDFPageAdapter(this, pdfCore, 0);

        readerView.setAdapter(adapter);
        // Every new document opens at its first page.
        readerView.setDisplayedViewIndex(0);  // Start with first page
        readerView.setLinksEnabled(true);
        viewerLayout.addView(readerView);
        // Waits for the first layout pass; once the core reports pages, the scroll frame is
        // attached a single time and the listener removes itself, while with zero pages the
        // container is hidden and the listener stays registered.
        readerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int oldPageCount = pdfCore.countPages();
                // Replaces the list-size value set in onCreate with the document's page count.
                pageCount = pdfCore.countPages();
                if (oldPageCount > 0){
                    HAScrollFrame.attachToPdfView(readerView);
                    readerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    containerLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
    * Counts the child views of the MuPDFReaderView and updates the page count.
    *
    * @return The number of child views of the reader view
    */
    private int countChildViews() {
        // Replaces pageCount with the reader view's current child count, and onLayout uses this
        // value as the number of pages to print.
        pageCount = readerView.getChildCount();
        return pageCount;
    }

    /**
     * Sets up the toolbar for the PDF view, including the title, the back button and the share button.
     *
     * @param index The index representing the content type (0 for Report, 1 for Trend)
     * @param flag A boolean indicating whether the share button should be visible
     */
    private void setupToolbar(int index, boolean flag){
        // Called again after every load, so each call rebinds the support action bar and resets
        // the title and both click listeners, replacing any set before.
        Toolbar toolbar = findViewById(R.id.PdfPage_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = toolbar.findViewById(R.id.mylabListTitle);
        Button shareButton = toolbar.findViewById(R.id.pdf_share_button);
        toolbar.setNavigationIcon(R.drawable.ic_backbutton);
        // Share starts hidden and is shown only when flag is true, that is, only once PDF bytes
        // have arrived.
        shareButton.setVisibility(View.GONE);
        if (flag) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
        // An index other than 0 or 1 leaves the title text unchanged.
        switch (index){
            //Title -> Report or Trend depending on user selection
            case 0:
                title.setText((String) PreferenceStore.getSetting(2, "LaboratoryReport", 4, MyLaboratoryReportPdfActivity.this).getValue());
                break;
            case 1:
                title.setText((String) PreferenceStore.getSetting(2, "TrendReport", 4, MyLaboratoryReportPdfActivity.this).getValue());
                break;
        }
        // Back arrow sends the back analytics event and closes the activity, the same as
        // onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytic call for back
                if (fromTrend){
                    analytics.submitRequest("A1205", "00001", "");
                } else {
                    analytics.submitRequest("A1203", "00001", "");
                }
                MyLaboratoryReportPdfActivity.this.finish();
            }
        });
        title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.panconWhite));
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.panconBlue));
        // Share does not print directly; it opens a warning dialog with proceed, more-details and
        // go-back choices.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromTrend){
                    analytics.submitRequest("A1205", "00005", "PDFLink=" + pdfPaths.get(currentPage) + " ;PDFNo=" + currentPage);
                } else {
                    analytics.submitRequest("A1203", "00005", "PDFLink=" + pdfPaths.get(currentPage) + " ;PDFNo=" + currentPage);
                }
                // Marks that the warning has been opened; nothing in this class reads the flag
                // afterwards.
                warningShown = true;
                Dialog dialog = new Dialog(activityContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.labdetail_dialog_sensitive);
                TextView title = dialog.findViewById(R.id.labinfo_title);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setText((String)PreferenceStore.getSetting(2, "SecurityWarning", 4, activityContext).getValue());
                HAScrollFrame warningFrame = dialog.findViewById(R.id.scrollFrame0);
                TextView detail_warning_text = dialog.findViewById(R.id.labinfo_content);
                detail_warning_text.setText((String)PreferenceStore.getSetting(2, "SensitiveDataWarning", 4, activityContext).getValue());
                ScrollView warning_scrollview = dialog.findViewById(R.id.labinfo_outer_scroll);
                // Screen density, used to turn the dp height setting into pixels.
                float scale = activityContext.getResources().getDisplayMetrics().density;
                String setting_value = (String)PreferenceStore.getSetting(2, "SENSITIVE_DATA_DIALOG_HEIGHT_ANDROID", 3, activityContext).getValue();
                // Converts dp to px and rounds to the nearest pixel; for example, a setting of
                // "300" at density 2.0 gives 300*2+0.5=600.5, which becomes 600; a non-numeric
                // setting makes parseInt throw.
                int paddingInPx = (int) (Integer.parseInt(setting_value) * scale + 0.5f);
                // Same view id as warningFrame, so this sizes the same frame that receives the
                // icon views.
                HAScrollFrame scrollFrame0 = dialog.findViewById(R.id.scrollFrame0);
                scrollFrame0.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, paddingInPx));
                HAScrollFrame.addIconViews(dialog.getContext(), warningFrame);
                HAScrollFrame.attachToScrollView(warning_scrollview);

                Button ok_button = dialog.findViewById(R.id.labinfo_ok_button);
                ok_button.setText((String)PreferenceStore.getSetting(2, "Proceed", 4, activityContext).getValue());
                // Alpha 1 on the 0 to 255 scale leaves the button background almost fully
                // transparent; the other two buttons get the same treatment.
                ok_button.getBackground().setAlpha(1);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fromTrend){
                            analytics.submitRequest("A1205", "00008", "PDFLink=" + pdfPaths.get(currentPage) + " ;PDFNo=" + currentPage);
                        } else {
                            analytics.submitRequest("A1203", "00008", "PDFLink=" + pdfPaths.get(currentPage) + " ;PDFNo=" + currentPage);
                        }
                        // Starts printing before the dialog is dismissed; printing always uses the
                        // view of the PDF currently shown.
                        printDocument();
                        dialog.cancel();
                    }
                });

                Button linkButton = dialog.findViewById(R.id.labinfo_ok_button2);
                linkButton.setText((String)PreferenceStore.getSetting(2, "MoreDetails", 4, activityContext).getValue());
                linkButton.getBackground().setAlpha(1);
                linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activityContext, FAQ_Detail_Activity.class);
                        CryptoHelper encoder = new CryptoHelper();
                        ArrayList<FaqItem> items = (ArrayList<FaqItem>) FaqLoader.loadFaqs(activityContext);
                        // The FAQ number setting is one-based, so "3" selects items.get(2); 0 or a
                        // number larger than the list throws.
                        String trueNo = (String)PreferenceStore.getSetting(2, "SENSITIVE_DATA_DETAILS_FAQ_NO", 3, activityContext).getValue();
                        int trueNoInt = Integer.parseInt(trueNo);

                        FaqItem item = items.get(trueNoInt - 1);
                        String true_title = item.getTitle();
                        String true_quest = item.getQuestion();
                        String true_ans = item.getAnswer();

                        new StringPassthrough();
                        // Each FAQ field goes through StringPassthrough.passthrough before being
                        // put on the intent.
                        String dis_title = StringPassthrough.passthrough(true_title);
                        String dis_quest = StringPassthrough.passthrough(true_quest);
                        String dis_ans   = StringPassthrough.passthrough(true_ans);
                        intent.putExtra(titleKey, dis_title);
                        intent.putExtra(questionKey, dis_quest);
                        intent.putExtra(answerKey, dis_ans);

                        if (fromTrend){
                            analytics.submitRequest("A1205", "00009", "");
                        } else {
                            analytics.submitRequest("A1203", "00009", "");
                        }
                        // Opens the FAQ detail screen and then closes the dialog.
                        startActivity(intent);
                        dialog.cancel();
                    }
                });

                Button goback_button = dialog.findViewById(R.id.labinfo_ok_button3);
                goback_button.setText((String)PreferenceStore.getSetting(2, "GoBack", 4, activityContext).getValue());
                goback_button.getBackground().setAlpha(1);
                goback_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fromTrend){
                            analytics.submitRequest("A1205", "00010", "");
                        } else {
                            analytics.submitRequest("A1203", "00010", "");
                        }
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Closes a FileOutputStream quietly, suppressing any IOExceptions.
     *
     * @param out The FileOutputStream to close
     */
    private static void closeQuietly(FileOutputStream out) {
        // Does nothing when the stream is null and swallows close failures, so onWrite can call it
        // in both the try and the finally; a second close on a FileOutputStream has no effect.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * A listener which responds to the selection of a bottom navigation item
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        // Tapping the tab that matches the current mode just finishes with no result, while
        // tapping the other tab finishes with RESULT_OK and extras naming that tab ("result" as a
        // string and "resultNum" as an int).
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            Intent intent = new Intent();
            // Dispatches on the item's menu order, with 0 for the Report tab and 1 for the Trend
            // tab.
            switch (item.getOrder()){
                //User Report tab or Trend tab
                case 0:
                    if (fromTrend){
                        analytics.submitRequest("A1205", "00006", "");
                        intent.putExtra("result", "0");
                        intent.putExtra("resultNum", 0);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        analytics.submitRequest("A1203", "00006", "");
                        finish();
                    }
                    break;
                case 1:
                    if (fromTrend){
                        analytics.submitRequest("A1205", "00007", "");
                        finish();
                    } else {
                        analytics.submitRequest("A1203", "00007", "");
                        intent.putExtra("result", "1");
                        intent.putExtra("resultNum", 1);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
            // Returning true accepts the selection.
            return true;
        }
    };

    /**
     * Reloads the current PDF when a started activity returns with the matching result.
     *
     * @param requestCode The request code originally supplied to startActivityForResult()
     * @param resultCode The result code returned by the child activity
     * @param data An Intent, which can return result data to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code and result code pair triggers a reload, and it reloads the PDF at
        // the current list position.
        if (requestCode == 200 && resultCode == 210) {
            loadPdf((String)pdfPaths.get(currentPage));
        }
    }

    /**
     * Handle the Previous and Next button to navigate list of pdf
     *
     * @param v The view that was clicked
     */
    public void changeRange(View v) {
        // Previous and next share this handler and are told apart by view id; after either one the
        // PDF at the new currentPage is reloaded.
        int id = v.getId();

        if (id == R.id.prevButton) {
            if (fromTrend) {
                analytics.submitRequest("A1205", "00004", "");
            } else {
                analytics.submitRequest("A1203", "00004", "");
            }
            // Any step back leaves at least one PDF after the current one, so next becomes
            // visible.
            nextButton.setVisibility(View.VISIBLE);
            // At position 0 no state changes, but position 0 is still reloaded below.
            if (currentPage != 0) {
                // When the current PDF sits in the first slot, the window slides back by one and
                // the highlight stays on slot 0; for example, {2,3,4,5} with currentPage 2 becomes
                // {1,2,3,4} with currentPage 1 and labels "2" to "5".
                if (currentPage == pageIndices[0]) {
                    for (int c = 0; c < pageIndices.length; c++) {
                        pageIndices[c]--;
                    }
                    currentPage--;
                    if (currentPage == 0) {
                        prevButton.setVisibility(View.INVISIBLE);
                    }
                    updatePageLabels(pageIndices);
                } else {
                    // Otherwise the window stays put and the highlight moves one slot left.
                    currentPage--;
                    highlightPage(indexOfPage(pageIndices, currentPage));
                    if (currentPage == 0) {
                        prevButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            viewerLayout.removeAllViews();
            loadPdf((String)pdfPaths.get(currentPage));

        } else if (id == R.id.nextButton) {
            if (fromTrend) {
                analytics.submitRequest("A1205", "00003", "");
            } else {
                analytics.submitRequest("A1203", "00003", "");
            }
            // Any step forward leaves a PDF before the current one, so previous becomes visible.
            prevButton.setVisibility(View.VISIBLE);
            // When the current PDF sits in the last slot, the window slides forward and the
            // highlight stays on the last slot; for example, {0,1,2,3} with currentPage 3 becomes
            // {1,2,3,4} with currentPage 4.
            if (currentPage == pageIndices[pageIndices.length - 1]) {
                for (int c = 0; c < pageIndices.length; c++) {
                    pageIndices[c]++;
                }
                currentPage++;
                // The only forward bound is that next is made invisible once the final list
                // position, pageTotal - 1, is reached.
                if (currentPage == pageTotal - 1) {
                    nextButton.setVisibility(View.INVISIBLE);
                }
                updatePageLabels(pageIndices);
            } else {
                // Otherwise the highlight moves one slot right within the same window.
                currentPage++;
                highlightPage(indexOfPage(pageIndices, currentPage));
                if (currentPage == pageTotal - 1) {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }

            viewerLayout.removeAllViews();
            loadPdf((String)pdfPaths.get(currentPage));
        }
    }

    /**
     * Handles the proper navigation for device's back button
     *
     */
    @Override
    public void onBackPressed(){
        // Hardware back behaves like the toolbar back arrow: it sends the back event and finishes
        // without setting a result.
        if (fromTrend){
            analytics.submitRequest("A1205", "00001", "");
        } else {
            analytics.submitRequest("A1203", "00001", "");
        }
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    public void printDocument() {
        // Hands the adapter to the system print service with A4 preselected; the framework then
        // calls onLayout before onWrite.
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        PdfPrintAdapter pdfPrintAdapter = new PdfPrintAdapter(this);

        // Create a print job with name and adapter instance
        String jobName = "print_any_view_job_name";
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        printManager.print(
                jobName,
                pdfPrintAdapter,
                builder.build()
        );
    }

    /**
     * Inner, non-static class, so it reads readerView, pdfCore, pageScale and the base dimensions
     * of the activity directly.
     */
    class PdfPrintAdapter extends PrintDocumentAdapter {
        // Store reference to the outer activity for accessing its data
        final MyLaboratoryReportPdfActivity activity;
        // PrintedPdfDocument instance used to generate the PDF to be printed
        private PrintedPdfDocument document;
        // Stores the user-configured print settings (paper size, margins, etc.)
        private PrintAttributes printAttributes;
        /**
         * Number of pages to print, taken from countChildViews in onLayout; onWrite prints
         * positions 0 to pageCount - 1 that fall within the requested ranges.
         */
        int pageCount;
        /**
         * On-screen reader size, starting at 0; onLayout fills these and onWrite scales screen
         * pixels by them to fit the printable area.
         */
        int pageWidth;
        int pageHeight;

        PdfPrintAdapter(MyLaboratoryReportPdfActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // Reports cancellation of this layout back to the print framework.
            cancellationSignal.setOnCancelListener(new CancelLayoutListener(
                    this, callback));

            // Kept for onWrite, which builds its PrintedPdfDocument from these attributes, so
            // onLayout must run first.
            this.printAttributes = newAttributes;
            // Mils are thousandths of an inch, so mils*dpi/1000 gives pixels; for example, an A4
            // width of 8268 mils at 300 dpi gives 2480 pixels before the margins are taken off.
            float scaleX = Math.max(newAttributes.getResolution().getHorizontalDpi(),
                    newAttributes.getResolution().getVerticalDpi());
            int pageContentWidth =
                    (int) (newAttributes.getMediaSize().getWidthMils() * scaleX / 1000) -
                            (int) (newAttributes.getMinMargins().getLeftMils() * scaleX / 1000) -
                            (int) (newAttributes.getMinMargins().getRightMils() * scaleX / 1000);
            // Whenever the stored width differs from the computed printable width, it is replaced
            // with the reader view's on-screen width, so pageWidth ends up in screen pixels; the
            // height check below works the same way.
            if (pageWidth != pageContentWidth) {
                pageWidth = readerView.getWidth();
            }

            int pageContentHeight =
                    (int) (newAttributes.getMediaSize().getHeightMils() * scaleX / 1000) -
                            (int) (newAttributes.getMinMargins().getTopMils() * scaleX / 1000) -
                            (int) (newAttributes.getMinMargins().getBottomMils() * scaleX / 1000);
            if (pageHeight != pageContentHeight) {
                pageHeight = readerView.getHeight();
                readerView.getDisplayedView().getHeight();
            }
            // Sets the page count from the reader view's children.
            pageCount = activity.countChildViews();
            // The page count must be positive for the framework to proceed; true tells it that the
            // layout has changed.
            if (pageCount > 0) {
                // Return print information to print framework
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder("print_output.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                // Content layout reflow is complete
                callback.onLayoutFinished(info, true);
            } else {
                callback.onLayoutFailed("Page count calculation failed.");
            }

        }

        @Override
        public void onWrite(final PageRange[] pages,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback) {
            // A fresh document on every write, built from the attributes saved in onLayout.
            document = new PrintedPdfDocument(
                    readerView.getContext(), printAttributes);

            float baseScale = 0;

            // Cancellation clears this document reference and reports the write as cancelled.
            cancellationSignal.setOnCancelListener(new CancelWriteListener(
                    this, callback));
            pageScale = Math.max(pdfCore.getPageWidth() / baseWidth, 1);
            baseHeight = pdfCore.getPageHeight() / baseHeight;

            // Fit factor from screen pixels to printable area, using the tighter of the two axes,
            // times pageScale; for example, content 2400x3400 over a 1080x1800 screen gives
            // min(2.22, 1.89) = 1.89.
            baseScale = Math.min(
                    (float) document.getPageContentRect().width() / pageWidth,
                    (float) document.getPageContentRect().height() / pageHeight
            ) * pageScale;

            int PdfPageWidth = document.getPageContentRect().width();
            int PdfPageHeight = document.getPageContentRect().height();

            // Page numbers in the output follow the loop index, so skipped pages leave gaps in the
            // numbering passed to startPage.
            for (int i = 0; i < pageCount; i++) {
                if (isPageInRange(i, pages)) {
                    PdfDocument.Page page = document.startPage(i);

                    // Makes page i the displayed view so that it is the one drawn onto the canvas.
                    readerView.setDisplayedViewIndex(i);
                    View viewToPrint = readerView.getDisplayedView();
                    View page2 = readerView.getView(i);


                    Canvas canvas = page.getCanvas();
                    // Dividing by the reader's current zoom cancels on-screen zoom out of the
                    // print, and 0.97 shrinks the result slightly to leave a margin.
                    canvas.scale(baseScale*0.97f / readerView.getmScale(), baseScale*0.97f / readerView.getmScale());

                    // Shifts by 5% of the page width horizontally and by 50 vertically; this runs
                    // after the scale, so the offsets are in scaled canvas units.
                    canvas.translate((float) (page.getInfo().getPageWidth() - page.getInfo().getPageWidth() * 0.95), 50);

                    viewToPrint.draw(canvas);

                    // Footer
                    drawFooter(canvas, baseScale / readerView.getmScale());
                    document.finishPage(page);
                }
            }
            FileOutputStream fos = null;
            try {
                // Writes the whole document to the descriptor given by the print framework, then
                // reports exactly the requested ranges as written.
                fos = new FileOutputStream(destination.getFileDescriptor());
                document.writeTo(fos);
                closeQuietly(fos);
                callback.onWriteFinished(pages);
            } catch (IOException e) {
                // Handle I/O errors
                callback.onWriteFailed(e.toString());
                AppUtils.logError(e.toString());
            } finally {
                // Runs on success and on failure alike, so the stream and the document are always
                // closed.
                if (fos != null) {
                    closeQuietly(fos);
                }
                if (document != null) {
                    document.close();
                }
            }
        }

        @Override
        public void onFinish() {
        }
        /**
         * Both ends are inclusive, so a range from 0 to Integer.MAX_VALUE, as in
         * PageRange.ALL_PAGES, matches every page.
         */
        private boolean isPageInRange(int pageIndex, PageRange[] pages) {
            for (PageRange range : pages) {
                if (pageIndex >= range.getStart() && pageIndex <= range.getEnd()) {
                    return true;
                }
            }
            return false;
        }
        private void drawFooter(Canvas canvas, float scaleY) {
            // Draw footer
            float PdfPageWidth = canvas.getWidth()  / scaleY;  // original width
            float PdfPageHeight = canvas.getHeight() / scaleY;  // original height
            // define paintbox
            Paint footerPaint = new Paint();
            footerPaint.setColor(Color.BLACK);
            footerPaint.setTextSize(18f);
            footerPaint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
            // Sets the app resources locale and the process-wide default locale before the date is
            // formatted, so the footer date follows the app language; the default locale stays
            // changed after printing.
            String useLang = new LanguageSetting(activity.getApplicationContext()).getLanguage();
            // Apply the app's language to the resources before formatting the date
            Resources res = activity.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            Locale localeInSettingPages;
            if (useLang.equals("zh")){
                localeInSettingPages = new Locale("zh");
                conf.locale = localeInSettingPages;
                res.updateConfiguration(conf, dm);
                Locale.setDefault(Locale.TAIWAN);
            } else {
                localeInSettingPages = new Locale("en");
                conf.locale = localeInSettingPages;
                res.updateConfiguration(conf, dm);
                Locale.setDefault(Locale.US);
            }
            // Formats the current date and time with the pattern stored in settings, then puts it
            // in place of "%@" in the footer template.
            String convertedDate = BaseActivity.formatDate(activityContext, new Date(), (String)PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, activityContext).getValue());
            String printFrom = ((String) PreferenceStore.getSetting(2, "PrintedFrommSHR", 4, activityContext).getValue()).replace("%@", convertedDate);

            // The text starts 520 units from the right edge in Chinese and 580 in English, with
            // its baseline 40 units above the bottom.
            if (useLang.equals("zh")){
                canvas.drawText(printFrom, (PdfPageWidth - 520f), PdfPageHeight - 40f, footerPaint);
            } else {
                canvas.drawText(printFrom, (PdfPageWidth - 580f), PdfPageHeight - 40f, footerPaint);
            }

            // Footer border
            footerPaint.setStrokeWidth(2f); // 邊框厚度

            // The box runs from 50 units in from each side and spans 60 to 30 units above the
            // bottom, so it encloses the footer baseline at 40.
            float left   = 50f;
            float right  = PdfPageWidth - 50f;
            float top    = PdfPageHeight - 60f; // footer 上方
            float bottom = PdfPageHeight - 30f; // footer 下方

            // 上面線
            canvas.drawLine(left, top, right, top, footerPaint);

            // 下面線
            canvas.drawLine(left, bottom, right, bottom, footerPaint);

            // 左邊線
            canvas.drawLine(left, top, left, bottom, footerPaint);

            // 右邊線
            canvas.drawLine(right, top, right, bottom, footerPaint);
        }

    }

    // Listens for the cancel of a layout operation.
    class CancelLayoutListener implements CancellationSignal.OnCancelListener {
        final PdfPrintAdapter adapter;
        final PrintDocumentAdapter.LayoutResultCallback callback;

        CancelLayoutListener(PdfPrintAdapter adapter,
                             PrintDocumentAdapter.LayoutResultCallback callback) {
            this.adapter = adapter;
            this.callback = callback;
        }

        @Override
        public void onCancel() {
            // Tells the print framework that the layout was cancelled.
            callback.onLayoutCancelled();
        }
    }

    // Listens for the cancel of a write operation.
    class CancelWriteListener implements CancellationSignal.OnCancelListener {
        final PdfPrintAdapter adapter;
        final PrintDocumentAdapter.WriteResultCallback callback;

        CancelWriteListener(PdfPrintAdapter adapter,
                            PrintDocumentAdapter.WriteResultCallback callback) {
            this.adapter = adapter;
            this.callback = callback;
        }

        @Override
        public void onCancel() {
            // Drops the adapter's document reference before reporting the cancellation to the
            // framework.
            adapter.document = null;
            callback.onWriteCancelled();
        }
    }
}
