/*
 * Displays an HTML remark in a WebView. The "link" extra is a PreferenceStore key, and the value
 * stored under it is loaded as an HTML string. The toolbar shows only a cancel button, which sends
 * A6002/00026 and closes. PDF links go to an external viewer, and pages with SSL errors are not
 * loaded.
 */
package hk.org.ha.mshr.StaffClinic;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.config.PreferenceStore;
import analytics.Analytics;
import hk.org.ha.mshr.R;

public class StaffClinicDetailRemarkActivity extends AppCompatActivity
{
    Toolbar toolbar;
    String link;
    WebView webView;
    Button cancelButton;
    Button hideButton;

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
                Analytics.logEvent("A6002", "00026", "");
                finish();
            }
        });

        // The toolbar's proceed button is removed with GONE, so it takes no space and only cancel
        // is shown.
        this.hideButton = (Button) this.toolbar.findViewById(R.id.proceedButton);
        this.hideButton.setVisibility(View.GONE);
    }

    /**
     * Back first steps through the WebView's own history and closes the activity only when there
     * is none left.
     */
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
        setContentView(R.layout.activity_staff_clinic_detail_remark);

        Intent i = getIntent();
        link = i.getStringExtra("link");

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the load on any certificate error instead of
                // proceeding.
                handler.cancel();
                error.toString();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

        setupToolbar();

        String bodyTxt = null;
        bodyTxt = (String) PreferenceStore.getSetting(2, this.link, 4, this).getValue();
        // The null base URL makes the page load as about:blank.
        webView.loadDataWithBaseURL(null, bodyTxt, "text/html", "UTF-8", null);
    }
}
