/*
 * Shows the contact screen: an HTML message read from PreferenceStore, with ampersands escaped
 * before parsing, email addresses turned into links, and links drawn in the app's link color
 * without an underline. onCreate submits "A4007"/"00000" through the TimeoutActivity base. The
 * toolbar back icon, onBackPressed and the back key in onKeyDown each submit "A4007"/"00001" and
 * then finish, and submitDefaults passes the same closing triple. Link handling keeps a fixed
 * order: parse the HTML, set the movement method, add email links, then swap each URLSpan for an
 * underline-free one.
 */
package hk.org.ha.mshr.Setting;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.LanguageSetting;
import app.drarevel.TimeoutActivity;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

import java.text.Normalizer;

public class ContactUsActivity extends TimeoutActivity {

    String language;
    Toolbar toolbar;
    TextView contactText;
    MyApplication app;

    private void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar_contact_us);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText((String) PreferenceStore.getSetting(2, "MSHRAboutItem_ContactUs_Name", 4, ContactUsActivity.this)
                .getValue());
        toolbar.setBackgroundColor(ContextCompat.getColor(
                getApplicationContext(),
                R.color.collapsingtoolbar_backgroung_color));
        mTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactUsActivity.this.submitRequest("A4007", "00001", "");
                finish();

            }
        });
    }

    /**
     * The current text is cast to Spannable, so this must run after the text has become spannable;
     * here it follows setMovementMethod and Linkify. Each URLSpan is removed and a new span with
     * the same URL is set over the same start and end. The text is then set again so the change is
     * drawn.
     */
    private void stripLinkUnderline(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new UnderlinelessUrlSpan(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }


    /**
     * Keeps URLSpan's click handling and the link color applied by super.updateDrawState, then
     * turns the underline off on the paint.
     */
    private class UnderlinelessUrlSpan extends URLSpan {
        public UnderlinelessUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    @Override
    public void submitDefaults(String[] args) {
        // The args passed in are ignored, and the fixed closing triple for this screen is always
        // sent.
        super.submitDefaults(new String[] {"A4007",  "00001", ""});
    }

    @Override
    public void onBackPressed() {

        super.submitRequest("A4007",  "00001", "");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        app = (MyApplication) getApplication();

        super.submitRequest("A4007", "00000", "");
        LanguageSetting lschk = new LanguageSetting(this);
        language = lschk.getLanguage();

        setupToolbar();

        contactText = (TextView) findViewById(R.id.text_contents_three);

        String mshr_support_msg_html = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_ContactUs_Content", 4, ContactUsActivity.this).getValue();

        // Every "&" becomes "&amp;" before parsing, so "A & B" is shown as "A & B". Existing
        // entities are escaped too: "&lt;" becomes "&amp;lt;" and shows literally as "&lt;".
        if(hasEncodedAmpersand(mshr_support_msg_html)){
            mshr_support_msg_html = escapeAmpersand(mshr_support_msg_html);
        }

        contactText.setText(Html.fromHtml(mshr_support_msg_html));
        // setTextSize with a bare float uses scaled pixels, so 15 follows the user's font-size
        // setting.
        contactText.setTextSize(15);
        contactText.setLinkTextColor(ContextCompat.getColor(getApplicationContext(), R.color.mshr_link_blue));
        contactText.setMovementMethod(LinkMovementMethod.getInstance());
        // Linkify scans the shown text for email addresses and links each one. This runs after
        // setMovementMethod so those links respond to taps, and before stripLinkUnderline so they
        // lose the underline too.
        Linkify.addLinks(contactText, Linkify.EMAIL_ADDRESSES);
        stripLinkUnderline(contactText);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the superclass's handling is skipped. All other
        // keys fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.submitRequest("A4007", "00001", "");
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /*
     * Returns true if the text contains an ampersand
     */
    public boolean hasEncodedAmpersand(String rawString){
        // NFKC folds compatibility characters, so a fullwidth ampersand in the text becomes "&";
        // the needle is normalized the same way.
        String normalized = Normalizer.normalize(rawString, Normalizer.Form.NFKC);
        String amp = Normalizer.normalize("&",
                Normalizer.Form.NFKC);
        // The normalized text is passed through CryptoHelper.encryptString and then decryptString,
        // and the search for "&" runs on what decryptString returns.
        CryptoHelper cs = new CryptoHelper();
        String enc = cs.encryptString(normalized);
        String dec = cs.decryptString(enc);

        if(dec.contains(amp)){
            return true;
        }
        return false;
    }

    /*
     * Replaces every ampersand with &amp;
     */
    public String escapeAmpersand(String rawString){
        String amp = Normalizer.normalize("&",
                Normalizer.Form.NFKC);
        String amp_esp = Normalizer.normalize("&amp;",
                Normalizer.Form.NFKC);
        // String.replace changes every occurrence in one pass, including the "&" of an existing
        // "&amp;", which becomes "&amp;amp;". An empty string comes back empty.
        return rawString.replace(amp, amp_esp);
    }
}
