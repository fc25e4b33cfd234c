/*
 * Requests lab trend data for one category newer than a given record time, and optionally reports
 * the JSON back through a JsonCallback. Mode "0" shows a progress dialog during the call and
 * dismisses it afterwards; mode "1" shows nothing and calls the callback on success, on error
 * info, or when the response carries an ErrorMessage other than "Invalid session". On an invalid
 * session it clears the login state and opens SecondPwdActivity, using the fragment's loading flag
 * so it is opened only while the fragment is not already loading.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.WindowManager;

import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import app.labreport.LabTrendFragment;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.SecondPwdActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabTrendTask extends BaseServiceTask {

    String methodName = "GetLabTrend";
    LabTrendFragment session;
    Activity activity;
    String serviceName = "mSHRService";
    private JsonCallback resultListener = null;
    ProgressDialog progressDialog;
    /**
     * Sent as the lastRecordDtm and trendCategory request parameters.
     */
    String lastRecordDtm = "", trendCategory = "";
    /**
     * "0" means dialog mode and "1" callback mode; the code checks only these two values, so any
     * other value shows no dialog and never calls the callback.
     */
    String mode = "0";
    private String labTitle = "";
    private String labDate = "";
    private String labTime = "";
    private String unitDescription = "";
    private String hospitalServiceName = "";
    private String defaultLabBenchmarkRef = "";
    private String hsnBenchmarkRef = "";
    private String referenceRange = "";

    private ArrayList results = new ArrayList<>();


    /**
     * The fragment is used only for its loading flag in onInvalidSession.
     */
    public LabTrendTask (LabTrendFragment session, Activity activity, String lastRecordDtm, String trendCategory, String mode, JsonCallback l){
        super(activity);
        this.activity = activity;
        this.resultListener = l;
        this.lastRecordDtm = lastRecordDtm;
        this.trendCategory = trendCategory;
        this.mode = mode;
        this.session = session;
    }
    private void showProgressDialog (){
        progressDialog = new ProgressDialog(activity);
        final String message = StringResources.getString("processing_msg", activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * The dialog exists only in mode "0", so dismissal is guarded by the same check. In mode "1"
     * with ErrorMessage "Timeout", for example, onResult receives the JSON; with "Invalid session"
     * it does not.
     */
    @Override
    protected void handleResult(JSONObject json) {
        super.handleResult(json);
        if(mode.equals("0")){
            progressDialog.dismiss();
        }
        super.dispatchResult(json, activity, "MyTrend");
        new StringBuilder().append("doInBackground: Trend       json").append(json.toString());

        if( mode.equals("1") && json.has("ErrorMessage")){
            try {
                if(json.get("ErrorMessage").equals("Invalid session")){
                    // no callback for an invalid session
                }else{
                    if (activity != null) {
                        resultListener.onResult(json);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the first errorInfo entry like the dispensing task, but in mode "1" the callback fires
     * afterwards whichever branch ran, even after a JSON error was logged.
     */
    @Override
    public void handleErrorInfo(JSONObject json, String errorMessage) {
        try {
            JSONObject subjson = json.getJSONArray("errorInfo")
                    .getJSONObject(0);
            if (subjson.has("generalHandling")) {
                String error = subjson.getString("generalHandling");
                if (error.equals("N")) {
                    CryptoHelper enc = new CryptoHelper();

                    Intent intent = new Intent();
                    intent.putExtra("EncryptErrMsg",
                            enc.encryptString(subjson.getString("errMsg")));
                    intent.putExtra("EncryptErrMsgChi",
                            enc.encryptString(subjson.getString("errMsgChi")));
                    intent.putExtra("errorGeneralHandling",
                            enc.encryptString(error));
                } else {
                    super.handleErrorInfo(json, errorMessage);
                }
            } else {
                super.handleErrorInfo(json, errorMessage);
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException e) {
            AppUtils.logError(e.toString());
        }
        if (mode.equals("1")) {
            if (activity != null) {
                resultListener.onResult(json);
            }
        }
    }

    @Override
    public void handleSuccessResult(JSONObject json, String responseString) {
        super.handleSuccessResult(json, responseString);
        new StringBuilder().append("onSuccessWithStatusYListener: ").append(json.toString());


        if (mode.equals("1")) {
            if (activity != null) {
                resultListener.onResult(json);
            }
        }
    }


    @Override
    protected void registerHandlers() {

        super.registerHandlers();
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);

    }

    /**
     * Arguments are ignored; the request carries only the base parameters plus the record time and
     * trend category.
     */
    protected JSONObject buildRequest(String... params) {
        List<BasicNameValuePair> pair = buildRequestParams(this.serviceName, this.methodName, this.getContext());

        pair.add(new BasicNameValuePair("lastRecordDtm", lastRecordDtm));
        pair.add(new BasicNameValuePair("trendCategory", trendCategory));
        WebServiceClient client = new WebServiceClient(this.getContext());
        client.storeValue(null, this.getContext());

        return client.request(WebServiceClient.ServiceCall.GENERICCALL, pair);
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return this.buildRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((JSONObject) result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mode.equals("0")){
            showProgressDialog();
        }

    }
    /**
     * The fragment is marked as loading before the password screen starts, so another
     * invalid-session result while it is still flagged starts nothing.
     */
    @Override
    public void onInvalidSession() {
        super.onInvalidSession();

        Intent intent;
        intent = new Intent(activity, SecondPwdActivity.class);

        PreferenceEntry entry = new PreferenceEntry(false, "LoginState", false);
        PreferenceStore.writeSetting(1, entry, 2, activity.getBaseContext());

        entry = new PreferenceEntry(false, "lastAccess", "");
        PreferenceStore.writeSetting(1, entry, 1, activity.getBaseContext());
        intent.putExtra("MyLabReportTrendFragment", "MyLabReportTrendFragment");
        if(session.isLoading() == false){
            session.setLoading(true);
            activity.startActivityForResult(intent, 200);
        }

    }



}
