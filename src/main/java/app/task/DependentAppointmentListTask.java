/*
 * Fetches the dependent appointment list from the web service in the background and hands the JSON
 * reply to a JsonCallback. onPreExecute shows a progress dialog, doInBackground converts the
 * execute arguments to strings and calls callService, and onPostExecute passes the reply to
 * handleResult. handleResult dismisses the dialog and lets the base class dispatch the reply. A
 * success goes to the callback, and so does an error whose first errorInfo entry has
 * generalHandling set to N; other errors use base handling. An invalid session clears the login
 * state and opens SecondPwdActivity.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.WindowManager;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import app.webservice.WebServiceClient;

import app.callback.JsonCallback;

import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicMasterActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task class used for fetching list of dependent appointments from server.<br>
 * Handle for processing bar display and perform actual data retrieval.<br>
 */
public class DependentAppointmentListTask extends BaseServiceTask {

    ProgressDialog progressDialog;
    /**
     * Receives successful replies and errors marked N; both paths call it without a null check, so
     * it must be set.
     */
    private JsonCallback resultListener;
    Activity activity;
    AppUtils prefs;
    String serviceName = "mSHRService";
    String serviceMethod = "ViewDependentAppointmentList";

    public DependentAppointmentListTask(Activity activity, String type,
                                        JsonCallback viewAppointmentListCallback) {
        super(activity);
        this.activity = activity;
        this.resultListener = viewAppointmentListCallback;
        prefs = AppUtils.getInstance(activity);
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

        super.dispatchResult(result, activity, getContext().getClass()
                .getSimpleName());
    }


    /*==========================================================
                                Error Handling
     ==========================================================*/
    @Override
    public void handleErrorInfo(JSONObject result, String serviceName) {

        try {
            // Only the first errorInfo entry is read. An empty array, or a missing errCode, errMsg
            // or errMsgChi, throws JSONException; it is logged, and handling ends with no dialog
            // and no callback.
            JSONArray errorInfo = result.getJSONArray("errorInfo");
            String errCode, errMsg, errMsgChi, generalHandling;
            JSONObject info = errorInfo.getJSONObject(0);
            errCode = info.getString("errCode");
            errMsg = info.getString("errMsg");
            errMsgChi = info.getString("errMsgChi");

            if (info.has("generalHandling")) {
                generalHandling = info.getString("generalHandling");

                // N marks an error the caller handles, so the whole result goes to the callback
                // instead of the base error dialog; any other value, or a missing key, uses base
                // handling.
                if (generalHandling.equals("N")) {
                    CryptoHelper crypto = new CryptoHelper();
                    Intent intent = new Intent(activity, StaffClinicMasterActivity.class);
                    intent.putExtra("isSuccess", crypto.encryptString(result.getString("isSuccess")));
                    intent.putExtra("errMsg", crypto.encryptString(errMsg));
                    intent.putExtra("errMsgChi", crypto.encryptString(errMsgChi));
                    intent.putExtra("generalHandling", crypto.encryptString(generalHandling));
                    resultListener.onResult(result);
                } else {
                    super.handleErrorInfo(result, serviceName);
                }
            } else {
                super.handleErrorInfo(result, serviceName);
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException e1) {
            AppUtils.logError(e1.toString());
        }
    }

    /*==========================================================
                                success result
     ==========================================================*/
    @Override
    public void handleSuccessResult(JSONObject result, String serviceName) {
        super.handleSuccessResult(result, serviceName);
        resultListener.onResult(result);
    }

    /*==========================================================
                                Register Handlers
     ==========================================================*/
    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        // Enables session, no-service and SOAP-failure handling on top of the base handlers;
        // onInvalidSession below extends the session case.
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
    }

    /*==========================================================
                                call service
     ==========================================================*/
    protected JSONObject callService(String... params) {
        // build the request parameters
        List nvpList = buildRequestParams(serviceName, serviceMethod, getContext());

        // The request carries only the base parameters for this service and method.
        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());

        return client.request(
                WebServiceClient.ServiceCall.APPOINTMENTLIST, nvpList);
    }

    /*==========================================================
                                On Background
     ==========================================================*/
    @Override
    protected Object doInBackground(Object... params) {
        // Arrays.copyOf with String[].class copies the arguments into a String array, and a
        // non-String argument throws ArrayStoreException; callService does not read them.
        return callService(java.util.Arrays.copyOf(params, params.length, String[].class));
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
        showProgressDialog();
    }

    @Override
    public void onInvalidSession() {
        // After base handling, the login state is set to false and lastAccess is emptied before
        // the password screen opens.
        super.onInvalidSession();

        Intent intent = new Intent(activity, SecondPwdActivity.class);

        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false,
                        "LoginState", Boolean.FALSE), 2,
                activity.getBaseContext());

        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false,
                        "lastAccess", ""), 1,
                activity.getBaseContext());

        intent.putExtra("MyAppointment", "MyAppointment");

        // Started for a result with request code 200, carrying the MyAppointment extra.
        activity.startActivityForResult(intent, 200);

    }
}
