/*
 * Fetches a single lab report PDF through the mSHRService GetLabReportPDF operation for a given
 * path and hands the raw JSON response to a JsonCallback. onPreExecute shows a non-cancelable
 * progress dialog and doInBackground runs the MYLABPDFDETAIL web call. onPostExecute passes the
 * result to handleResult, which dismisses the dialog and hands it to the base dispatchResult. The
 * success and error hooks both forward the response to the callback, so the caller is notified
 * either way. An invalid session clears login preferences and opens SecondPwdActivity.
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
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.SecondPwdActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabReportPdfTask extends BaseServiceTask {
    private JsonCallback callback;
    Activity activity;
    private String pdfPath;
    ProgressDialog progressDialog;
    String operationName = "GetLabReportPDF";
    String serviceName = "mSHRService";


    public LabReportPdfTask(Activity activity, String pdfPath, JsonCallback callback) {
        super(activity);
        this.pdfPath = pdfPath;
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * The dialog is kept in the field for handleResult to dismiss, so this must run before
     * handleResult.
     */
    private void showProgress() {
        this.progressDialog = new ProgressDialog(activity);
        String pleaseWait = StringResources.getString("processing_msg", activity);
        this.progressDialog.setMessage(pleaseWait);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);
        progressDialog.dismiss();
        super.dispatchResult(result, activity, this.getContext().getClass().getSimpleName());
    }

    @Override
    public void handleErrorInfo(JSONObject result, String tag) {
        try {
            // The callback receives the error response before errorInfo is parsed, so it is
            // notified even when the parsing below throws.
            callback.onResult(result);
            JSONArray errorInfoArray = result.getJSONArray("errorInfo");
            JSONObject errorInfo = errorInfoArray.getJSONObject(0);
            boolean generalHandlingCode = errorInfo.has("generalHandling");
            if (generalHandlingCode) {
                String errorGeneralHandlingCode = errorInfo.getString("generalHandling");
                // Code "N" encrypts the messages and the code into extras of a local Intent and
                // skips the base handler; any other code, or a missing one, defers to
                // super.handleErrorInfo.
                if (errorGeneralHandlingCode.equals("N")) {
                    CryptoHelper ce = new CryptoHelper();
                    Intent intent = new Intent();
                    String errMsg = errorInfo.getString("errMsg");
                    String errMsgChi = errorInfo.getString("errMsgChi");
                    intent.putExtra("EncryptErrMsg", ce.encryptString(errMsg));
                    intent.putExtra("EncryptErrMsgChi", ce.encryptString(errMsgChi));
                    intent.putExtra("errorGeneralHandling", ce.encryptString(errorGeneralHandlingCode));
                } else {
                    super.handleErrorInfo(result, tag);
                }
            } else {
                super.handleErrorInfo(result, tag);
            }

        }catch (JSONException e) {
            AppUtils.logError(e.toString());
        }catch (WindowManager.BadTokenException e){
            AppUtils.logError(e.toString());
        }
    }

    @Override
    public void handleSuccessResult(JSONObject result, String tag) {
        super.handleSuccessResult(result, tag);
        // The whole response is passed on as received; this class reads nothing from it on
        // success.
        callback.onResult(result);
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
    }

    /**
     * The varargs are ignored. The base parameters are extended with PDFPath and sent as
     * MYLABPDFDETAIL, not as the GENERICCALL the detail and summary tasks use.
     */
    protected JSONObject executeRequest(String... params) {
        List parameters = buildRequestParams(serviceName, operationName, getContext());
        parameters.add(new BasicNameValuePair("PDFPath", pdfPath));
        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());
        return client.request(WebServiceClient.ServiceCall.MYLABPDFDETAIL, parameters);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        JSONObject result = this.executeRequest((String[])params);
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((JSONObject)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.showProgress();
    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        Intent intent = new Intent(activity, SecondPwdActivity.class);
        // Login state and lastAccess are cleared, then SecondPwdActivity opens for request code
        // 200. Unlike the detail task, it carries only a marker extra and not the PDF path.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.FALSE), 2,activity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1,activity.getBaseContext());
        intent.putExtra("MyLabReportPdfDetail", "MyLabReportPdfDetail");
        activity.startActivityForResult(intent, 200);
    }
}
