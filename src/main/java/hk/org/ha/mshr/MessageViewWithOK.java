/*
 * Shows an HTML message passed in through intent extras and uses the actionType extra to decide
 * what the user can do next. onCreate normalizes each extra to NFKC, picks the Chinese text when
 * setLanguage is "zh" and the English text otherwise, and sizes the text by screen density. For
 * "html2" and "html4" the OK button is hidden, while "html3" makes OK open MSHRViewActivity in a
 * cleared task. "html4" also rewires every link and arms resumeToMshr in onPause, so returning to
 * the screen jumps to MSHRViewActivity.
 */
package hk.org.ha.mshr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dialogs.DialogHandler;
import app.config.PreferenceStore;
import app.config.StringPassthrough;
import app.analytics.model.Location;

import java.text.Normalizer;

public class MessageViewWithOK extends AppCompatActivity {

    Toolbar toolbar;
    TextView messageText;
    Location errorInfo;
    Intent actionIntent;
    Button okButton;
    String setLanguageKey = "setLanguage";
    String actionTypeKey = "actionType";
    String actionContentKey = "actionContent";
    String actionContentChiKey = "actionContentChi";
    String language = null;
    String actionType = null;
    String actionContent = null;  // holds the message text
    String actionContentChi = null; // holds the message text

    String html2Key = "html2";
    String html3Key = "html3";
    String html4Key = "html4";
    Intent mshrIntent;
    /**
     * Set only in onPause for "html4" and read in onResume; it stays false for the first resume
     * after onCreate.
     */
    Boolean resumeToMshr = false;

    // Replace a URL span with a clickable span that opens the external app
    private void makeLinksClickable(SpannableStringBuilder strBuilder, final URLSpan span) {

        // Range and flags are read before the swap so the new span covers exactly the same
        // characters with the same span behaviour.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);

        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Open the app if one can handle the URL, otherwise show an error
                Uri urlToPage;
                // The link's own URL is not used: every rewired link opens this one fixed URI.
                urlToPage = Uri.parse("hahrapp://");
                actionIntent = new Intent(android.content.Intent.ACTION_VIEW, urlToPage);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // An empty result means no installed app handles the URI, and startActivity would
                // then throw ActivityNotFoundException; the error dialog is shown instead.
                if (getPackageManager().queryIntentActivities(actionIntent, 0).size() > 0) {
                    startActivity(actionIntent);
                    finish();
                } else {
                    errorInfo = new Location("A0001", "00100", "The application you attempted to access is not available.", "00101", "ErrorCde=" + "E90001" + ";ErrorMsg=" + "The application you attempted to access is not available.");
                    DialogHandler dh = new DialogHandler(MessageViewWithOK.this);
                    dh.showErrorDialog(errorInfo, "GenericCall");
                }
            }

        };

        strBuilder.setSpan(clickable, start, end, flags);

        // Removing the URLSpan leaves the ClickableSpan as the only link on that range, so a tap
        // runs the handler above instead of opening the original URL.
        strBuilder.removeSpan(span);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view_with_ok);

        actionIntent = getIntent();

        new StringPassthrough();

        // With no extras at all every field stays null; each extra is also checked on its own, so
        // a missing one leaves only that field null.
        if (this.getIntent().getExtras() != null) {

            if (actionIntent.getStringExtra(setLanguageKey) != null) {

                // NFKC folds compatibility forms, e.g. fullwidth "ｚｈ" becomes "zh", so the later
                // comparisons with "zh", "html2" and the other keys still match.
                language = Normalizer.normalize(actionIntent.getStringExtra(setLanguageKey), Normalizer.Form.NFKC);
                language = StringPassthrough.identity(language);
            }

            if (actionIntent.getStringExtra(actionTypeKey) != null) {

                actionType = Normalizer.normalize(actionIntent.getStringExtra(actionTypeKey), Normalizer.Form.NFKC);
                actionType = StringPassthrough.identity(actionType);
            }

            if (actionIntent.getStringExtra(actionContentKey) != null) {

                actionContent = Normalizer.normalize(actionIntent.getStringExtra(actionContentKey), Normalizer.Form.NFKC);
                actionContent = StringPassthrough.identity(actionContent);
            }

            if (actionIntent.getStringExtra(actionContentChiKey) != null) {

                actionContentChi = Normalizer.normalize(actionIntent.getStringExtra(actionContentChiKey), Normalizer.Form.NFKC);
                actionContentChi = StringPassthrough.identity(actionContentChi);

            }

        }


        toolbar = (Toolbar) findViewById(R.id.messageViewToolbar);
        setSupportActionBar(toolbar);

        messageText = (TextView) findViewById(R.id.messageText);
        // LinkMovementMethod makes clickable spans in the text respond to taps; without it the
        // rewired "html4" links would not react.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int dpi = displayMetrics.densityDpi;

        float textSize;

        // Any density of 480 dpi or more, e.g. 480 or 640, gets 18 dp text; lower ones such as 320
        // get 16 dp.
        if (dpi >= 640 || (dpi >= 480)) {
            textSize = 18;
        } else {
            textSize = 16;
        }

        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        //determine content to be used
        if ("zh".equals(language)) {
            // Any language other than "zh", including none, shows the English content.
            messageText.setText(Html.fromHtml(actionContentChi));
        } else if ("en".equals(language)) {
            messageText.setText(Html.fromHtml(actionContent));
        } else {
            messageText.setText(Html.fromHtml(actionContent));
        }


        okButton = (Button) findViewById(R.id.okButton);
        okButton.setText((String) PreferenceStore.getSetting(2, "OK", 4, this).getValue());

        // html2 only hides OK; its message stays as the HTML rendered above, with links left as
        // produced by Html.fromHtml.
        if (html2Key.equals(actionType)) {

            okButton.setVisibility(View.GONE);

        }

        if (html4Key.equals(actionType)) {

            okButton.setVisibility(View.GONE);

            CharSequence sequence = "";
            //determine content to be used
            if ("zh".equals(language)) {
                sequence = Html.fromHtml(actionContentChi);
            } else if ("en".equals(language)) {
                sequence = Html.fromHtml(actionContent);
            } else {
                sequence = Html.fromHtml(actionContent);
            }

            // Links are found on a mutable copy and rewired one by one, and the copy then replaces
            // the text set earlier.
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(sequence);
            URLSpan[] urls = ssBuilder.getSpans(0, sequence.length(), URLSpan.class);

            for (URLSpan span : urls) {
                makeLinksClickable(ssBuilder, span);
            }

            messageText.setText(ssBuilder);

        } else if (html3Key.equals(actionType)) {

            // html3 is the only type that gives OK an action in this method.
            okButton.setVisibility(View.VISIBLE);

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // NEW_TASK with CLEAR_TASK removes this screen's task history, and finish
                    // closes this screen as well.
                    mshrIntent = new Intent(MessageViewWithOK.this, MSHRViewActivity.class);
                    mshrIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mshrIntent);
                    finish();

                }

            });

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any pause of an "html4" screen, such as a rewired link opening another app, arms the
        // redirect for the next resume.
        if (html4Key.equals(actionType)) {

            resumeToMshr = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeToMshr == true) {
            Intent intent = new Intent(MessageViewWithOK.this, MSHRViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 200 goes with the start, and finish then closes this screen so Back
            // cannot reach it.
            startActivityForResult(intent, 200);
            finish();
        }

    }

}
