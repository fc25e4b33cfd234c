/*
 * Shows the detail page for one clinical alert record, either an adverse drug reaction or an
 * allergy, chosen by an encrypted group type in the launching intent. onCreate decrypts that group
 * type, then decrypts and deserializes the matching record from the intent extras, puts its name
 * in the bold title and passes the record to addAdrViews or addAllergyViews, which append header
 * and value TextViews to the detail container. After layout, a posted check limits long titles to
 * four lines and shows a button that showFullName uses to switch between the short and full title.
 * The toolbar is set up last, and analytics events are logged when the page is shown, when the
 * title is toggled and when the page is left.
 */
package hk.org.ha.mshr.MyClinicalAlerts;

import app.analytics.model.FlaggedRecord;
import app.analytics.model.RecordSummary;

import app.drarevel.TimeoutActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.IntentWrapper;
import app.core.LanguageSetting;
import app.drarevel.BaseActivity;

import analytics.Analytics;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ADROrAllergyRecordActivity extends TimeoutActivity {
    /**
     * Detail scroll view, attached to the scroll frame in onCreate so the frame can react to its
     * scrolling.
     */
    private ScrollView scrollView;
    /**
     * Language code read once in onCreate; the view builders use "en" or "zh" to choose between
     * the English and Chinese updater text of a record.
     */
    private String language;
    /**
     * Screen density, set from the display metrics in onCreate; the two view builders read their
     * own local copy instead of this field.
     */
    private int densityDpi;
    Context context;
    /**
     * Set only when groupType is "Allergy" and the intent carries an "allergyItem" extra.
     */
    FlaggedRecord allergyRecord;
    RecordSummary adrRecord;
    /**
     * Decrypted from the "groupOfList" extra; "ADR" or "Allergy" selects the record, the detail
     * views and the toolbar title, and it also starts the analytics text in showFullName.
     */
    String groupType;
    Button fullNameButton;
    TextView titleView;
    /**
     * Updater text for the last-update line; if the language is neither "en" nor "zh", it keeps
     * its previous value, which is null at first.
     */
    private String sourceText;
    /**
     * Title toggle state: 1 means the title is limited and the button offers to show it, -1 means
     * the full title is shown.
     */
    int fullNameState = 1;
    private Toolbar toolbar;

    /**
     * Builds the ADR detail rows. For each index of the reaction JSON array it adds a boxed
     * header, the reaction text, a severity header and the severity value, read from the severity
     * array at the same index. It then adds the additional-info and last-update blocks. For
     * example, reactions ["Rash","Nausea"] with severities ["1","0"] give Rash with the Severe
     * label, then Nausea with the Mild label.
     */
    private void addAdrViews(RecordSummary adr) {
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        LinearLayout parentLayout = findViewById(R.id.detail_container);
        // This one LayoutParams object is shared by every header view added below, so changing it
        // changes all of them; detailParams is shared by the value views in the same way.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.setMargins(0, 10, 0, 10); // top, bottom

        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        detailParams.setMargins(0, 0, 0, 0);
        try {
            // The reaction field holds JSON array text. If either array fails to parse or lacks an
            // index, the exception is logged and the loop stops. Groups that were already added
            // stay, and the blocks after the catch are still built.
            JSONArray jsonArray = new JSONArray(adr.getReaction());
            int size = jsonArray.length();

            JSONArray severityArray = new JSONArray(adr.getSeverity());
            int severitySize = severityArray.length();

            for (int i = 0; i < size; i++) {
                String reaction = jsonArray.get(i).toString();
                String severity = severityArray.get(i).toString();

                TextView reactionHeader = new TextView(this);
                reactionHeader.setLayoutParams(titleParams);
                reactionHeader.setText((String) PreferenceStore.getSetting(2, "AdverseDrugReaction", 4, this).getValue());
                reactionHeader.setBackgroundResource(R.drawable.bg_box);
                reactionHeader.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
                reactionHeader.setPadding(40, 15, 40, 0);
                BaseActivity.applyTextSize(reactionHeader, densityDpi, BaseActivity.ListItemType.DetailTextSize);
                parentLayout.addView(reactionHeader);

                TextView reactionText = new TextView(this);
                reactionText.setLayoutParams(detailParams);
                reactionText.setText(reaction);
                reactionText.setPadding(40, 0, 40, 0);
                BaseActivity.applyTextSize(reactionText, densityDpi, BaseActivity.ListItemType.DetailTextSize);
                parentLayout.addView(reactionText);

                TextView severityHeader = new TextView(this);
                severityHeader.setLayoutParams(titleParams);
                severityHeader.setText((String) PreferenceStore.getSetting(2, "Severity", 4, this).getValue());
                severityHeader.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
                severityHeader.setPadding(40, 10, 40, 0);
                BaseActivity.applyTextSize(severityHeader, densityDpi, BaseActivity.ListItemType.DetailTextSize);
                parentLayout.addView(severityHeader);

                TextView severityText = new TextView(this);
                severityText.setLayoutParams(detailParams);
                // Severity codes: "1" maps to the localized Severe label and "0" to Mild. Any
                // other value is shown as it is.
                switch (severity) {
                    case "1":
                        severityText.setText((String) PreferenceStore.getSetting(2, "Severe", 4, this).getValue());
                        break;
                    case "0":
                        severityText.setText((String) PreferenceStore.getSetting(2, "Mild", 4, this).getValue());
                        break;
                    default:
                        severityText.setText(severity);
                        break;
                }
                severityText.setPadding(40, 0, 40, 10);
                BaseActivity.applyTextSize(severityText, densityDpi, BaseActivity.ListItemType.DetailTextSize);
                parentLayout.addView(severityText);

            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }

        // Added once after all reaction groups, with a boxed header like the reaction header.
        TextView additionInfoTitle = new TextView(this);
        additionInfoTitle.setLayoutParams(titleParams);
        additionInfoTitle.setText((String) PreferenceStore.getSetting(2, "AdditionalInformation", 4, this).getValue());
        additionInfoTitle.setBackgroundResource(R.drawable.bg_box);
        additionInfoTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
        additionInfoTitle.setPadding(40, 15, 40, 0);
        BaseActivity.applyTextSize(additionInfoTitle, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(additionInfoTitle);

        TextView additionInfotextView = new TextView(this);
        additionInfotextView.setLayoutParams(detailParams);
        additionInfotextView.setText(adr.getAdditionInfo());
        additionInfotextView.setPadding(40, 0, 40, 10);
        BaseActivity.applyTextSize(additionInfotextView, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(additionInfotextView);

        TextView updateTitle = new TextView(this);
        updateTitle.setLayoutParams(titleParams);
        updateTitle.setText((String) PreferenceStore.getSetting(2, "LastUpdate", 4, this).getValue());
        updateTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
        updateTitle.setPadding(40, 0, 40, 0);
        BaseActivity.applyTextSize(updateTitle, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        updateTitle.setTypeface(null, Typeface.ITALIC);
        parentLayout.addView(updateTitle);

        // Picks the updater text for the current language; other language codes skip both cases.
        switch (language) {
            case "en":
                // Replaces the "mSHRHA" token in the updater text with the localized label looked
                // up under the HospitalAuthority key.
                sourceText = adr.getUpdateBy().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this).getValue());
                break;
            case "zh":
                sourceText = adr.getUpdateByChi().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this).getValue());
                break;
        }

        // The record supplies its own date pattern. If parsing fails, the error is logged and
        // fromDate stays null when it is passed to formatDate.
        SimpleDateFormat formatter = new SimpleDateFormat(adr.getUpdateDtmFormat());
        Date fromDate = null;
        try {
            fromDate = formatter.parse(adr.getUpdateDtm());
        } catch (ParseException e) {
            AppUtils.logError(e.toString());
        }
        // The formatted date and the updater text are joined on two lines, with the date first, in
        // a single italic view.
        String lastUpdateStr = BaseActivity.formatDate(this.context, fromDate, (String) PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, this).getValue()
        ) + "\n" + sourceText;

        TextView updateDateTextView = new TextView(this);
        updateDateTextView.setLayoutParams(detailParams);
        updateDateTextView.setText(lastUpdateStr);
        updateDateTextView.setPadding(40, 0, 40, 0);
        BaseActivity.applyTextSize(updateDateTextView, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        updateDateTextView.setTypeface(null, Typeface.ITALIC);
        parentLayout.addView(updateDateTextView);
    }

    /**
     * Builds the allergy detail rows as one block: clinical manifestation, certainty, additional
     * information and last update. Unlike the ADR view there is no JSON, because each field is
     * shown as one value. The last-update block uses the same language choice and date handling as
     * addAdrViews.
     */
    private void addAllergyViews(FlaggedRecord allergy) {
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        LinearLayout parentLayout = findViewById(R.id.detail_container);
        // create layout params for field name views(Title)
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.setMargins(0, 10, 0, 10); // top, bottom

        // create layout params for field value views(Detail)
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        detailParams.setMargins(0, 0, 0, 0);

        TextView manifestationHeader = new TextView(this);
        manifestationHeader.setLayoutParams(titleParams);
        manifestationHeader.setText((String) PreferenceStore.getSetting(2, "ClinicalManifestation", 4, this).getValue());
        manifestationHeader.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
        manifestationHeader.setBackgroundResource(R.drawable.bg_box);
        manifestationHeader.setPadding(40, 15, 40, 0);
        BaseActivity.applyTextSize(manifestationHeader, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(manifestationHeader);

        TextView manifestationText = new TextView(this);
        manifestationText.setLayoutParams(detailParams);
        manifestationText.setText(allergy.getManifestation());
        manifestationText.setPadding(40, 0, 40, 0);
        BaseActivity.applyTextSize(manifestationText, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(manifestationText);

        TextView certaintyTitle = new TextView(this);
        certaintyTitle.setLayoutParams(titleParams);
        certaintyTitle.setText((String) PreferenceStore.getSetting(2, "Certainty", 4, this).getValue());
        certaintyTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
        certaintyTitle.setPadding(40, 10, 40, 0);
        BaseActivity.applyTextSize(certaintyTitle, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(certaintyTitle);

        TextView certaintyText = new TextView(this);
        certaintyText.setLayoutParams(detailParams);
        // Certainty codes: "1" maps to Certain and "0" to Suspected. "2" leaves the value blank
        // while the Certainty header is still shown. Any other value is shown as it is.
        switch (allergy.getCertainty()) {
            case "1":
                certaintyText.setText((String) PreferenceStore.getSetting(2, "Certain", 4, this).getValue());
                break;
            case "0":
                certaintyText.setText((String) PreferenceStore.getSetting(2, "Suspected", 4, this).getValue());
                break;
            case "2":
                certaintyText.setText("");
                break;
            default:
                certaintyText.setText(allergy.getCertainty());
                break;
        }
        certaintyText.setPadding(40, 0, 40, 10);
        BaseActivity.applyTextSize(certaintyText, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(certaintyText);

        TextView additionInfoTitle = new TextView(this);
        additionInfoTitle.setLayoutParams(titleParams);
        additionInfoTitle.setText((String) PreferenceStore.getSetting(2, "AdditionalInformation", 4, this).getValue());
        additionInfoTitle.setBackgroundResource(R.drawable.bg_box);
        additionInfoTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
        additionInfoTitle.setPadding(40, 15, 40, 0);
        BaseActivity.applyTextSize(additionInfoTitle, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(additionInfoTitle);

        TextView additionInfotextView = new TextView(this);
        additionInfotextView.setLayoutParams(detailParams);
        additionInfotextView.setText(allergy.getAdditionInfo());
        additionInfotextView.setPadding(40, 0, 40, 10);
        BaseActivity.applyTextSize(additionInfotextView, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        parentLayout.addView(additionInfotextView);

        TextView updateTitle = new TextView(this);
        updateTitle.setLayoutParams(titleParams);
        updateTitle.setText((String) PreferenceStore.getSetting(2, "LastUpdate", 4, this).getValue());
        updateTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_table_header_text));
        updateTitle.setPadding(40, 0, 40, 0);
        BaseActivity.applyTextSize(updateTitle, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        updateTitle.setTypeface(null, Typeface.ITALIC);
        parentLayout.addView(updateTitle);

        // Same language choice as in addAdrViews; the token in the updater text is replaced by the
        // same localized label.
        switch (language) {
            case "en":
                sourceText = allergy.getUpdateBy().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this).getValue());
                break;
            case "zh":
                sourceText = allergy.getUpdateByChi().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this).getValue());
                break;
        }

        // Parses the update time with the record's own pattern; if parsing fails, the error is
        // logged and formatDate receives null.
        SimpleDateFormat formatter = new SimpleDateFormat(allergy.getUpdateDtmFormat());
        Date fromDate = null;
        try {
            fromDate = formatter.parse(allergy.getUpdateDtm());
        } catch (ParseException e) {
            AppUtils.logError(e.toString());
        }
        String lastUpdateStr = BaseActivity.formatDate(this.context, fromDate, (String) PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, this).getValue()
        ) + "\n" + sourceText;

        TextView updateDateTextView = new TextView(this);
        updateDateTextView.setLayoutParams(detailParams);
        updateDateTextView.setText(lastUpdateStr);
        updateDateTextView.setPadding(40, 0, 40, 0);
        BaseActivity.applyTextSize(updateDateTextView, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        updateDateTextView.setTypeface(null, Typeface.ITALIC);
        parentLayout.addView(updateDateTextView);
    }

    /**
     * Rebuilds an object from Java-serialized bytes with ObjectInputStream. The caller casts the
     * result to the record type it expects, so a different class fails at that cast rather than
     * here.
     */
    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        return ois.readObject();
    }

    /**
     * Makes the custom toolbar the action bar and hides the built-in title. The localized title
     * goes into the toolbar_title view instead, chosen by groupType. A group type other than "ADR"
     * or "Allergy" leaves that text unchanged. Because the switch is on a String, groupType must
     * be non-null when this runs.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        LanguageSetting languageSetting = new LanguageSetting(this);
        String language = languageSetting.getLanguage();
        //Set the Toolbar Title
        switch (groupType) {
            case "ADR":
                toolbarTitle.setText((String) PreferenceStore.getSetting(2, "MyADRRecord", 4, this).getValue());
                break;
            case "Allergy":
                toolbarTitle.setText((String) PreferenceStore.getSetting(2, "MyAllergyRecord", 4, this).getValue());
                break;
        }
        toolbar.setNavigationIcon(R.drawable.bex_ic_action_back);
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_toolbar_background));
        toolbarTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bex_common_title_text));
        //Set toolbar back icon to close this page
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("A7002", "00001", "");
                ADROrAllergyRecordActivity.this.finish();
            }
        });
    }
    /**
     * Logs the leave event but does not call super, so this method does not close the page; the
     * back key is handled first in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        Analytics.logEvent("A7002", "00001", "");
    }

    /**
     * The order matters: the layout must be set before any findViewById call, and the record must
     * be decoded before the title and detail views are filled. The toolbar is set up last, after
     * groupType has been decrypted.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_clinical_alert_detail);
        // Kept so that the view builders can pass this activity to BaseActivity.formatDate.
        context = this;
        CryptoHelper cryptoHelper = new CryptoHelper();
        titleView = findViewById(R.id.detail_title);
        fullNameButton = findViewById(R.id.full_name_button);
        fullNameButton.setText((String) PreferenceStore.getSetting(2, "ShowFullName", 4, this).getValue());
        BaseActivity.applyTextSize(fullNameButton, densityDpi, BaseActivity.ListItemType.DetailTextSize);
        Intent intent = getIntent();
        densityDpi = getResources().getDisplayMetrics().densityDpi;

        scrollView = findViewById(R.id.detail_scroll_view);
        // Adds the frame's icon views and links the frame to the scroll view, so the scroll
        // indicator exists before the title check below may hide it.
        HAScrollFrame.addIconViews(this, (HAScrollFrame) findViewById(R.id.container));
        HAScrollFrame.attachToScrollView(scrollView);

        language = new LanguageSetting(this).getLanguage();

        // Without extras, no record is loaded and only the toolbar is set up.
        if (intent != null && getIntent().getExtras() != null) {

            // The encrypted group string is normalized to NFKC before it is decrypted, so
            // compatibility-equivalent characters decrypt the same way.
            groupType = cryptoHelper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("groupOfList"), Normalizer.Form.NFKC));

            try {
                switch (groupType) {
                    case "ADR":

                        // The record travels as an encrypted string inside the extra that
                        // IntentWrapper.requireExtra returns. It is decrypted to bytes and then
                        // deserialized into a RecordSummary.
                        if (getIntent().hasExtra("adrItem")) {
                            IntentWrapper intentWrapper = new IntentWrapper(getIntent());
                            // Set the wrapped intent
                            intentWrapper.setWrappedIntent(getIntent());
                            Intent adrIntent = intentWrapper.requireExtra("adrItem");
                            String decryptAdrStr = adrIntent.getExtras().getString("adrItem");
                            byte[] deserializeEncryptAdr = cryptoHelper.decryptBytes(decryptAdrStr);
                            adrRecord = (RecordSummary) deserialize(deserializeEncryptAdr);
                        }
                        titleView.setText(adrRecord.getDrug());
                        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        titleView.setPadding(40, 0, 40, 0);
                        BaseActivity.applyTextSize(titleView, densityDpi, BaseActivity.ListItemType.DetailTextSize);
                        addAdrViews(adrRecord);

                        break;
                    case "Allergy":

                        // The allergy record is decoded the same way, from its own extra, and cast
                        // to FlaggedRecord.
                        if (getIntent().hasExtra("allergyItem")) {
                            IntentWrapper intentWrapper = new IntentWrapper(getIntent());
                            // Set the wrapped intent
                            intentWrapper.setWrappedIntent(getIntent());
                            Intent allergyIntent = intentWrapper.requireExtra("allergyItem");
                            String decryptAllergyStr = allergyIntent.getExtras().getString("allergyItem");
                            byte[] deserializeEncryptAllergy = cryptoHelper.decryptBytes(decryptAllergyStr);
                            allergyRecord = (FlaggedRecord) deserialize(deserializeEncryptAllergy);
                        }
                        titleView.setText(allergyRecord.getAllergen());
                        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        titleView.setPadding(40, 0, 40, 0);
                        BaseActivity.applyTextSize(titleView, densityDpi, BaseActivity.ListItemType.DetailTextSize);
                        addAllergyViews(allergyRecord);

                        break;
                }
            } catch (IOException e) {
                AppUtils.logError(e.toString());
            } catch (ClassNotFoundException e) {
                AppUtils.logError(e.toString());
            }

            // Posted so that it runs after the title has been laid out; getLineCount returns 0
            // before layout, so an immediate check would never find a long title.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    // Get the number of lines in the TextView
                    int lines = titleView.getLineCount();

                    // Check if there are at least 5 lines
                    if (lines >= 5) {
                        findViewById(R.id.icon_scroll_indicator).setVisibility(View.GONE);
                        fullNameButton.setVisibility(View.VISIBLE);
                        titleView.setMaxLines(4);
                    } else {
                        fullNameButton.setVisibility(View.GONE);
                    }
                }
            });

            fullNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFullName(v);
                }
            });
            // Logs the page view. The record's fields are joined with ":::" after "ScreenDetail=",
            // and a group other than "Allergy" is logged from the ADR record.
            if (groupType.equals("Allergy")) {
                Analytics.logEvent("A7002", "00000"
                        , "ScreenDetail=" + allergyRecord.getAllergen() + ":::" + allergyRecord.getManifestation() + ":::" +
                                allergyRecord.getCertainty() + ":::" + allergyRecord.getAdditionInfo() +
                                ":::" + allergyRecord.getUpdateDtm() + ":::" + allergyRecord.getUpdateBy() + ":::" + allergyRecord.getUpdateByChi());
            } else {
                Analytics.logEvent("A7002", "00000"
                        , "ScreenDetail=" + adrRecord.getDrug() + ":::" + adrRecord.getReaction() + ":::" +
                                adrRecord.getSeverity() + ":::" + adrRecord.getAdditionInfo() + ":::" + adrRecord.getUpdateDtm() +
                                ":::" + adrRecord.getUpdateBy() + ":::" + adrRecord.getUpdateByChi());
            }
        }
        // Runs whether or not the intent had extras.
        setupToolbar();
    }

    /**
     * Consumes the back key by logging the leave event and finishing the page; all other keys get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Analytics.logEvent("A7002", "00001", "");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Switches the title between four lines and unlimited lines. From state 1 it logs event
     * "00002", changes the button to the HideFullName label and sets state -1. From state -1 it
     * logs "00003", returns to four lines and the ShowFullName label, and sets state 1. The views
     * are looked up again on each call, so the method still works if the fields were never set.
     */
    public void showFullName(View view) {
        fullNameButton = findViewById(R.id.full_name_button);
        titleView = findViewById(R.id.detail_title);
        if (fullNameState == 1) {
            Analytics.logEvent("A7002", "00002", groupType + "=" + titleView.getText());
            fullNameButton.setText((String) PreferenceStore.getSetting(2, "HideFullName", 4, this).getValue());
            titleView.setMaxLines(Integer.MAX_VALUE);
            fullNameState = -1;
        } else {
            Analytics.logEvent("A7002", "00003", groupType + "=" + titleView.getText());
            fullNameButton.setText((String) PreferenceStore.getSetting(2, "ShowFullName", 4, this).getValue());
            titleView.setMaxLines(4);
            fullNameState = 1;
        }
    }
}
