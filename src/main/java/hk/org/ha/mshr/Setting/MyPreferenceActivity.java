/*
 * Runs the settings screen: an activity that hosts a preference fragment with language, PIN
 * create/change, opt-out and fingerprint-login entries. The activity's onCreate registers itself
 * with the application, installs the fragment and sets the toolbar title from PreferenceStore
 * text. Picking a language changes the Resources locale, retitles the activity through
 * setTitleText, stores "UserPref", updates LocalizationCache, swaps in a fresh fragment and starts
 * UpdateDeviceLangTask. The fingerprint switch stays only when ENABLE_TOUCH_ID is "Y" and an API
 * 23+ device has a sensor with enrolled prints; toggling it opens a password screen and finishes
 * this activity.
 */
package hk.org.ha.mshr.Setting;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.core.LocalizationCache;
import analytics.Analytics;
import app.callback.JsonCallback;
import app.drarevel.TimeoutActivity;
import app.task.RegisterTouchIdTask;
import app.task.UpdateDeviceLangTask;
import ui.biometric.BiometricFlags;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.CorpPwdActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.OptOutActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.SecondPwdRegisterActivity;
import hk.org.ha.utility.MyPreference.CustomListPreference;
import hk.org.ha.utility.MyPreference.CustomOptOutPreference;
import hk.org.ha.utility.MyPreference.CustomSwtichFingerPrint;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts SettingsFragment in R.id.module_content and owns the toolbar title, which the fragment
 * rewrites after a language change; the fields are filled in onCreate before the fragment can call
 * back.
 */
public class MyPreferenceActivity extends TimeoutActivity {
    String language;
    TextView titleView;
    Activity activity;
    Context context;
    MyApplication app;
    LanguageSetting userPrefs;

    private void setFingerprintEnabled(Boolean bool) {

    }

    /**
     * Ignores the caller's arguments and always passes the fixed triple "A4002", "00001", "" to
     * the parent, so every default submission from this screen carries the same codes.
     */
    @Override
    public void submitDefaults(String[] args) {
        String[] newArgsObj = new String[]{"A4002", "00001",""};
        super.submitDefaults(newArgsObj);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_preference);
        context = this;
        activity = this;
        app = (MyApplication) (MyPreferenceActivity.this.getApplication());
        app.setPreferenceActivity(this);
        userPrefs = new LanguageSetting(this);
        language = userPrefs.getLanguage();

        // applyLanguage later replaces the fragment in this same container, so the id here and
        // there must match.
        getFragmentManager().beginTransaction().replace(R.id.module_content, new MyPreferenceActivity.SettingsFragment()).commit();


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        //add Title
        titleView = (TextView) toolbar.findViewById(R.id.title);

        // titleView is assigned just above and must exist before setTitleText can be called from
        // the fragment.
        titleView.setText((String) PreferenceStore.getSetting(2, "MSHRAboutItem_MyPreference_Name", 4, this).getValue());

        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.mshrHeaderColor));
        titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.mshrHeaderTextColor));
        // Turns off the shared BiometricFlags switch each time this screen is created.
        BiometricFlags.setEnabled(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground submits "A4002"/"00000", unlike the "00001" sent by
        // submitDefaults.
        super.submitRequest("A4002", "00000","");
    }

    /**
     * A successful result writes EnableFingerPrint false and an empty EncryptSecondPwd, the same
     * pair of writes the fragment makes after a successful RegisterTouchIdTask reply; a failed
     * result only calls the private setter.
     */
    public void onFingerprintAuthenticated(boolean success, FingerprintManager.CryptoObject cryptoObject) {
        if (success) {
            PreferenceStore.writeSetting(1, new PreferenceEntry(false,"EnableFingerPrint",false), 2, getApplicationContext());
            PreferenceStore.writeSetting(1, new PreferenceEntry(false,"EncryptSecondPwd",""), 1, context);
        } else {
            setFingerprintEnabled(false);
        }
    }

    /**
     * Called from SettingsFragment.applyLanguage with the title text for the newly chosen
     * language.
     */
    public void setTitleText(String val) {
        titleView.setText(val);
    }

    /**
     * Builds the preference screen from R.xml.preferences, then wires listeners; a language change
     * replaces it with a new instance, so all fields are re-read from storage on each rebuild.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        Resources resources;
        Context context;
        LanguageSetting userPrefs;
        Boolean usePin;
        String languageCode;
        CustomListPreference languageList;
        CustomSwtichFingerPrint fingerPrintPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            resources = getResources();

            userPrefs = new LanguageSetting(getActivity());
            languageCode = userPrefs.getUserPrefLanguage();
            context = getActivity();
            usePin = (Boolean) PreferenceStore.getSetting(4,"UsePin",2,context).getValue();
            new StringBuilder().append(usePin).append("usePin");

            // The keys must match those in R.xml.preferences, and each cast throws
            // ClassCastException if the XML declares a different preference type.
            CustomOptOutPreference Optout = (CustomOptOutPreference) findPreference("Opt-out");
            CustomOptOutPreference pinChangePreference = (CustomOptOutPreference) findPreference("ChangePin");
            languageList = (CustomListPreference) findPreference("LanguageList");
            languageList.setTitle((CharSequence) PreferenceStore.getSetting(2,"Language",4,getActivity()).getValue());
            // With no PIN the entry is titled with the "CreatePin" text, otherwise with the
            // "ChangePin" text.
            pinChangePreference.setTitle(!usePin ? (String) PreferenceStore.getSetting(2, "CreatePin",4,getActivity()).getValue() : (String) PreferenceStore.getSetting(2, "ChangePin",4,getActivity()).getValue());
            pinChangePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logs "00008" when a PIN already exists and "00007" when one is being
                    // created, using the usePin value captured at onCreate.
                    Analytics.logEvent("A4002", usePin ? "00008" : "00007", "");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle((String) PreferenceStore.getSetting(2,"Warning",4,context).getValue());
                    builder.setMessage((String) PreferenceStore.getSetting(2,"CorpPwWarningMsg",4,context).getValue());

                    // If the stored "OK" text is empty the button falls back to R.string.ok_text.
                    builder.setPositiveButton(((String) PreferenceStore.getSetting(2,"OK",4,context).getValue()).isEmpty() ? context.getString(R.string.ok_text) : (String) PreferenceStore.getSetting(2,"OK",4,context).getValue(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Analytics.logEvent("A4002", "00010", "");
                            Intent intent = new Intent(context, CorpPwdActivity.class);
                            // The extra names "SecondPwdActivity" as the caller for
                            // CorpPwdActivity, even though the entry point is this settings
                            // screen.
                            intent.putExtra("fromActivity", "SecondPwdActivity");
                            context.startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton((String) PreferenceStore.getSetting(2,"Cancel",4,context).getValue(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Analytics.logEvent("A4002","00011","");
                            dialog.cancel();
                        }
                    });
                    Dialog dialog = builder.create();

                    // show can throw BadTokenException when the window is no longer valid; it is
                    // caught and logged, and "00009" is logged only when the dialog actually
                    // appeared.
                    try {
                        dialog.show();
                        Analytics.logEvent("A4002","00009","");
                    } catch (WindowManager.BadTokenException e) {
                        AppUtils.logError(e.toString());
                    }

                    // Applied after show, which still takes effect on the visible dialog: outside
                    // taps no longer dismiss it, so the user must choose a button or press back.
                    dialog.setCanceledOnTouchOutside(false);
                    return true;
                }
            });
            // The returned value is discarded; the lookup has no effect on the screen.
            PreferenceStore.getSetting(2, "Language", 4, getActivity());
            fingerPrintPref = (CustomSwtichFingerPrint) findPreference("FingerPrint");
            languageList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.logEvent("A4002", "00002", "");
                    return true;
                }
            });
            // newValue is the entry value string, "0" or "1", set by initLanguageList; returning
            // true lets the ListPreference store the choice.
            languageList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.getKey();
                    // Example: choosing the Chinese entry passes "1", giving selectedIdx 1; a
                    // non-numeric value would throw NumberFormatException here.
                    int selectedIdx = Integer.parseInt((String) newValue);
                    onLanguageSelected(selectedIdx, preference);
                    return true;
                }
            });
            Optout.setTitle((String) PreferenceStore.getSetting(2,"Optout",4,getActivity()).getValue());
            Optout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.logEvent("A4002", "00005", "");
                    Intent intent = new Intent(getActivity(), OptOutActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            // Must run after languageList is assigned above, because updateLanguageSummary works
            // on that field rather than doing its own lookup.
            initLanguageList();
        }

        /**
         * Selects the list entry from the stored choice: with nothing stored it defers to the
         * device locale; otherwise a normalized code of exactly "zh" selects index 1 and any other
         * code index 0. Example: stored "zh" gives entries [English label, Chinese label], value
         * "1" and the Chinese label as summary.
         */
        private void initLanguageList() {
            CustomListPreference languageListPreference = (CustomListPreference) findPreference("LanguageList");
            if (userPrefs.isUserPrefEmpty()) {
                // No stored user preference: fall back to the device locale
                languageCode = userPrefs.getLocale();
                updateLanguageSummary();
            } else {
                languageCode = userPrefs.getUserPrefLanguage();
                // NFKC maps compatibility characters to plain ones, so a fullwidth "ｚｈ" becomes
                // "zh" and still matches the equals check below.
                languageCode = Normalizer.normalize(languageCode, Normalizer.Form.NFKC);
                languageCode = languageCode.intern();
                if (languageCode.equals("zh")) {
                    languageListPreference.setDialogTitle((String)PreferenceStore.getSetting(2,"Language",4,getActivity()).getValue());
                    languageListPreference.setEntries(new CharSequence[]{(String) PreferenceStore.getSetting(2,"English",5,getActivity()).getValue(), getString(R.string.languageTxtChinese)});
                    languageListPreference.setEntryValues(new CharSequence[]{"0", "1"});
                    languageListPreference.setValueIndex(1);
                    languageListPreference.setSummary(languageListPreference.getEntry().toString());
                } else {
                    languageListPreference.setDialogTitle((String)PreferenceStore.getSetting(2,"Language",4,getActivity()).getValue());
                    languageListPreference.setEntries(new CharSequence[]{(String) PreferenceStore.getSetting(2,"English",4,getActivity()).getValue(), getString(R.string.languageTxtChinese)});
                    languageListPreference.setEntryValues(new CharSequence[]{"0", "1"});
                    languageListPreference.setValueIndex(0);
                    languageListPreference.setSummary(languageListPreference.getEntry().toString());


                }
            }

        }

        /**
         * Fills the same two entries and picks by the locale code: only exactly "en" selects index
         * 0, and any other code, such as "fr", selects index 1 and shows the Chinese label.
         */
        private void updateLanguageSummary() {
            languageList.setDialogTitle((String)PreferenceStore.getSetting(2,"Language",4,getActivity()).getValue());
            languageList.setEntries(new CharSequence[]{(String) PreferenceStore.getSetting(2,"English",4,getActivity()).getValue(), getString(R.string.languageTxtChinese)});
            languageList.setEntryValues(new CharSequence[]{"0", "1"});
            languageCode = Normalizer.normalize(languageCode, Normalizer.Form.NFKC);
            if (!languageCode.equals("en")) {
                languageList.setValueIndex(1);
                languageList.setSummary(languageList.getEntry().toString());
            } else {
                languageList.setValueIndex(0);
                languageList.setSummary(languageList.getEntry().toString());
            }
        }

        /**
         * Index 0 switches to English and index 1 to Chinese; each branch first calls
         * applyLanguage, which sets the list value, so getEntry then returns the new label. Any
         * other index skips both branches but still starts UpdateDeviceLangTask.
         */
        private void onLanguageSelected(int selectedIdx, Preference preference) {
            if (selectedIdx == 0) {
                applyLanguage(selectedIdx);
                if (preference instanceof CustomListPreference) {
                    ListPreference listPreference = (CustomListPreference) preference;
                    CharSequence entry = listPreference.getEntry();
                    if (!TextUtils.isEmpty(entry)) {
                        preference.setSummary(entry);
                    }
                    // The From label is taken from the other entry, assuming the previous choice
                    // was the opposite language; for example, switching to English logs From as
                    // the Chinese label and To as the English label.
                    Analytics.logEvent("A4002", "00003", "From=" + listPreference.getEntries()[1].toString() + ";To=" + entry);
                    // applyLanguage has already committed the fragment replacement, but commit
                    // only schedules it, so the new fragment's onCreate runs after this write and
                    // LocalizationCache update have been issued.
                    PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", "en"), 2, getActivity());
                    LocalizationCache.setLanguage("en");
                }
            } else if (selectedIdx == 1) {
                applyLanguage(selectedIdx);

                if (preference instanceof CustomListPreference) {
                    ListPreference listPreference = (CustomListPreference) preference;
                    CharSequence entry = listPreference.getEntry();
                    if (!TextUtils.isEmpty(entry)) {
                        preference.setSummary(entry);
                    }
                    Analytics.logEvent("A4002", "00003", "From=" + listPreference.getEntries()[0].toString() + ";To=" + entry);
                    PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", "zh"), 2, getActivity());
                    LocalizationCache.setLanguage("zh");
                }
            }
            // Runs on the thread pool after every selection, whatever the index.
            new UpdateDeviceLangTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        /**
         * Changes the app Resources locale through the deprecated Configuration.locale field and
         * updateConfiguration, refreshes the list labels and the activity title, then replaces
         * this fragment so every entry is rebuilt in the new language. The getActivity cast
         * requires the fragment to be hosted by MyPreferenceActivity.
         */
        @SuppressWarnings({"deprecation", "ConstantConditions"})
        private void applyLanguage(int selectedIdx) {

            new MyPreferenceActivity();
            if (selectedIdx == 0) {
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale("en");
                res.updateConfiguration(conf, dm);

                // Setting index 0 here is what makes onLanguageSelected read the English label as
                // the new entry.
                languageList.setTitle((CharSequence) PreferenceStore.getSetting(2,"Language",5,getActivity()).getValue());
                languageList.setEntries(new CharSequence[]{(String) PreferenceStore.getSetting(2,"English",5,getActivity()).getValue(), getString(R.string.languageTxtChinese)});
                languageList.setEntryValues(new CharSequence[]{"0", "1"});
                languageList.setValueIndex(0);
                languageList.setSummary(languageList.getEntry().toString());
                ((MyPreferenceActivity) getActivity()).setTitleText((String) PreferenceStore.getSetting(2,"MSHRAboutItem_MyPreference_Name",5,getActivity()).getValue());


            } else {

                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                // Same steps as the English branch with index 1 and the "zh" locale; only the
                // title and dialog text lookups differ.
                conf.locale = new Locale("zh");

                res.updateConfiguration(conf, dm);
                languageList.setTitle((CharSequence) PreferenceStore.getSetting(2,"Language",6,getActivity()).getValue());
                languageList.setEntries(new CharSequence[]{(String) PreferenceStore.getSetting(2,"English",5,getActivity()).getValue(), getString(R.string.languageTxtChinese)});
                languageList.setEntryValues(new CharSequence[]{"0", "1"});
                languageList.setValueIndex(1);
                languageList.setSummary(languageList.getEntry().toString());
                ((MyPreferenceActivity) getActivity()).setTitleText((String) PreferenceStore.getSetting(2,"MSHRAboutItem_MyPreference_Name",6,getActivity()).getValue());

            }
            // Reload the settings screen so it picks up the new locale
            getFragmentManager().beginTransaction().replace(R.id.module_content, new MyPreferenceActivity.SettingsFragment()).commit();
        }

        /**
         * Decides on every resume whether the fingerprint switch stays: it is kept and given a
         * change listener only when touch ID is "Y", the API level is at least 23, and the sensor
         * exists with enrolled prints; every other path removes it.
         */
        @Override
        public void onResume() {
            super.onResume();
            // The stored value must be a non-null String, and only an exact "Y" enables the
            // feature.
            if (((String) PreferenceStore.getSetting(2,"ENABLE_TOUCH_ID",3,getActivity()).getValue()).equals("Y")) {
                // FingerprintManager exists from API 23 onward, so older devices go straight to
                // removing the switch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

                    // Check whether the device has a fingerprint sensor with enrolled fingerprints.
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                   fingerPrintPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // bool is the stored fingerprint flag; turning the switch on when
                                // it is already true only logs the event and launches nothing.
                                boolean bool = (Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, getContext()).getValue();
                                if (newValue.toString().equals("true")) {
                                    Analytics.logEvent("A4002", "00006", "From=off;To=on");
                                    if (!bool) {
                                        Intent intent = new Intent(getActivity(), SecondPwdRegisterActivity.class);
                                        intent.putExtra("RegisterFingerprintCaller", "MyPreferenceActivity");
                                        // Request code 200 is used, and the hosting activity is
                                        // finished right after launching, so the registration
                                        // screen replaces this one.
                                        startActivityForResult(intent,200);
                                        ((MyPreferenceActivity) getContext()).finish();
                                    }

                                } else {
                                    Analytics.logEvent("A4002", "00006", "From=on;To=off");
                                    // Turning the switch off always opens SecondPwdActivity,
                                    // regardless of the stored flag.
                                    Intent intent = new Intent(getActivity(), SecondPwdActivity.class);
                                    intent.putExtra("MyPreferenceActivity", "MyPreferenceActivity");
                                    startActivityForResult(intent,200);
                                    ((MyPreferenceActivity) getContext()).finish();
                                }
                                return true;
                            }

                        });
                    } else {
                        // Without usable fingerprint hardware, the switch is removed and
                        // RegisterTouchIdTask runs with "N"; only a reply whose isSuccess is "Y"
                        // clears the stored flag and encrypted second password, and a reply
                        // without that key throws JSONException, which is only logged.
                        getPreferenceScreen().removePreference(fingerPrintPref);
                        new RegisterTouchIdTask(getContext(), "", "MyPreferenceActivity", "N", new JsonCallback() {
                            @Override
                            public void onResult(JSONObject obj) {
                                try {
                                    if (obj.getString("isSuccess").equals("Y")) {
                                        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", false), 2, getActivity());
                                        PreferenceStore.writeSetting(1,new PreferenceEntry(false,"EncryptSecondPwd",""),1,getActivity());
                                    }
                                } catch (JSONException e) {
                                    AppUtils.logError(e.toString());
                                }
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                } else {
                    // On devices below API 23 the switch is removed without contacting the task.
                    getPreferenceScreen().removePreference(fingerPrintPref);
                }
            } else {
                // When the touch ID setting is anything other than "Y", the switch is simply
                // removed.
                getPreferenceScreen().removePreference(fingerPrintPref);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }
    }
}
