/*
 * Shows a PDF that is fetched in the background, under a toolbar whose back button closes the
 * screen and whose share button saves the PDF to the public Downloads folder. onCreate reads the
 * pdfUrl and pdfTitle extras, builds the toolbar and starts AdvertisementPdfTask. That task's
 * callback copies the bytes from ByteCache into pdfData and passes them through loadPdfAsync to
 * openPdfDocument, which builds the MuPDFCore and the reader view. The share button depends on
 * pdfData being set by that callback, and onDestroy releases the core.
 */
package hk.org.ha.mshr.Advertisement;

import app.drarevel.BaseActivity;

import app.task.AdvertisementPdfTask;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;

import app.analytics.model.ByteCache;

import app.config.CryptoHelper;
import app.config.PreferenceStore;

import app.core.AppUtils;

import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import app.init.AppInitializer;

import app.callback.ReportCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CancellationException;

public class AdvertisementPdfActivity extends BaseActivity{
    private static final String TAG = "AdvertisementPdfActivity";

    /**
     * Created in openPdfDocument, then released and nulled in onDestroy.
     */
    private MuPDFCore core;
    private MuPDFReaderView readerView;
    private FrameLayout frameLayout;
    private String pdfUrl;
    private String pdfTitle;
    private Toolbar toolbar;
    private Context context;
    /**
     * Set only in the task callback after a "Y" result, so the share button does nothing until
     * then.
     */
    private byte[] pdfData;


    private void openPdfDocument(byte[] pdfData) {
        try {
            // When construction throws any exception other than CancellationException, the method
            // returns before a reader view is created, and the screen stays without a page view.
            core = new MuPDFCore(this, pdfData, "1");
            new StringBuilder().append("Core created successfully. PDF pages:").append(core.countPages());
        }  catch (CancellationException e) {
        } catch (Exception e) {
            return;
        }

        readerView = new MuPDFReaderView(this);
        // The page adapter reads pages from the same core, and the reader starts on page 0.
        readerView.setAdapter(new MuPDFPageAdapter(this, core, 0));
        readerView.setDisplayedViewIndex(0);
        readerView.setLinksEnabled(true);

        // Add the readerView to the relative layout
        RelativeLayout parentLayout = findViewById(R.id.MuCardMainRelLayout);
        parentLayout.addView(readerView);

        // The listener fires after each layout pass until the core reports at least one page. It
        // then attaches the scroll frame once and removes itself, so later layouts do not attach
        // it again.
        readerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (core.countPages() > 0) {
                    HAScrollFrame.attachToPdfView(readerView);
                    readerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * The background step only hands back the array it was given. onPostExecute passes that result
     * on to openPdfDocument, so the reader is built in the task's completion step.
     */
    private void loadPdfAsync(final byte[] bytes){
        final AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                return loadBytes(params);
            }
            protected byte[] loadBytes(Void... params) {
                try {
                    return bytes;
                } catch (CancellationException e) {

                } catch (Exception e) {

                }
                return null;
            }
            protected void onBytesLoaded(byte[] bMyByteArray) {
                openPdfDocument(bMyByteArray);
            }
            @Override
            protected void onPostExecute(byte[] bMyByteArray) {
                onBytesLoaded(bMyByteArray);
            }

        };

        task.execute();
    }

    /**
     * Must run after setContentView, because it looks up views, and after pdfTitle and context are
     * set, because it uses them for the title text and colours.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the up button and disable the default title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Set the title
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(pdfTitle);

        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.ha_purple_light));
        toolbarTitle.setTextColor(ContextCompat.getColor(context, R.color.ha_green));


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the event before finishing, so the report is sent while the activity is
                // still alive.
                submitRequest("A1002", "00001", "");
                finish();
            }
        });
        Button button = (Button) findViewById(R.id.my_card_share_btn);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest("A1002", "00002", "");
                // The per-second timestamp gives each save a separate name. Two saves in the same
                // second share a name, and the second save then replaces the existing file.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // With the title "Flyer", the file is "Flyer_yyyyMMdd_HHmmss.pdf", with the
                // current time filled in.
                File file = new File(downloadDir, pdfTitle + "_" + timeStamp + ".pdf");

                try {
                    // The title is part of the name, so a title such as "../x" could resolve
                    // outside Downloads; the canonical-path check stops the save in that case.
                    if (!isInsideDirectory(downloadDir, file)) {
                        return;
                    }
                    if (pdfData == null) {
                        return;
                    }
                    // Look for the PDF header and save the data from there on
                    for (int i = 0; i < pdfData.length; i++) {
                        byte[] pdf = Arrays.copyOfRange(pdfData, i, pdfData.length);
                        if( isPdfData(pdf) ){
                            FileOutputStream output = null;
                            try {
                                output = new FileOutputStream(file);
                                output.write(pdf);
                            } catch (IOException e) {
                                AppUtils.logError(e.toString());
                                return;
                            }finally{
                                if(output != null){
                                    // An IOException from close is not caught here; it reaches the
                                    // outer catch.
                                    output.close();
                                }
                            }

                            // Get the current context
                            final String downloadManagerService = Context.DOWNLOAD_SERVICE;
                            final Context context = AdvertisementPdfActivity.this.context;

                            // Get the download manager
                            final DownloadManager dm = (DownloadManager) context.getSystemService(downloadManagerService);

                            // Create Download Entry
                            dm.addCompletedDownload(
                                    file.getName(),
                                    file.getName(),
                                    true,
                                    "application/pdf",
                                    file.getAbsolutePath(),
                                    file.length(),
                                    true);

                            // The toast text is the localized "DownloadComplete" setting, not a
                            // fixed string.
                            Toast.makeText(getApplicationContext(), (String) PreferenceStore.getSetting(2, "DownloadComplete", 4, AdvertisementPdfActivity.this.context).getValue(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } catch (IOException e) {
                    new StringBuilder().append("Could not write file ").append(e.getMessage());
                }

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Only reports the event and does not call super, so this method does not close the
        // screen; onKeyDown's back handling reports and finishes.
        submitRequest("A1002", "00001", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any other setup so the helpers used below are initialized.
        AppInitializer.initialize(getApplication());
        // Must be assigned before setupToolbar, which uses context to resolve colours.
        context = this;
        setContentView(R.layout.activity_advertisement_pdf);

        submitRequest("A1002", "00000", "");
        frameLayout = findViewById(R.id.frameLayout);
        HAScrollFrame haScrollFrame =  findViewById(R.id.haScrollFrame);
        HAScrollFrame.addIconViews(context, haScrollFrame);
        Intent intent = getIntent();
        pdfUrl = intent.getStringExtra("pdfUrl");
        pdfTitle = intent.getStringExtra("pdfTitle");

        setupToolbar();

        AdvertisementPdfTask task = new AdvertisementPdfTask(this, pdfUrl, TAG, new ReportCallback() {
            @Override
            public void onResult(Intent resultIntent) {
                Bundle  extras = resultIntent.getExtras();
                CryptoHelper ch = new CryptoHelper();
                // The "isSuccess" extra is normalized with NFKC and then decrypted. The PDF is
                // loaded only when the result equals "Y"; any other value leaves the screen empty.
                String isSuccess = Normalizer.normalize(extras.getString("isSuccess"), Normalizer.Form.NFKC);
                if(ch.decryptString(isSuccess).equals("Y")){
                    // The field and the reader both take their bytes from ByteCache, which is the
                    // data the share button later writes out.
                    pdfData = ByteCache.getData();
                    pdfData.toString();
                    loadPdfAsync(ByteCache.getData());
                }
            }
        });
        // Runs on the shared thread-pool executor with no arguments, so it does not wait behind
        // other serial tasks.
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key after reporting and finishing, so super never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            submitRequest("A1002", "00001", "");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the native core at most once; nulling it makes a second call skip this block.
        if (core != null) {
            core.onDestroy();
            core = null;
        }
        super.onDestroy();
    }

    /**
     * A separator is added before the prefix test, so "/Download" does not match
     * "/Downloads2/x.pdf", while "/Download/x.pdf" passes.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Needs more than 4 bytes, so a 4-byte array holding just "%PDF" is rejected. Only the first
     * four bytes are compared.
     */
    public boolean isPdfData(byte[] data){
        if(data == null || data.length <= 4){
            return(false);
        }
        return( data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F' );
    }


}
