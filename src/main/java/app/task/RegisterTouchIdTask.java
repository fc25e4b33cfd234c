/*
 * Posts EnableType and the secured password to the web service as the REGISTERTOUCHID call, with a
 * non-cancelable progress dialog showing meanwhile. The constructor stores the password, PIN and
 * enable type, and reads the stored UsePin flag. handleResult dismisses the dialog before the base
 * class dispatches the reply. handleSuccessResult runs the JsonCallback only when isSuccess is
 * "Y". When the base class reports an invalid session, onInvalidSession clears the stored login
 * state and starts a SecondPwdTask built from the same password, PIN and flag.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.callback.JsonCallback;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.MyApplication;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTouchIdTask extends BaseServiceTask {
    private final String serviceName = "mSHRService";
    ProgressDialog progressDialog;
    private final String methodName = "RegisterTouchID";

    private JsonCallback callback = null;
    private Context hostContext;
    private String confirmPin, pin;

    private String password, enableType;
    Boolean usePin;
    AppUtils storage;
    MyApplication app;


    public RegisterTouchIdTask(Context context, String securedPwd, String pin, String enableType, JsonCallback callback) {
        super(context);
        storage = AppUtils.getInstance(context);
        this.hostContext = context;
        this.password = securedPwd;
        this.pin = pin;
        // confirmPin holds the secured password, not a PIN. onInvalidSession later passes it to
        // SecondPwdTask as that task's second argument.
        this.confirmPin = securedPwd;
        this.callback = callback;
        this.enableType = enableType;
        // The UsePin setting is read once here and is used only when onInvalidSession builds a
        // SecondPwdTask.
        usePin = (Boolean) PreferenceStore.getSetting(4, "UsePin", 2, context).getValue();
        // The context must be an Activity whose application is a MyApplication; otherwise
        // construction fails with ClassCastException.
        app = (MyApplication) ((Activity) context).getApplication();

    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(hostContext);
        String msg = StringResources.getString("processing_msg", hostContext);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void handleResult(JSONObject json) {
        super.handleResult(json);
        // progressDialog comes from onPreExecute, so this depends on AsyncTask having called that
        // method before the result arrives.
        progressDialog.dismiss();
        super.dispatchResult(json, (Activity) getContext(), getContext().getClass().getSimpleName());
    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultCode) {
        super.handleSuccessResult(result, resultCode);
        try {
            String isSuccess = result.getString("isSuccess");
            // A missing isSuccess field throws JSONException, which is only logged, so the
            // callback is skipped just as it is for any value other than "Y".
            if (isSuccess.equals("Y")) {
                callback.onResult(result);
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
    }

    protected JSONObject executeRequest(String... params) {
        List<BasicNameValuePair> requestParams = buildRequestParams(serviceName, methodName, getContext());
        requestParams.add(new BasicNameValuePair("EnableType", enableType));
        requestParams.add(new BasicNameValuePair("Pw", password));
        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());
        return client.request(WebServiceClient.ServiceCall.REGISTERTOUCHID, requestParams);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return executeRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        // Clear the login state and re-run the second password check
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, hostContext);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, hostContext);
        SecondPwdTask secondPwdTask = new SecondPwdTask(hostContext, confirmPin, pin, usePin);
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets the retry run in parallel instead of
        // queuing behind other tasks on the default serial executor. The empty array fills the
        // varargs parameter.
        secondPwdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
