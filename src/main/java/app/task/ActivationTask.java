/*
 * Sends the phone number and activation code typed by the user to the activation web service on a
 * background thread, then turns the reply into navigation or error dialogs. onPreExecute shows a
 * non-cancelable progress dialog and doInBackground calls callService. onPostExecute passes the
 * JSON reply to handleResult, which stores it in response, dismisses the dialog and lets the base
 * class dispatch it to the success, error and failure overrides. Those overrides share
 * ActivationManager state for the fail count, the block flag and the activation extension, and
 * each failure override empties both input fields. A success saves the returned device id and
 * opens CorpPwdActivity.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.activation.ActivationManager;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.InstallationId;
import app.dialog.AlertInfo;
import app.dialogs.DialogHandler;
import app.dialogs.StringResources;
import app.webservice.ApiClient;
import app.webservice.ErrorMessages;
import app.webservice.WebServiceClient;

import appointment.ClinicCallback;

import hk.org.ha.mshr.CorpPwdActivity;
import hk.org.ha.mshr.activation.ActivationActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

/**
 * Task class used to perform mobile phone verification through service.<br>
 * Handle for processing bar display and perform actual verification.<br>
 */
public class ActivationTask extends BaseServiceTask {
    private final String keyNextPwd = "next2NdPwdPOS";
    private final String keyDeviceId = "deviceID";
    ProgressDialog progressDialog;
    String serviceMethod = "ValidateActivation";
    String serviceName = "mSHRService";
    /**
     * Holds the success reply joined as "pos id"; only the part after the first space is read
     * back.
     */
    private String pendingDeviceInfo = "";

    ActivationActivity activity;

    int acceptAttemptCount;
    int lockTimeDuration;
    /**
     * Last reply received; showResult reads it, so it only holds data after handleResult has run.
     */
    private JSONObject response;
    RelativeLayout layout ;

    AppUtils prefs;
    ApiClient dbHelper;
    /**
     * phoneNumber and activateCode are copied from these fields once, in the constructor, so text
     * typed after the task is built is not sent.
     */
    EditText phoneInput, activationCodeInput;
    String phoneNumber;
    String activateCode;

    private ClinicCallback activationListener;

    public ActivationTask(ActivationActivity activity, EditText phoneInput, EditText activationCodeInput, RelativeLayout layout) {
        super(activity);

        this.prefs = AppUtils.getInstance(activity);
        this.activity = activity;
        this.activationCodeInput = activationCodeInput;
        this.phoneInput = phoneInput;
        this.phoneNumber = phoneInput.getText().toString();
        this.activateCode = this.activationCodeInput.getText().toString();
        // The setting value is cast to String and parsed; a value that is not a decimal integer
        // throws NumberFormatException and the task cannot be built.
        this.lockTimeDuration = Integer.parseInt(
                (String) PreferenceStore.getSetting(2,
                        "LOCK_TIME_DURATION", 3,
                        activity).getValue());

        this.acceptAttemptCount = Integer.parseInt(
                (String) PreferenceStore.getSetting(2,
                        "ACCEPT_ATTEPT_COUNT_REAL", 3,
                        activity).getValue());
        // layout belongs to this task only.
        this.layout = layout;
        dbHelper = new ApiClient(this.activity);
    }

    /*==========================================================
                        Clear input text fields
     ==========================================================*/
    private void clearInputs() {
        // Called from the failure overrides and after the result dialog, so the user retypes both
        // values for the next attempt.
        phoneInput.setText("");
        activationCodeInput.setText("");
    }

    /*==========================================================
                            Show result
     ==========================================================*/
    private void showResult() {

        DialogHandler dialogHandler = new DialogHandler(activity);
        // Stays 0 when ReturnCode is absent and the JSONException is caught; a present but
        // non-numeric value throws NumberFormatException, which this catch does not handle.
        int code = 0;
        try {
            code = Integer.valueOf(response.getString("ReturnCode"));
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }

        Context context = super.getContext();

        // Local texts for the code; the two variants feed the message and messageChi fields of the
        // alert.
        String message = ErrorMessages.getMessage(code, context, 5);
        String messageChi = ErrorMessages.getMessage(code, context, 6);
        AlertInfo info = new AlertInfo();
        info.setReturnCode(String.valueOf(code));

        try {
            // Server-supplied text replaces the local text whenever either error key is present.
            if (response.has("ErrorMessage") || response.has("ErrorMessageChi")) {

                if (response.has("ErrorMessage")) {
                    info.setMessage(response.getString("ErrorMessage"));

                    // Matches a bracketed three-character tag such as "[K7Q]"; when the English
                    // message carries one, the Chinese text becomes the local text for the code
                    // plus " [K7Q]".
                    Pattern pattern = Pattern.compile("\\[\\w{3}\\]");

                    Matcher matcher = pattern.matcher(response.getString("ErrorMessage"));
                    if (matcher.find()) {
                        String errorCode = matcher.group(0);
                        info.setMessageChi(ErrorMessages.getMessage(code, context, 6)
                                + String.format(" %s", errorCode));
                    }
                }

                // Runs after the English block, so a server ErrorMessageChi replaces the Chinese
                // text set above, and a tag found in it replaces the English message with the
                // local English text plus that tag.
                if (response.has("ErrorMessageChi")) {
                    info.setMessageChi(response.getString("ErrorMessageChi"));

                    Pattern pattern = Pattern.compile("\\[\\w{3}\\]");

                    Matcher matcher = pattern.matcher(response.getString("ErrorMessageChi"));
                    if (matcher.find()) {
                        String errorCode = matcher.group(0);
                        info.setMessage(ErrorMessages.getMessage(code, context, 5)
                                + String.format(" %s", errorCode));
                    }
                }

                if (response.has("ErrorHtml")) {
                    info.setHtml(response.getString("ErrorHtml"));
                }

                if (response.has("ErrorHtmlChi")) {
                    info.setHtmlChi(response.getString("ErrorHtmlChi"));
                }

            } else {
                // With no server text, both local texts get the last three characters of the
                // installation id. For example, an id ending "8FZ" adds " [8FZ]". Both branches
                // append the same suffix, and substring needs an id of at least three characters.
                if (PreferenceStore.getSetting(2, "deviceID",
                        1, context).getValue().equals("")) {

                    String deviceId = InstallationId.getInstallationId(context);
                    String id = deviceId.substring(
                            deviceId.length() - 3, deviceId.length());
                    message += String.format(" [%s]", id);
                    messageChi += String.format(" [%s]", id);

                } else {
                    String id = InstallationId.getInstallationId(context);
                    String deviceId = id.substring(
                            id.length() - 3, id.length());
                    message += String.format(" [%s]", deviceId);
                    messageChi += String.format(" [%s]", deviceId);
                }

                info.setMessage(message);
                info.setMessageChi(messageChi);
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }

        // The dialog is shown first, then both inputs are emptied.
        dialogHandler.showErrorThenActivate(info, activity);
        clearInputs();
    }

    /*==========================================================
                                handle result
     ==========================================================*/
    @Override
    protected void handleResult(JSONObject result) {
        // Stored before dispatch because showResult, reached through onFailManyTimes, reads this
        // field.
        this.response = result;
        super.handleResult(result);
        // Dismisses the dialog created in onPreExecute, so onPreExecute must have run first.
        progressDialog.dismiss();

        // The context's class name is passed on as the source name for the dispatched handlers.
        super.dispatchResult(result, activity, getContext().getClass().getSimpleName());
    }

    /*==========================================================
                                Error Handling
     ==========================================================*/
    @Override
    public void handleErrorInfo(JSONObject result, String serviceName) {
        // Base handling runs first, then the failed call counts against the same server fail
        // counter that onInvalidActivationCode uses.
        super.handleErrorInfo(result, serviceName);
        clearInputs();

        ActivationManager activationManager = new ActivationManager(activity);

        activationManager.incrementServerFailCount();

        activationManager.extendActivation();

        // Past the limit, a code-5 alert titled with the tag for serviceName goes to the listener;
        // with no listener set, nothing further is shown here.
        if (activationManager.hasExceededFailures()) {
            String message = ErrorMessages.getMessage(5, activity, 5);
            String messageChi = ErrorMessages.getMessage(5, activity, 6);

            AlertInfo info = new AlertInfo();
            info.setReturnCode("5");
            info.setMessage(message);
            info.setMessageChi(messageChi);
            info.setTitle(CrashLogger.getTag(serviceName));

            if (activationListener != null) {
                activationListener.onResult(info);
            }
        }

    }

    /*==========================================================
                                success result
     ==========================================================*/
    @Override
    public void handleSuccessResult(JSONObject result, String serviceName) {

        // The first missing key stops the block. A missing position leaves both values null,
        // giving "null null", and a missing id gives, for example, "3 null"; index 1 then yields
        // the text "null".
        String nextPwdPos = null;
        String deviceId = null;
        try {
            nextPwdPos = result.getString(keyNextPwd);
            deviceId = result.getString(keyDeviceId);

        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }
        // Joined as "pos id", e.g. "3 ABC", so split(" ", -1)[1] gives "ABC", or "" for an empty
        // id. A space inside either value shifts or truncates the part that is used.
        pendingDeviceInfo = nextPwdPos + " " + deviceId;

        super.handleSuccessResult(result, serviceName);

        Intent intent = new Intent(activity, CorpPwdActivity.class);
        // The same id goes out as both the deviceID and IDForApp extras and is saved to the
        // deviceID setting.
        intent.putExtra("deviceID", pendingDeviceInfo.split(" ", -1)[1]);
        intent.putExtra("fromActivity", "Activation");

        intent.putExtra("IDForApp", pendingDeviceInfo.split(" ", -1)[1]);

        // Written before startActivity, so the setting already holds the new id when
        // CorpPwdActivity is launched.
        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false,
                        "deviceID", pendingDeviceInfo.split(" ", -1)[1]), 1,
                activity.getBaseContext());

        activity.startActivity(intent);
    }

    /*==========================================================
                                Register handlers
     ==========================================================*/
    @Override
    protected void registerHandlers() {
        // Adds these four handlers on top of those the base class registers.
        super.registerHandlers();

        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
        super.setHandlerEnabled(HandlerKey.FAIL_MANY_TIMES, true);
        super.setHandlerEnabled(HandlerKey.INVALID_ACTIVATION_CODE, true);

        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
    }

    /*==========================================================
                                call service
     ==========================================================*/
    protected JSONObject callService(String... params) {
        // Base request list for this service and method, extended with the two values captured in
        // the constructor.
        List nvpList = super.buildRequestParams(serviceName,
                serviceMethod, activity);

        nvpList.add(new BasicNameValuePair("PhoneNumber", phoneNumber));
        nvpList.add(new BasicNameValuePair("ActivateCode", activateCode));

        // List.remove with an int argument removes by position, so the entry at index 3 of the
        // combined list is dropped; the two values above were appended at the end.
        nvpList.remove(3);

        WebServiceClient client = new WebServiceClient(activity);
        client.storeValue(null, activity);

        return client.request(WebServiceClient.ServiceCall.ACTIVATION,
                nvpList);
    }

    /**
     * Without a listener, the exceeded-failure alerts from handleErrorInfo and
     * onInvalidActivationCode are built but not delivered.
     */
    public void setActivationListener(ClinicCallback listener) {
        this.activationListener = listener;
    }

    /*==========================================================
                                On Background
     ==========================================================*/
    @Override
    protected Object doInBackground(Object... params) {
        // Execute arguments are ignored; the request uses only the values captured at
        // construction.
        return callService();
    }


    @Override
    public void onGeneralErrorWithoutOk (){
        // Base general error handling runs, then the inputs are emptied; the override below does
        // the same for the variant with OK.
        super.onGeneralErrorWithoutOk();
        clearInputs();
    }

    @Override
    public void onGeneralErrorWithOk (){
        super.onGeneralErrorWithOk();
        clearInputs();
    }


    /*==========================================================
                                On Post Execute
     ==========================================================*/
    @Override
    protected void onPostExecute(Object obj) {
        // The background result is cast to JSONObject and handed to handleResult, which dismisses
        // the progress dialog and dispatches it.
        handleResult((JSONObject) obj);
    }

    /*==========================================================
                                On Pre Execute
     ==========================================================*/
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created here and dismissed in handleResult; it is not cancelable, so the user waits for
        // the reply.
        progressDialog = new ProgressDialog(activity);
        String processingMsg = StringResources.getString("processing_verf_msg", activity);
        progressDialog.setMessage(processingMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onFailManyTimes() {
        // Too many failures: the activation is extended and blocked and the fail counters are
        // reset, before the error dialog is built from the stored reply.
        ActivationManager activationManager = new ActivationManager(activity);
        activationManager.extendActivation();
        activationManager.setBlocked(true);
        activationManager.resetFailCounts();

        showResult();
        clearInputs();
    }

    /*==========================================================
                * Error handling for wrong activation code
     ==========================================================*/
    @Override
    public void onInvalidActivationCode() {
        // Each wrong code adds one server failure and extends the activation. Once
        // hasExceededFailures is true, the listener gets a code-5 alert with the installation id
        // suffix; otherwise base handling runs.
        ActivationManager activationManager = new ActivationManager(activity);
        activationManager.incrementServerFailCount();
        activationManager.extendActivation();

        if (activationManager.hasExceededFailures()) {
            String message = ErrorMessages.getMessage(5, activity, 5);
            String messageChi = ErrorMessages.getMessage(5, activity, 6);

            AlertInfo info = new AlertInfo();
            info.setReturnCode(String.valueOf(5));

            // Both branches append the last three characters of the installation id, which must be
            // at least three characters long.
            if (PreferenceStore.getSetting(2, "deviceID", 1,
                    activity).getValue().equals("")) {

                String id = InstallationId.getInstallationId(activity);
                String deviceId = id.substring(
                        id.length() - 3, id.length());
                message += String.format(" [%s]", deviceId);
                messageChi += String.format(" [%s]", deviceId);

            } else {
                String id = InstallationId.getInstallationId(activity);
                String deviceId = id.substring(
                        id.length() - 3, id.length());
                message += String.format(" [%s]", deviceId);
                messageChi += String.format(" [%s]", deviceId);
            }

            info.setMessage(message);
            info.setMessageChi(messageChi);
            // Here the title uses the context class name, while handleErrorInfo uses serviceName.
            info.setTitle(CrashLogger.getTag(getContext().getClass().getSimpleName()));

            if (activationListener != null) {
                activationListener.onResult(info);
            }
        } else {
            super.onInvalidActivationCode();
        }

        // The inputs are emptied on both paths.
        clearInputs();
    }
}
