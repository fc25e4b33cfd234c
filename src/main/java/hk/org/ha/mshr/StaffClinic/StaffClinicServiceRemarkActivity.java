/*
 * Shows a staff clinic service's remark and returns RESULT_OK when the user proceeds. The
 * "staffClinicServiceID" extra selects a Department from HospitalDataStore. The text stored under
 * its name is a link that must be followed before Proceed is enabled, and when that text is empty
 * Proceed is enabled from the start. The department's remark value decides how the content stored
 * under its getPhone() value is shown: as HTML, as a URL, or not at all, in which case the
 * activity finishes at once with RESULT_OK. With no matching department the page stays blank.
 */
package hk.org.ha.mshr.StaffClinic;

import app.analytics.model.Department;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.config.PreferenceStore;
import app.drarevel.BaseActivity;
import analytics.Analytics;
import data.HospitalDataStore;
import hk.org.ha.mshr.R;

public class StaffClinicServiceRemarkActivity extends BaseActivity {

    WebView webView;
    String link;
    Toolbar toolbar;
    Button proceedButton;
    Button cancelButton;
    /**
     * Gate for Proceed. It starts false and becomes true when the page navigates to link, or in
     * onCreate when link is empty; nothing sets it back to false.
     */
    boolean proceedEnabled = false;
    String serviceId;
    Department department;

    /**
     * Reads proceedEnabled once to set the button's starting state, so onCreate must compute it
     * before calling this.
     */
    private void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        this.cancelButton = (Button) this.toolbar.findViewById(R.id.toolbarBackButton);
        this.cancelButton.setText((String) PreferenceStore.getSetting(2, "ServicePopupCancel", 4, this).getValue());
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A6001", "00026", "");
                finish();
            }
        });

        this.proceedButton = (Button) this.toolbar.findViewById(R.id.proceedButton);
        this.proceedButton.setText((String) PreferenceStore.getSetting(2, "ServicePopupProceed", 4, this).getValue());
        this.proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until proceedEnabled is true; after that the caller receives
                // RESULT_OK.
                if(proceedEnabled) {
                    Analytics.logEvent("A6001", "00027", "");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        this.proceedButton.setEnabled(this.proceedEnabled);
        // Red when enabled, gray when not.
        this.proceedButton.setTextColor(this.proceedEnabled ? getResources().getColor(R.color.RedUIColor) : getResources().getColor(R.color.GrayUIColor));
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_remark);

        Intent i = getIntent();
        serviceId = i.getStringExtra("staffClinicServiceID");
        department = HospitalDataStore.getServiceGroup(this.serviceId);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                error.toString();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only an exact string match with link counts, so any difference such as a
                // trailing slash fails. A match logs the link and enables Proceed, and the
                // navigation still goes on below unless it is a PDF.
                if(url.equals(link)) {
                    Analytics.logEvent("A6001", "00028", "link=" + StaffClinicServiceRemarkActivity.this.link);
                    proceedEnabled = true;
                    // The button is null until setupToolbar has run.
                    if(proceedButton != null) {
                        proceedButton.setEnabled(true);
                        proceedButton.setTextColor(proceedEnabled ? getResources().getColor(R.color.RedUIColor) : getResources().getColor(R.color.GrayUIColor));
                    }
                }
                if(url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Same link and PDF handling as the overload above, for API 24 and later.
                if(url.equals(link)) {
                    Analytics.logEvent("A6001", "00028", "link=" + StaffClinicServiceRemarkActivity.this.link);
                    proceedEnabled = true;
                    if(proceedButton != null) {
                        proceedButton.setEnabled(true);
                        proceedButton.setTextColor(proceedEnabled ? getResources().getColor(R.color.RedUIColor) : getResources().getColor(R.color.GrayUIColor));
                    }
                }
                if(url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String bodyTxt = null;
        // When HospitalDataStore returns a department for serviceId, its name is used here as the
        // key for the link text.
        link = department != null ? (String) PreferenceStore.getSetting(2, department.getName().trim(), 4, this).getValue() : "";
        // Set status to complete if no need to view remark
        if(link.isEmpty())
            proceedEnabled = true;

        // Called only after link is known, so the toolbar starts with the proceedEnabled value set
        // for an empty link.
        setupToolbar();

        if(department != null) {
            // A remark of "Text" loads the stored value as HTML and "Web" loads it as a URL; any
            // other value closes at once with RESULT_OK and sends no Proceed event.
            if(department.getRemark().equals("Text")) {
                bodyTxt = (String) PreferenceStore.getSetting(2, department.getPhone(), 4, this).getValue();
                webView.loadDataWithBaseURL(null, bodyTxt, "text/html", "UTF-8", null);
            }
            else if(department.getRemark().equals("Web")) {
                bodyTxt = (String) PreferenceStore.getSetting(2, department.getPhone(), 4, this).getValue();
                webView.loadUrl(bodyTxt);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
