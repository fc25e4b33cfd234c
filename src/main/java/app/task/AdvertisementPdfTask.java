/*
 * Downloads an advertisement PDF by path from mSHRService's GetAdvertisementPDF and returns,
 * through a ReportCallback, an Intent for MyRadiologicalReportDetailActivity. onPreExecute shows a
 * non-cancelable progress dialog and doInBackground sends the request. onPostExecute passes the
 * JSON to handleResult, which dismisses the dialog before dispatching. On success the PDF bytes,
 * when present, go into a ByteCache, and the Intent carries only a ByteArray flag. An invalid
 * session instead clears the login state and opens SecondPwdActivity with the same path.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import app.analytics.model.ByteCache;
import app.callback.ReportCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyRadiologicalReports.MyRadiologicalReportDetailActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementPdfTask extends BaseServiceTask {

    String methodName = "GetAdvertisementPDF";
    String serviceName = "mSHRService";
    /**
     * The server-side path of the PDF. It is sent as PDFPath and, on an invalid session, forwarded
     * to SecondPwdActivity.
     */
    private String pdfPath;
    private ReportCallback callback;
    ProgressDialog progressDialog;
    Activity activity;
    AppUtils prefs;

    public AdvertisementPdfTask(Activity activity, String pdfPath,String pdfName, ReportCallback callback)
    {
        super(activity);
        this.activity = activity;
        this.pdfPath = pdfPath;
        this.callback= callback;
        prefs= AppUtils.getInstance(activity);
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(activity);
        String message = StringResources.getString("processing_msg", activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    @Override
    protected void handleResult(JSONObject json){
        super.handleResult(json);

        // progressDialog is created only in showProgress, which onPreExecute calls, so
        // handleResult depends on onPreExecute having run first.
        progressDialog.dismiss();
        super.dispatchResult(json,activity,getContext().getClass().getSimpleName());

    }
    @Override
    public void handleErrorInfo(JSONObject json, String msg)
    {
        super.handleErrorInfo(json, msg);
    }
    @Override
    public void handleSuccessResult(JSONObject json,String msg)
    {
        super.handleSuccessResult(json, msg);

        Calendar c = Calendar.getInstance();
        int curhour = c.get(Calendar.HOUR);
        int curmin = c.get(Calendar.MINUTE);
        int cursec = c.get(Calendar.SECOND);

        CryptoHelper passwordEncrypt = new CryptoHelper();

        try {
            Intent reportDetailActivity = new Intent(activity, MyRadiologicalReportDetailActivity.class);
            // Without pdfByteArr the Intent is still delivered, just without the ByteArray extra.
            if(json.has("pdfByteArr"))
            {
                // The value under pdfByteArr must already be a byte[] object inside the
                // JSONObject. Any other type fails the cast with ClassCastException, which the
                // JSONException catch below does not handle.
                final byte[] data = (byte[]) json.get("pdfByteArr");
                // The bytes go into a freshly cleared ByteCache instead of the Intent, and the
                // Intent only gets ByteArray set to Y.
                ByteCache tmp = new ByteCache();
                tmp.clear();
                tmp.getData();
                tmp.setData(data);
                reportDetailActivity.putExtra("ByteArray", "Y");
            }
            // isSuccess is attached after CryptoHelper encrypts it. If the key is missing,
            // JSONException is logged and the callback is never called.
            reportDetailActivity.putExtra("isSuccess",passwordEncrypt.encryptString(json.getString("isSuccess")));
            callback.onResult(reportDetailActivity);
        }
        catch (JSONException e1)
        {
            AppUtils.logError(e1.toString());
        }
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        // Enables three base-class handlers for this task. onInvalidSession is overridden below.
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.FAIL_TO_INVOKE_SOAP, true);
    }
    protected JSONObject buildRequest(String... params)
    {
        List<BasicNameValuePair> request = buildRequestParams(serviceName,methodName,getContext());
        request.add(new BasicNameValuePair("PDFPath", pdfPath));
        request.add(new BasicNameValuePair("OSType", "Android"));
        WebServiceClient client = new WebServiceClient(getContext());

        // No value is stored on the client before this request, unlike the detail task, which
        // passes a timeout key.
        client.storeValue(null, getContext());
        JSONObject json = client.request(WebServiceClient.ServiceCall.ADVERTISEMENTPDF, request);
        return json;
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        return buildRequest((String[]) params);
    }

    @Override
    protected void onPostExecute(final Object result) {
        handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        showProgress();
    }

    @Override
    public void onInvalidSession()
    {
        super.onInvalidSession();
        Intent secondPwd = new Intent(activity,  SecondPwdActivity.class);
        // Before the second-password screen opens, LoginState is set to false and lastAccess is
        // blanked, so the user is treated as logged out.
        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false, "LoginState", false), 2, activity.getBaseContext());
        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false, "lastAccess", ""), 1, activity.getBaseContext());
        // The intent carries the PDF path and a marker extra naming the report detail screen.
        // Request code 200 is the code the calling Activity sees in onActivityResult.
        secondPwd.putExtra("pdfPath", pdfPath);
        secondPwd.putExtra("MyRadiologicalReportsDetailActivity", "MyRadiologicalReportsDetailActivity");
        activity.startActivityForResult(secondPwd, 200);
    }
}
