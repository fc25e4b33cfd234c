/*
 * Requests one lab report's detail from the mSHRService GetLabReportDetail operation for a given
 * labCode and recordKey, then routes the user by what comes back. onPreExecute shows a
 * non-cancelable progress dialog, doInBackground makes the web call, and onPostExecute hands the
 * JSON to handleResult. handleResult dismisses the dialog and passes the JSON to the base class's
 * dispatchResult, tagged with the context's simple class name. The success hook collects encrypted
 * PDF paths and parsed result records into fields. It then delivers them to the callback or opens
 * a PDF or no-report screen. An invalid session clears login preferences and sends the user to
 * SecondPwdActivity with this request's keys.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.WindowManager;

import app.callback.ReportFilesCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.labreport.LabResultRecord;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryNoReportActivity;
import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportPdfActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabReportDetailTask extends BaseServiceTask {
    ProgressDialog progressDialog;
    private LabResultRecord currentResult;
    String operationName = "GetLabReportDetail";
    String serviceName = "mSHRService";
    private ReportFilesCallback callback = null;
    private String labCode = "";
    private String recordKey = "";
    /**
     * Passed through unchanged: it goes to the callback along with the results and onto the
     * re-authentication intent as the "header" extra.
     */
    private ArrayList header = new ArrayList();
    CryptoHelper encrypter = new CryptoHelper();
    /**
     * Encrypted PDF paths in the order the response lists them; only ever appended to, so the list
     * starts empty when the task is constructed.
     */
    private ArrayList pdfPaths = new ArrayList();
    /**
     * LabResultRecord objects built from singleReportResult; a non-empty list means the callback
     * receives the data and no new screen opens.
     */
    private ArrayList resultItems = new ArrayList();
    Activity activity;

    public LabReportDetailTask(Activity ctx, String labCode, String recordKey, ArrayList header, ReportFilesCallback callback) {
        super(ctx);
        this.activity = ctx;
        this.labCode = labCode;
        this.recordKey = recordKey;
        this.callback = callback;
        this.header = header;
    }

    /**
     * A new dialog is built on each call and kept in the field so handleResult can dismiss it.
     * This must run before handleResult, which calls dismiss on the field directly.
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
            // Only the first errorInfo entry is examined. An absent or empty array raises
            // JSONException, which is logged and ends the handling.
            JSONArray errorInfoArray = result.getJSONArray("errorInfo");
            JSONObject errorInfo = errorInfoArray.getJSONObject(0);
            boolean generalHandlingCode = errorInfo.has("generalHandling");
            if (generalHandlingCode) {
                String errorGeneralHandlingCode = errorInfo.getString("generalHandling");
                // Code "N" keeps handling local: the messages and the code are encrypted into
                // extras of a new Intent and the base handler is skipped. Any other code, or no
                // code at all, goes to super.handleErrorInfo.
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
        super.handleSuccessResult(result,tag);
        JSONArray reportPDFsArray = null;
        JSONArray resultItemsArray = null;
        // Each path string is encrypted before it is stored. If an element can't be read as a
        // string, the loop stops and the paths added so far are kept.
        boolean hasLabReportPDFs = result.has("labReportPDFs");
        if (hasLabReportPDFs) {
            try {
                reportPDFsArray = result.getJSONArray("labReportPDFs");
                if (reportPDFsArray != null) {
                    for (int i = 0; i < reportPDFsArray.length(); i++) {
                        pdfPaths.add(encrypter.encryptString(reportPDFsArray.getString(i)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean hasSingleReportResult = result.has("singleReportResult");
        if (hasSingleReportResult) {
            try {
                resultItemsArray = result.getJSONArray("singleReportResult");
                if(resultItemsArray != null) {
                    // Every field is read with getString, so an item missing any of the seven keys
                    // throws and ends the loop; records added before it stay in resultItems.
                    for (int i = 0; i < resultItemsArray.length(); i++) {
                        String name = resultItemsArray.getJSONObject(i).getString("name");
                        String value = resultItemsArray.getJSONObject(i).getString("value");
                        String unit = resultItemsArray.getJSONObject(i).getString("unit");
                        String refRange = resultItemsArray.getJSONObject(i).getString("refRange");
                        String abnIndicator = resultItemsArray.getJSONObject(i).getString("abnIndicator");
                        String refRangeReport = resultItemsArray.getJSONObject(i).getString("refRangeReport");
                        String valueSeeReport = resultItemsArray.getJSONObject(i).getString("valueSeeReport");
                        // The constructor takes refRange before unit, which differs from the order
                        // the fields are read above.
                        currentResult = new LabResultRecord(name, value, refRange, unit, abnIndicator, refRangeReport, valueSeeReport);
                        resultItems.add(currentResult);
                    }
                }
            } catch (JSONException e) {

            }
        }
        // Any parsed result items go to the callback with the PDF paths, for example 3 items and 1
        // PDF reach onFilesReady. With no items but at least one PDF the PDF viewer opens, and
        // with neither the no-report screen opens. Both screens use request code 999.
        if (resultItems.size() > 0) {
            if (activity != null) {
                callback.onFilesReady(pdfPaths, resultItems, header);
            }
        } else if(pdfPaths.size() > 0){
            Intent intent = new Intent();
            intent.putStringArrayListExtra("pdfPath", pdfPaths);
            intent.setClass(activity, MyLaboratoryReportPdfActivity.class);
            activity.startActivityForResult(intent, 999);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, MyLaboratoryNoReportActivity.class);
            activity.startActivityForResult(intent, 999);
        }

    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        // Turns on these three handler keys for this task after the base class has done its own
        // registration.
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
    }

    /**
     * The varargs are ignored. The request holds the base parameters built for
     * mSHRService/GetLabReportDetail plus this task's labCode and recordKey, and is sent as a
     * GENERICCALL.
     */
    protected JSONObject executeRequest(String... params) {
        List parameters = buildRequestParams(serviceName, operationName, getContext());
        parameters.add(new BasicNameValuePair("labCode", labCode));
        parameters.add(new BasicNameValuePair("recordKey", recordKey));
        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());
        return client.request(WebServiceClient.ServiceCall.GENERICCALL,parameters );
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
        // The stored login state is set to false and lastAccess to an empty string before the
        // second-password screen opens for request code 200. The extras carry a marker naming this
        // flow plus this request's labCode, recordKey and header.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.FALSE), 2,activity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1,activity.getBaseContext());
        intent.putExtra("MyLabReportPdfPath", "MyLabReportPdfPath");
        intent.putExtra("labCode", labCode);
        intent.putExtra("recordKey",recordKey);
        intent.putStringArrayListExtra("header",header);
        activity.startActivityForResult(intent, 200);
    }
}
