/*
 * Sends a user's second password, or a PIN, to the web service for validation and acts on the
 * outcome. onPreExecute shows a progress dialog, doInBackground calls requestValidation, and
 * handleResult stores the response, dismisses the dialog and passes it to the base class's
 * dispatchResult. On success, the btnName passed in selects between returning the JSON to the
 * caller's callback and completing activation by opening the main view. On error, server failures
 * are counted through ActivationManager when a PIN was used, and once the limit is exceeded a
 * lockout alert is shown. The constructor also registers the calling activity with the application
 * object, which handleErrorInfo later uses to show alerts or launch the corporate password screen.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import app.activation.ActivationManager;
import app.callback.JsonCallback;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppDataStore;
import app.core.AppUtils;
import app.core.InstallationId;
import app.core.LanguageSetting;
import app.dialog.AlertInfo;
import analytics.CrashLogger;
import org.apache.http.message.BasicNameValuePair;
import app.dialogs.StringResources;
import app.webservice.ApiClient;
import app.webservice.ErrorMessages;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.SecondPwdRegisterActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateSecondPwdTask extends BaseServiceTask {

    private String pinPositionKey = "PwPosition";
    private final String usePinKey = "usePin";

    AppDataStore securityStore;
    String methodName = "ValidateFull2ndPwd";
    String serviceName = "mSHRService";
    private JsonCallback callback = null;

    SecondPwdRegisterActivity activity24;
    private String activityName;

    private String pin;
    /**
     * Unboxed in requestValidation and handleErrorInfo, so it must not be null.
     */
    private Boolean usePin;
    ProgressDialog progressDialog;
    /**
     * Holds the last service reply so that onFailManyTimesPin, which receives no argument, can
     * pass it to the application.
     */
    private JSONObject response;
    MyApplication app;

    public ValidateSecondPwdTask(
            SecondPwdRegisterActivity activity, String PIN, String btnName, final JsonCallback callback, Boolean usePin) {
        super(activity);
        this.appHelper = AppUtils.getInstance(activity);
        this.activity24 = activity;
        this.securityStore = new AppDataStore(activity);
        this.pin = PIN;
        this.activityName = btnName;
        app = (MyApplication) activity24.getApplication();
        // Registers the calling activity with the application object, which is what lets it show
        // alerts and launch screens on this activity.
        app.setSecondPwdRegisterActivity(activity24);
        this.loadingHelper = new ApiClient(activity24);
        this.callback = callback;
        this.usePin=usePin;
    }

    @Override
    protected void handleResult(JSONObject result) {
        // Assigned first so that the reply is available before any base-class handling runs.
        this.response = result;
        super.handleResult(result);
        progressDialog.dismiss();
        super.dispatchResult(result, (Activity) getContext(), getContext()
                .getClass().getSimpleName());
    }

    @Override
    public void handleErrorInfo(JSONObject serviceResponse, String requestSource) {
        try {
            JSONArray errorList = serviceResponse.getJSONArray("errorInfo");
            // An empty errorInfo array makes getJSONObject(0) throw, so the catch only logs the
            // error and no message is shown.
            JSONObject firstError = errorList.getJSONObject(0);
            String errCode = firstError.getString("errCode");
            ActivationManager manager = new ActivationManager(activity24);
            // Only PIN attempts are counted against the server failure limit checked just below.
            if(usePin) {
                manager.incrementServerFailCount();
                manager.extendActivation();
            }

            // Once failures exceed the limit, the lockout alert replaces both the E90007 path and
            // the default error handling.
            if (manager.hasExceededFailures()) {

                String firstSectionMessageWithErrorCode = ErrorMessages.getMessage(6, activity24, 5);
                String lastSectionMessageWithErrorCode = ErrorMessages.getMessage(6, activity24, 6);


                AlertInfo alertInfo = new AlertInfo();
                alertInfo.setErrorCode(String.valueOf(6));
                // Both branches append the last three characters of the installation ID; for
                // example an ID ending in "a1b2c3" gives " [2c3]". The ID must have at least three
                // characters, or substring throws.
                if (PreferenceStore.getSetting(2, "deviceID", 1, activity24).getValue().equals("")) {
                    String IDFingerprint = InstallationId.getInstallationId(activity24);
                    String lastThreeIDFP = IDFingerprint.substring(IDFingerprint.length() - 3, IDFingerprint.length());
                    firstSectionMessageWithErrorCode += String.format(" [%s]", lastThreeIDFP);
                    lastSectionMessageWithErrorCode += String.format(" [%s]", lastThreeIDFP);
                } else {
                    String androidID = InstallationId.getInstallationId(activity24);
                    String lastThreeAndroidID = androidID.substring(androidID.length() - 3, androidID.length());
                    firstSectionMessageWithErrorCode += String.format(" [%s]", lastThreeAndroidID);
                    lastSectionMessageWithErrorCode += String.format(" [%s]", lastThreeAndroidID);
                }
                alertInfo.setMessage(firstSectionMessageWithErrorCode);
                alertInfo.setMessageChi(lastSectionMessageWithErrorCode);
                alertInfo.setTitle(CrashLogger.getTag(getContext().getClass()
                        .getSimpleName()));
                app = (MyApplication) activity24.getApplication();
                app.showAlert(activity24, alertInfo);
            } else {
                // E90007 sends the user to the corporate password screen instead of the generic
                // error handling.
                if (errCode.equals("E90007")) {
                    app.launchCorpPwd(activity24);
                } else {
                    super.handleErrorInfo(serviceResponse, requestSource);
                }
            }
        } catch (JSONException e1) {
            AppUtils.logError(e1.toString());
        }
    }

    @Override
    public void handleSuccessResult(JSONObject jo, String serviceName) {
        super.handleSuccessResult(jo, serviceName);
        // The ApiClient processes the reply before any branch runs, so every success path sees it
        // applied.
        this.loadingHelper.processResponse(jo);
        // Checks are by substring and run in order, so the first match wins; a name containing
        // "Activation" takes this branch even if it also contains "SecondPwdActivity". These three
        // branches require a non-null callback.
        if (activityName.contains("Activation")) {
            PreferenceStore.writeSetting(1,
                    new PreferenceEntry(false, "LoginState",
                            true),
                    2,
                    activity24.getBaseContext());
            callback.onResult(jo);
        } else if (activityName.contains("MyPreferenceActivity")) {
            PreferenceStore.writeSetting(1,
                    new PreferenceEntry(false, "LoginState",
                            true),
                    2,
                    activity24.getBaseContext());
            callback.onResult(jo);
        } else if (activityName.contains("SecondPwdActivity")) {
            PreferenceStore.writeSetting(1,
                    new PreferenceEntry(false, "LoginState",
                            true),
                    2,
                    activity24.getBaseContext());
            callback.onResult(jo);
        } else {
            // In the default branch the callback is never invoked, so it may be null only when
            // btnName matches none of the three names above.
            PreferenceStore.writeSetting(1,
                    new PreferenceEntry(false, "LoginState",
                            true),
                    2,
                    activity24.getBaseContext());
            PreferenceStore.writeSetting(1,
                    new PreferenceEntry(false, "IsActiviatedAndlaunched",
                            true),
                    2,
                    activity24.getBaseContext());
            // In the default branch, static data is then refreshed. MSHRViewActivity replaces
            // the whole task stack, and both the activation activity and this one are finished.
            // getActivationActivity must be non-null here.
            new CheckNUpdateStaticDataTask(activity24, "Activation")
                    .execute("");
            Intent goIntent = new Intent();
            goIntent.setClass(activity24,
                    MSHRViewActivity.class);
            goIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity24.startActivity(goIntent);
            app.getActivationActivity().finish();
            activity24.finish();
        }
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        // Enables the no-service and repeated-PIN-failure handlers; the latter is what makes
        // onFailManyTimesPin below take effect.
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_MANY_TIMES_PIN,true);
    }

    @Override
    public void onFailManyTimesPin() {
        // Relies on response having been set in handleResult, and passes the whole reply to the
        // application's error handling.
        app.handleErrorResponse(activity24,response);
    }

    /**
     * PwPosition carries the entered password or PIN, and usePin tells the service which one it
     * is, as "Y" or "N".
     */
    protected JSONObject requestValidation(String... params) {

        List requestParameters = buildRequestParams(
                serviceName, methodName, getContext());
        requestParameters.add(new BasicNameValuePair(pinPositionKey, pin));
        requestParameters.add(new BasicNameValuePair(usePinKey, usePin?"Y":"N"));
        WebServiceClient requestClient = new WebServiceClient(getContext());
        requestClient.storeValue(null, getContext());
        return requestClient.request(WebServiceClient.ServiceCall.SECONDPD,
                requestParameters);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The executor's arguments are ignored; everything sent comes from the constructor's
        // fields.
        return requestValidation();
    }

    @Override
    protected void onPostExecute(Object obj) {
        handleResult((JSONObject) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created before doInBackground starts, so handleResult can always dismiss it; being
        // non-cancelable keeps the user on this screen until the reply arrives.
        progressDialog = new ProgressDialog(getContext());
        LanguageSetting ls = new LanguageSetting(getContext());
        ls.getLanguage();
        String message = StringResources.getString("processing_msg", getContext());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
