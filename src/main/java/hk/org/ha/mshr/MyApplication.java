/*
 * Serves as the Android Application object and as a static holder of process-wide state and
 * helpers. The platform constructs it, then calls attachBaseContext and then onCreate, so the
 * instance is published first, multidex support is installed next and AppInitializer runs last.
 * Static fields keep the session value, login mode, cookie store and request timeout, read and
 * written through paired static accessors; instance fields keep references to screens registered
 * through setters. Further helpers read limits from PreferenceStore to derive timeout values and
 * labels, toggle the UI locale, and show error dialogs after running the ActivationManager extend,
 * block and reset sequence.
 */
package hk.org.ha.mshr;

import app.analytics.model.DepartmentRepository;

import org.apache.http.impl.client.DefaultHttpClient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import app.core.InstallationId;
import app.core.AppUtils;
import app.core.ResponseKey;

import app.webservice.WebServiceStorage;
import app.webservice.ErrorMessages;

import app.config.PreferenceStore;

import app.activation.ActivationManager;
import app.dialogs.DialogHandler;
import app.dialog.AlertInfo;

import hk.org.ha.mshr.MyAppointment.MyAppointment;
import hk.org.ha.mshr.MyClinicalAlerts.MyClinicalAlertsActivity;
import hk.org.ha.mshr.Setting.HowToUseActivity;
import hk.org.ha.mshr.Setting.MyPreferenceActivity;
import hk.org.ha.mshr.Setting.SettingsActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicActivity;
import hk.org.ha.mshr.activation.ActivationActivity;

import app.init.AppInitializer;

import java.net.CookieManager;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.client.CookieStore;

import app.multidex.MultiDexHelper;

public class MyApplication extends Application {
    /**
     * Public, static and final: the containers themselves are never replaced, but any class can
     * change their contents for the life of the process.
     */
    public static final ArrayList itemList = new ArrayList();
    public static final HashMap keyedMap = new HashMap();

    public static final HashMap valueMap = new HashMap();
    public static final HashMap cacheMap = new HashMap();
    public static final HashMap lookupMap = new HashMap();
    public static final List historyList = new ArrayList();

    public static final List pendingList = new ArrayList();
    public static final DefaultHttpClient helper = new DefaultHttpClient();
    public static final CookieManager cookieManager = new CookieManager();

    public static final WebServiceStorage storage = new WebServiceStorage();
    public static final List resultList = new ArrayList();
    public static final List errorList = new ArrayList();
    public static final DepartmentRepository departmentRepository = new DepartmentRepository();
    /**
     * Set by the constructor; getInstance returns null until the platform has created the
     * application.
     */
    private static MyApplication instance;
    private static CookieStore component;
    /**
     * Holds whatever loadTimeout last computed; 0 until the first call.
     */
    private static double timeoutMillis = 0;
    /**
     * Defaults to "N" until setLoginMode changes it.
     */
    private static String loginMode = "N";
    private static String sessionValue = "";


    public final String reactivateTimeKey = "ReactivateTime";
    public final String checkAliveKey = "CheckAlive";

    public final String currTimeKey = "CurrTime";
    /**
     * Screen references registered through the setters below; a getter returns null if the
     * matching setter was never called, and each reference stays until overwritten.
     */
    MSHRViewActivity mshrViewActivity;
    MyPreferenceActivity preferenceActivity;
    SettingsActivity settingsActivity;
    StaffClinicActivity staffClinicActivity;
    SecondPwdActivity secondPwdActivity;
    SecondPwdRegisterActivity secondPwdRegisterActivity;
    ActivationActivity activationActivity;
    HowToUseActivity howToUseActivity;
    MyClinicalAlertsActivity clinicalAlertsActivity;
    MyAppointment appointmentScreen;

    public MyApplication() {
        instance = this;
    }


    /**
     * Switches to the other language: "zh" sets the resources to English and "en" sets them to
     * Chinese, while any other value leaves the configuration unchanged. Normalizing to NFKC first
     * makes compatibility forms such as fullwidth letters compare equal.
     */
    public static void toggleLocale(String locale, Context context) {

        locale = Normalizer.normalize(locale, Normalizer.Form.NFKC);

        if (locale.equals("zh")) {

            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = new Locale("en");
            // The change is applied to this context's Resources, so text loaded from them
            // afterwards uses the new locale.
            resources.updateConfiguration(configuration, displayMetrics);


        }

        if (locale.equals("en")) {

            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = new Locale("zh");
            resources.updateConfiguration(configuration, displayMetrics);

        }
    }

    public static void setSessionValue(String value) {

        sessionValue = value;

    }


    public static String getOsVersion() {
        // No space is inserted between "Android" and the release string.
        return "Android" + android.os.Build.VERSION.RELEASE;

    }

    /**
     * Returns the stored preference, or an empty string when it has none.
     */
    public static String getUserPref(Context context) {
        String userPref = (String) PreferenceStore.getSetting(2, "UserPref", 2, context).getValue();
        if (userPref.length() > 0) {

            return userPref;

        } else {
            return "";
        }
    }

    public static void setLoginMode(String loginModeValue) {

        loginMode = loginModeValue;

    }

    /**
     * An empty AUTO_LOGOUT_TIME falls back to a string resource, and either value goes through
     * Long.parseLong, so it must be numeric. Example: with a limit of 3600, an interval of 3600 or
     * more returns "1 Hour", and 3599 returns null.
     */
    public static String checkLogoutTime(long timeoutinterval, Context context) {

        String autoLogOutTimeString = (String) PreferenceStore.getSetting(2, "AUTO_LOGOUT_TIME", 3, context).getValue();
        long autoLogOutTime = autoLogOutTimeString.equals("") ? Long.parseLong(context.getString(2131755008)) : Long.parseLong((String) PreferenceStore.getSetting(2, "AUTO_LOGOUT_TIME", 3, context).getValue());

        if (timeoutinterval >= autoLogOutTime) {
            return "1 Hour";
        } else {
            return null;
        }

    }


    public static double getTimeoutMillis() {
        return timeoutMillis;
    }

    public static CookieStore getComponent() {
        return component;
    }

    public static void setComponent(CookieStore componentValue) {
        component = componentValue;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static String getSessionValue() {

        return sessionValue;

    }

    public static String getLoginMode() {
        return loginMode;
    }

    public static void setWindowFlags(Window window, int flags) {
        // The flags serve as both value and mask, so only those bits are set and the rest keep
        // their state.
        window.setFlags(flags, flags);
    }

    public static void setLayoutFlags(WindowManager.LayoutParams params, int flags) {
        // Bitwise OR adds the flags without clearing any that are already set, e.g. 0x1 combined
        // with 0x4 gives 0x5.
        params.flags |= flags;
    }

    public static String getAppVersion(Context context) {

        String appVersion = "";

        try {
            // If the package lookup throws NameNotFoundException, the error is logged and an empty
            // string is returned.
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

            AppUtils.logError(e.toString());

        }

        return appVersion;
    }

    /**
     * Unlike checkLogoutTime there is no fallback, so an empty or non-numeric setting makes
     * Long.parseLong throw. With limits 3600 and 600, an interval of 3601 gives "1 Hour", 700
     * gives "10 mins exceeds", 500 gives "10 mins less " and exactly 600 gives null. Exactly 3600
     * is not above the logout limit, so it is compared with 600 and gives "10 mins exceeds".
     */
    public static String getTimeoutLabel(long timeoutinterval, Context context) {

        String autoLogOutTimeString = (String) PreferenceStore.getSetting(2, "AUTO_LOGOUT_TIME", 3, context).getValue();
        long autoLogOutTime = Long.parseLong(autoLogOutTimeString);
        String reactivationTimeString = (String) PreferenceStore.getSetting(2, "ENTER_2PW_TIME_FOR_APPOINTMENT", 3, context).getValue();
        long reactivationTime = Long.parseLong(reactivationTimeString);

        if (timeoutinterval > autoLogOutTime) {
            return "1 Hour";
        } else if (timeoutinterval > reactivationTime) {
            return "10 mins exceeds";
        } else if (timeoutinterval < reactivationTime) {
            return "10 mins less ";
        } else {
            return null;
        }

    }

    /**
     * overridePendingTransition(0, 0) right after startActivity suppresses the transition
     * animation, and finish then removes the caller so Back does not return to it.
     */
    public static void openActivityAndFinish(Activity activity, Class java) {

        Intent intent = new Intent(activity, java);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        activity.finish();

    }

    public void setMshrViewActivity(MSHRViewActivity activity) {
        mshrViewActivity = activity;
    }

    public void setAppointmentScreen(MyAppointment screen) {

        appointmentScreen = screen;

    }


    /**
     * Picks the setting that matches the request, stores it in timeoutMillis and multiplies it by
     * 1000 at the end. Example: a general TIMEOUT_INTERVAL of "30" gives 30000, and an empty one
     * gives 5000.
     */
    public static void loadTimeout(String requestName, Context context) {

        if (requestName != null) {
            // 15 is the default that the catch below also restores, so an unparsable setting for a
            // non-null request name ends as 15000.
            timeoutMillis = 15;
            try {
                if (requestName.equals(ResponseKey.TIMEOUT_INTERVAL_FOR_PDF.name())) {
                    timeoutMillis = Float.parseFloat((String) PreferenceStore.getSetting(2, "TIMEOUT_INTERVAL_FOR_PDF", 3, context).getValue());
                } else if (requestName.equals(ResponseKey.TIMEOUT_INTERVAL_FOR_ZIP.name())) {
                    timeoutMillis = Float.parseFloat((String) PreferenceStore.getSetting(2, "TIMEOUT_INTERVAL_FOR_ZIP", 3, context).getValue());

                } else if (requestName.equals("Check_Alive_Appointment")) {
                    timeoutMillis = Float.parseFloat((String) PreferenceStore.getSetting(2, "TIMEOUT_INTERVAL_FOR_CHECKALIVE", 3, context).getValue());

                } else {
                    // Request names other than the three named ones use the general
                    // TIMEOUT_INTERVAL, or 5 when it is empty.
                    if (((String) PreferenceStore.getSetting(2, "TIMEOUT_INTERVAL", 3, context).getValue()).isEmpty()) {
                        timeoutMillis = 5;
                    } else {
                        timeoutMillis = Double.parseDouble((String) PreferenceStore.getSetting(2, "TIMEOUT_INTERVAL", 3, context).getValue());
                    }

                }

            } catch (Exception e) {

                timeoutMillis = 15;

            }

        } else {
            // A null request name uses the same general setting, but outside the try, so a
            // non-numeric value throws to the caller instead of falling back to 15.
            if (((String) PreferenceStore.getSetting(2, "TIMEOUT_INTERVAL", 3, context).getValue()).isEmpty()) {
                timeoutMillis = 5;
            } else {
                timeoutMillis = Double.parseDouble((String) PreferenceStore.getSetting(2, "TIMEOUT_INTERVAL", 3, context).getValue());
            }
        }

        // Every branch leaves an unscaled value, so this final step gives the stored result, e.g.
        // 15 becomes 15000.
        timeoutMillis = timeoutMillis * 1000;
    }

    public void setPreferenceActivity(MyPreferenceActivity activity) {
        preferenceActivity = activity;
    }

    public void setSecondPwdActivity(SecondPwdActivity activity) {
        secondPwdActivity = activity;
    }

    public void setSecondPwdRegisterActivity(SecondPwdRegisterActivity activity) {
        secondPwdRegisterActivity = activity;
    }

    public void setSettingsActivity(SettingsActivity activity) {
        settingsActivity = activity;
    }

    public void setStaffClinicActivity(StaffClinicActivity activity) {
        staffClinicActivity = activity;
    }

    public void launchCorpPwd(Context context) {

        // The context must be an Activity because it is cast in order to start CorpPwdActivity for
        // a result; the result returns to that activity with CorpPwdActivity.requestCode. The
        // extra marks the launch as coming from "Application".
        Intent intent = new Intent(context, CorpPwdActivity.class);
        intent.putExtra("fromActivity", "Application");
        ((Activity) context).startActivityForResult(intent, CorpPwdActivity.requestCode);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDexHelper.install runs only after super.attachBaseContext has set the base context,
        // and before onCreate.
        super.attachBaseContext(base);
        MultiDexHelper.install(this);
    }

    public ActivationActivity getActivationActivity() {
        return activationActivity;
    }

    public void setActivationActivity(ActivationActivity activity) {
        activationActivity = activity;

    }

    public HowToUseActivity getHowToUseActivity() {
        return howToUseActivity;
    }

    public void setClinicalAlertsActivity(MyClinicalAlertsActivity activity) {

        clinicalAlertsActivity = activity;

    }

    public void setHowToUseActivity(HowToUseActivity activity) {

        howToUseActivity = activity;

    }

    public MSHRViewActivity getMshrViewActivity() {
        return mshrViewActivity;
    }

    public MyPreferenceActivity getPreferenceActivity() {
        return preferenceActivity;
    }

    public SettingsActivity getSettingsActivity() {
        return settingsActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // CreatePinActivity also calls AppInitializer.initialize in its own onCreate, so this call
        // is not the only one in a process.
        AppInitializer.initialize(this);
    }

    public enum Language {en, zh}

    // To call the Error Dialog Box
    public void showAlert(Activity activity, AlertInfo alert) {

        // The activation calls run in the same order as in handleErrorResponse, extend then block
        // then reset, before the dialog; here the manager is built on the application rather than
        // on the activity.
        ActivationManager activationManager = new ActivationManager(this);
        activationManager.extendActivation();
        activationManager.setBlocked(true);
        activationManager.resetActivation();
        new DialogHandler(activity).showErrorThenPrompt(alert, activity);

    }

    /**
     * Runs the same extend, block and reset sequence as showAlert, then builds the alert from the
     * server response.
     */
    public void handleErrorResponse(Activity activity, JSONObject response) {

        ActivationManager activationManager = new ActivationManager(activity);
        activationManager.extendActivation();
        activationManager.setBlocked(true);
        activationManager.resetActivation();

        showApiError(activity, response);

    }

    /**
     * Builds an AlertInfo from ReturnCode and the first errorInfo entry under Result.Output, then
     * shows it through showErrorThenPrompt. A missing ReturnCode is logged and leaves code 0 for
     * the local message lookups. A missing object or array, or an empty array, is logged, and the
     * alert is shown with only its return code set here.
     */
    private void showApiError(Activity activity, JSONObject response) {

        int code = 0;
        DialogHandler dialogHandler = new DialogHandler(activity);

        try {
            code = Integer.valueOf(response.getString("ReturnCode"));
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }
        Context context = activity.getBaseContext();
        // Local messages for the code in two languages, used when the server sends none and as the
        // base when it sends only one language.
        String msgEng = ErrorMessages.getMessage(code, context, 5);
        String msgChi = ErrorMessages.getMessage(code, context, 6);
        AlertInfo alertInfo = new AlertInfo();
        alertInfo.setReturnCode(String.valueOf(code));
        JSONObject output = null;

        try {

            output = response.getJSONObject("Result").getJSONObject("Output");

            JSONArray errorInfo = null;
            errorInfo = output.getJSONArray("errorInfo");
            JSONObject jsonObject = errorInfo.getJSONObject(0);
            if (!jsonObject.has("errMsg") && !jsonObject.has("errMsgChi")) {
                // No server message: use the local messages tagged with the last three characters of the installation id
                if (PreferenceStore.getSetting(2, "deviceID", 1, context).getValue().equals("")) {
                    String deviceId = InstallationId.getInstallationId(context);
                    // Needs an installation id of at least three characters; e.g. an id ending in
                    // "x9z" appends " [x9z]" to both messages.
                    String deviceTail = deviceId.substring(deviceId.length() - 3, deviceId.length());
                    msgEng = msgEng + String.format(" [%s]", deviceTail);
                    msgChi = msgChi + String.format(" [%s]", deviceTail);
                    alertInfo.setMessage(msgEng);
                    alertInfo.setMessageChi(msgChi);
                } else {

                    String deviceId = InstallationId.getInstallationId(context);
                    String deviceTail = deviceId.substring(deviceId.length() - 3, deviceId.length());
                    msgEng = msgEng + String.format(" [%s]", deviceTail);
                    msgChi = msgChi + String.format(" [%s]", deviceTail);
                    alertInfo.setMessage(msgEng);
                    alertInfo.setMessageChi(msgChi);
                }
            } else {

                // When the server sends only errMsg, any tag in it is copied onto the local
                // Chinese message, e.g. "Failed [x9z]" gives the local Chinese text plus " [x9z]".
                if (jsonObject.has("errMsg")) {

                    alertInfo.setMessage(jsonObject.getString("errMsg"));
                    String getTail = jsonObject.getString("errMsg");
                    // Matches square brackets around exactly three word characters; only the first
                    // match is used.
                    Pattern p = Pattern.compile("\\[\\w{3}\\]");
                    Matcher m = p.matcher(getTail);

                    if (m.find()) {
                        alertInfo.setMessageChi(ErrorMessages.getMessage(code, context, 6) + String.format(" %s", m.group(0)));
                    }
                }
                // Runs after the errMsg block, so when both texts are present the server's Chinese
                // text replaces any Chinese message set above, and a tag in it resets the English
                // message to the local text plus that tag.
                if (jsonObject.has("errMsgChi")) {
                    alertInfo.setMessageChi(jsonObject.getString("errMsgChi"));
                    String getTail = jsonObject.getString("errMsgChi");
                    Pattern p = Pattern.compile("\\[\\w{3}\\]");
                    Matcher m = p.matcher(getTail);

                    if (m.find()) {
                        alertInfo.setMessage(ErrorMessages.getMessage(code, context, 5) + String.format(" %s", m.group(0)));
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }
        // The dialog is shown even when parsing of the response stopped early.
        dialogHandler.showErrorThenPrompt(alertInfo, activity);
    }

}
