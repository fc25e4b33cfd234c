/*
 * Sends the opt-out request for the screen that owns it, with a non-cancelable progress dialog
 * showing while the call runs in the background. executeRequest adds the value passed in as pw and
 * the action type "O" to the common service parameters, and posts them as the OPTOUT call.
 * handleResult closes the dialog and lets the base class route the reply. On success, the shared
 * LoginState is marked logged out and the stored OptoutSuccess text is shown through
 * showFatalMessage.
 */
package app.task;

import android.app.ProgressDialog;

import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.DialogHandler;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.reminder.LoginState;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.OptOutActivity;

import java.util.List;

import org.json.JSONObject;

public class OptOutTask extends BaseServiceTask {

    private final String serviceName = "mSHRService";
    private final String methodName = "OptoutmSHR";
    private final String pwPositionKey = "PwPosition";
    private final String actionTypeKey = "ActionType";
    ProgressDialog progressDialog;
    private OptOutActivity optOutActivity;
    String pw;
    AppUtils storage;
    public OptOutTask(OptOutActivity activity,String pw) {
        super(activity);
        this.optOutActivity = activity;
        storage = AppUtils.getInstance(activity);
        this.pw = pw;
        loadingHelper = new ApiClient(activity);
    }

    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);

        // progressDialog is set only in onPreExecute, so this line relies on the AsyncTask having
        // run that method first.
        progressDialog.dismiss();

        super.dispatchResult(result, optOutActivity, optOutActivity.getClass().getSimpleName());

    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultCode) {
        super.handleSuccessResult(result, resultCode);
        // Only the in-memory LoginState flag changes here. Unlike the logout flow, no stored
        // settings are rewritten.
        LoginState.getInstance().setLoggedIn(false);


        String optOutSuccess = (String)PreferenceStore.getSetting(2, "OptoutSuccess", 4, optOutActivity).getValue();
        new DialogHandler(optOutActivity).showFatalMessage(optOutSuccess);
    }


    protected JSONObject executeRequest(String... params) {
        List<BasicNameValuePair> requestParams = buildRequestParams(serviceName, methodName, optOutActivity);
        // The constructor's pw argument is sent under the PwPosition key.
        requestParams.add(new BasicNameValuePair(pwPositionKey, pw));
        requestParams.add(new BasicNameValuePair(actionTypeKey, "O"));
        WebServiceClient client = new WebServiceClient(optOutActivity);
        client.storeValue(null, optOutActivity);
        return client.request(WebServiceClient.ServiceCall.OPTOUT, requestParams);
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
        progressDialog = new ProgressDialog(optOutActivity);
        String msg = StringResources.getString("processing_optout_msg", optOutActivity);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
