/*
 * Logs the user out from the settings screen. onPreExecute shows a non-cancelable progress dialog,
 * doInBackground sends the LOGOUT call with only the basic request parameters, and handleResult
 * dismisses the dialog before the base class dispatches the reply. On success, handleSuccessResult
 * clears the stored login state and last-access value, sends an empty message to the
 * AppointmentListener and shows a dialog built from the stored logout-success text. progressDialog
 * is created in onPreExecute and used in handleResult, so it depends on the AsyncTask calling them
 * in that order.
 */
package app.task;

import android.app.ProgressDialog;

import app.analytics.model.Location;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.DialogHandler;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import listener.AppointmentListener;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.Setting.SettingsActivity;

import java.util.List;

import org.json.JSONObject;

public class LogoutTask extends BaseServiceTask {

    private final String deviceIdKey = "DeviceID";
    private final String isSuccessKey = "isSuccess";
    private final String failCountKey = "failCount";
    ProgressDialog progressDialog;
    AppointmentListener callback;
    SettingsActivity settingsActivity;
    DialogHandler helper;
    Location requestModel;
    private final int acceptAttemptCount;
    AppUtils storage;

    public LogoutTask(SettingsActivity activity, AppointmentListener callback) {
        super(activity);
        storage = AppUtils.getInstance(activity);
        settingsActivity = activity;
        this.callback = callback;
        loadingHelper = new ApiClient(activity);
        // The setting is read as a String and parsed, so a non-numeric stored value throws
        // NumberFormatException and the constructor fails.
        acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, settingsActivity).getValue());
    }
    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);

        // The dialog is dismissed before dispatching, so the spinner is gone whichever handler the
        // base class picks for the reply.
        progressDialog.dismiss();

        super.dispatchResult(result, settingsActivity, settingsActivity.getClass().getSimpleName());


    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultCode) {
        super.handleSuccessResult(result, resultCode);
        // LoginState is reset to false and lastAccess to an empty string, so later reads of either
        // stored value find the user logged out.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false,"LoginState",false), 2, settingsActivity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess",""), 1, settingsActivity.getBaseContext());

        callback.showMessage("");

        String LogoutSuccess = (String) PreferenceStore.getSetting(2, "LogoutSuccess", 4, settingsActivity.getBaseContext()).getValue();
            // The two code pairs and the stored LogoutSuccess text go into a Location model, and
            // showErrorDialog displays the result from that model.
            requestModel = new Location ("A4008","00003",LogoutSuccess,"00004","");
        helper = new DialogHandler(settingsActivity);
        helper.showErrorDialog(requestModel,"");

    }


    protected JSONObject executeRequest(String... params) {
        List<BasicNameValuePair> requestParams = buildBasicParams(settingsActivity);
        WebServiceClient client = new WebServiceClient(settingsActivity);
        client.storeValue(null, settingsActivity);
        return client.request(WebServiceClient.ServiceCall.LOGOUT, requestParams);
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
        progressDialog = new ProgressDialog(settingsActivity);
        String msg = StringResources.getString("processing_msg", settingsActivity);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
