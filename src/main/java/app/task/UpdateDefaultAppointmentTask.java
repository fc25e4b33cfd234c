/*
 * Sends an update for a reminded defaulted appointment to the web service in the background,
 * behind a progress dialog. The constructor captures the hospital, clinic, dependent and sequence
 * values, and callService sends them with the base parameters. handleResult dismisses the dialog
 * and leaves all further handling to the base dispatch, because the error, session and success
 * overrides only call their base versions.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;

import app.analytics.model.ClinicInfo;
import app.core.AppUtils;
import app.dialogs.StringResources;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import app.callback.JsonCallback;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

/**
 * Task class used for updating a reminded defaulted appointment on server.<br>
 * Handle for processing bar display and perform the actual update.<br>
 */
public class UpdateDefaultAppointmentTask extends BaseServiceTask {

    ProgressDialog progressDialog;
    protected Activity activity;
    AppUtils prefs;
    String serviceName = "mSHRService";
    String serviceMethod = "updateTASRemindedDefaultedAppointment";
    
    private final String keyIdForApp = "IDForApp";
    private final String keyDeviceId = "DeviceID";
    private final String keyActionType = "ActionType";

    String hospitalCode;
    String clinicCode;
    ClinicInfo apptInfo;
    private JsonCallback resultListener = null;
    String extraCode;
    /**
     * The default N is replaced by the constructor argument, which may be any value, including
     * null.
     */
    String dependentFlag = "N";
    String encryptedDependentId="";
    String remark = "";
    String defaultApptSeq = "";

    /**
     * callService sends hospitalCode, clinicCode, dependentFlag, encryptedDependentId and
     * defaultApptSeq from these arguments.
     */
    public UpdateDefaultAppointmentTask(Activity activity,
                                String hospitalCode,
                                String clinicCode,
                                ClinicInfo apptInfo, String extraCode, String dependentFlag,
                                String encryptedDependentId,
                                String remark,
                                Boolean clinicInactiveDialogCtl,
                                String defaultApptSeq) {
        super(activity);
        this.prefs = AppUtils.getInstance(activity);
        this.activity = activity;
        this.apptInfo = apptInfo;
        this.hospitalCode = hospitalCode;
        this.clinicCode = clinicCode;
        this.extraCode = extraCode;
        this.dependentFlag = dependentFlag;
        this.encryptedDependentId = encryptedDependentId;
        this.remark = remark;
        this.defaultApptSeq = defaultApptSeq;

        // Assigns an inherited field, since loadingHelper is not declared in this class.
        loadingHelper = new ApiClient(activity);
    }


    /*==========================================================
                            Display progress bar
     ==========================================================*/
    private void showProgressDialog() {
        // Not cancelable; handleResult dismisses it when the reply arrives.
        progressDialog = new ProgressDialog(activity);
        String processingMsg = StringResources.getString("processing_msg", activity);
        progressDialog.setMessage(processingMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /*==========================================================
                                handle result
     ==========================================================*/
    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);
        // Needs the dialog created in onPreExecute.
        progressDialog.dismiss();
        super.dispatchResult(result, activity, getContext().getClass().getSimpleName());
    }

    /*==========================================================
                                Error Handling
     ==========================================================*/
    @Override
    public void handleErrorInfo(JSONObject result, String serviceName) {
        // Delegates unchanged, so error behaviour is entirely the base class's.
        super.handleErrorInfo(result, serviceName);
    }

    @Override
    public void onInvalidSession() {
        // Delegates unchanged; nothing is added to the base session handling.
        super.onInvalidSession();
    }

    /*==========================================================
                                success result
     ==========================================================*/
    @Override
    public void handleSuccessResult(JSONObject result, String serviceName) {
        // Delegates unchanged; no callback is notified on success.
        super.handleSuccessResult(result, serviceName);
    }

    /*==========================================================
                                Register Handlers
     ==========================================================*/
    @Override
    protected void registerHandlers() {
        // Uses only the handlers the base class registers.
        super.registerHandlers();
    }

    /*==========================================================
                                call service
     ==========================================================*/
    protected JSONObject callService(String... params) {
        List nvpList = buildRequestParams(serviceName, serviceMethod, getContext());

        // Values go out in this order after the base parameters, each under its server key; for
        // example, dependentFlag is sent as isForDependent and encryptedDependentId as
        // encryptedDependentID.
        nvpList.add(new BasicNameValuePair("hospitalCode", hospitalCode));

        nvpList.add(new BasicNameValuePair("clinicCode", clinicCode));
        nvpList.add(new BasicNameValuePair("isForDependent", dependentFlag));
        nvpList.add(new BasicNameValuePair("encryptedDependentID", encryptedDependentId));

        nvpList.add(new BasicNameValuePair("defaultApptSeq", defaultApptSeq));




        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());

        return client.request(WebServiceClient.ServiceCall.GENERICCALL,
                nvpList);
    }

    /*==========================================================
                                On Background
     ==========================================================*/
    @Override
    protected Object doInBackground(Object... params) {
        // Arrays.copyOf converts the arguments to String[], and a non-String argument throws
        // ArrayStoreException; callService does not read them.
        JSONObject result = callService(Arrays.copyOf(params, params.length, String[].class));
        return result;
    }

    /*==========================================================
                                On Post Execute
     ==========================================================*/
    @Override
    protected void onPostExecute(Object obj) {
        handleResult((JSONObject) obj);
    }

    /*==========================================================
                                On Pre Execute
     ==========================================================*/
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown after the base pre-execute work and dismissed in handleResult.
        showProgressDialog();
    }


}
