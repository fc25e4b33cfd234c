package hk.org.ha.mshr.Setting;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.config.PreferenceStore;
import app.core.LanguageSetting;
import app.drarevel.TimeoutActivity;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

public class AboutmSHRActivity extends TimeoutActivity {

String language;
TextView versionText, copyRight1Text, copyRight2Text;
MyApplication app;
Context context;

    /**
     * The action bar's own title is hidden, and the visible text goes into the toolbar_title view
     * instead, so the only title shown is the setting read here.
     */
    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText((String) PreferenceStore.getSetting(2, "AboutThisAppViewController_NavBarText", 4, AboutmSHRActivity.this)
                .getValue());

        toolbar.setBackgroundColor(ContextCompat.getColor(context,
                R.color.collapsingtoolbar_backgroung_color));
        mTitle.setTextColor(ContextCompat.getColor(context, R.color.white));

        // The back icon ends the screen the same way as the back key, submitting the closing code
        // pair before finish.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                AboutmSHRActivity.super.submitRequest("A4003", "00001", "");
                finish();

            }
        });
    }

    /**
     * Parses the description as HTML and sets LinkMovementMethod, so anchors in it respond to taps
     * instead of only being styled.
     */
    private void showHtmlContent(String appDescription) {
        TextView appDescriptionView;

        appDescriptionView = findViewById(R.id.app_description);
        appDescriptionView.setText(Html.fromHtml(appDescription));
        appDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void submitDefaults(String[] args) {
        // The args passed in are ignored, and the fixed closing triple for this screen is always
        // sent.
        super.submitDefaults(new String[] {"A4003",  "00001", ""});
    }

    @Override
    public void onBackPressed() {

        super.submitRequest("A4003",  "00001", "");
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mshr_app);

        super.submitRequest("A4003",  "00000", "");
        LanguageSetting lschk = new LanguageSetting(this);
        language = lschk.getLanguage();
        // setupToolbar reads this field for ContextCompat.getColor, so this assignment has to come
        // before that call.
        context = getApplicationContext();

        app = (MyApplication) getApplication();

        setupToolbar();
        versionText = findViewById(R.id.version);
        copyRight1Text = findViewById(R.id.copyright1);
        copyRight2Text = findViewById(R.id.copyright2);

        final Resources resources = getResources();

        final String appName = resources.getString(R.string.app_name);
        // The label from the "Version" setting and the app version are joined by one space. The
        // version line below then adds the data version in brackets, giving text of the form
        // "<label> <appVersion> (<dataVersion>) " with a trailing space.
        String version = PreferenceStore.getSetting(2, "Version", 4, context)
                .getValue()
                + " " + MyApplication.getAppVersion(this);

        String app_description = (String) PreferenceStore.getSetting(2, "AboutThisApp_Content", 4, context).getValue();

        showHtmlContent(app_description);

        copyRight1Text.setText((String) PreferenceStore.getSetting(2, "CopyRight1", 4, AboutmSHRActivity.this).getValue());
        copyRight2Text.setText((String) PreferenceStore.getSetting(2, "CopyRight2", 4, AboutmSHRActivity.this).getValue());

        String data_version = (String) PreferenceStore.getSetting(2, "dataVersion", 2, AboutmSHRActivity.this).getValue();
        versionText.setText(version + " (" + data_version + ") ");


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the superclass's key handling does not run
        // after finish. Every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.submitRequest("A4003",  "00001", "");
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

}
