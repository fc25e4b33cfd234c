package hk.org.ha.mshr;

import app.activation.ActivationManager;

import app.task.GenericCallTask;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.model.Location;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.config.StringPassthrough;

import app.core.ActivationLoader;
import app.core.AppDataStore;
import app.core.LanguageSetting;
import app.core.LocalizationCache;

import app.dialogs.DialogHandler;
import app.dialogs.StringResources;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class initView extends AppCompatActivity {

    ActivationLoader bootstrapper;
    String intentExtraKey;
    Intent intent;
    LanguageSetting languageSetting;

    private void startConfigTask(String reqmachine, Boolean checkVersion) {
        GenericCallTask task = new GenericCallTask(this, reqmachine, checkVersion);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True when the stored dataVersion string is not empty.
     */
    private boolean hasDataVersion() {
        String dataVer = (String) PreferenceStore.getSetting(2, "dataVersion", 2, this).getValue();
        return !dataVer.equals("")&& !dataVer.isEmpty() && dataVer.length() >= 0;
    }

    /**
     * The stored ID is normalized with NFKC first, so it counts as present only if something
     * remains after normalization.
     */
    private boolean hasDeviceId() {
        String id = (String) PreferenceStore.getSetting(2, "deviceID", 1, this).getValue();
        return !Normalizer.normalize(id, Normalizer.Form.NFKC).equals("");
    }

    /**
     * Acts only when no UserPref is stored. It takes the device language, keeps "zh" or "en" and
     * maps anything else to "en" (for example "fr" becomes "en"), then updates the localization
     * cache and saves the choice.
     */
    private void initUserPref() {
        String userPref = (String) PreferenceStore.getSetting(2, "UserPref", 2, this.getBaseContext()).getValue();
        if (userPref.substring(0, userPref.length()).equals("")) {
            String language = Locale.getDefault().getLanguage();
            if (!(language.equals("zh") || language.equals("en"))) {
                language = "en";
            }
            LocalizationCache.setLanguage(language);
            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", language), 2, this.getBaseContext());
        }
    }

    /**
     * Copies every entry of both resource maps into the preference store. Response codes and error
     * messages are written with different final arguments, 5 and 6, so they are kept apart.
     */
    public void saveDefaultPrefs() {
        HashMap<String, String> responseCodes = StringResources.getResponseCodes();
        HashMap<String, String> errorMessages = StringResources.getErrorMessages();
        for (Map.Entry<String, String> entry : responseCodes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 5, this);
        }
        for (Map.Entry<String, String> entry : errorMessages.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 6, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_init_layout);
        this.intentExtraKey = "InputParms";
        // The first-run branch needs both values missing; if either one is stored, activation is
        // not reloaded or reset.
        if (!hasDeviceId() && !hasDataVersion()) {
            this.bootstrapper = new ActivationLoader(this);
            this.bootstrapper.loadActivation();
            saveDefaultPrefs();
            new ActivationManager(this).resetActivation();
        }
        languageSetting = new LanguageSetting(this);
        // Sets the language before the localized texts below are read from the store.
        initUserPref();
        ((TextView) findViewById(R.id.join)).setText(Html.fromHtml((String) PreferenceStore.getSetting(2, "BackgroundText", 4, this).getValue()));
        TextView textView = (TextView) findViewById(R.id.start_date);
        textView.setText((String) PreferenceStore.getSetting(2, "CopyRight1", 4, this).getValue());
        textView.append("\n" + ((String) PreferenceStore.getSetting(2, "CopyRight2", 4, this).getValue()));
        new StringPassthrough();
        this.intent = getIntent();
        // The machine code comes from the "InputParms" extra. It is normalized before being passed
        // through StringPassthrough, and the same normalized value is the query string for the
        // blocked path.
        String normalizedMachineCode = Normalizer.normalize(this.intent.getStringExtra(this.intentExtraKey), Normalizer.Form.NFKC);
        String passthroughValue = StringPassthrough.passthrough(normalizedMachineCode);
        // Defaults to false when the extra is absent.
        Boolean with2ndPwd = Boolean.valueOf(this.intent.getBooleanExtra("With2ndPwd", false));
        // When blocked, the method shows a warning dialog built from the "BlockJBMessage" setting
        // and returns, so startConfigTask is not reached.
        if (AppDataStore.isBlocked()) {
            GenericCallTask task = new GenericCallTask(this, passthroughValue, with2ndPwd);
            task.applyQueryString(normalizedMachineCode);
            String msg = ((String) PreferenceStore.getSetting(2, "BlockJBMessage", 4, this.getBaseContext()).getValue());
            Location error = new Location("A2001", "00003", msg, "00004", "ErrorCde=E00001;ErrorMsg=" + msg);
            error.setExtra("");

            DialogHandler handler = new DialogHandler(this);
            handler.showErrorDialogWithTitle(error, "Activation", (String) PreferenceStore.getSetting(2, "Warning", 4, this.getBaseContext()).getValue());
            return;
        }
        startConfigTask(passthroughValue, with2ndPwd);
    }
}
