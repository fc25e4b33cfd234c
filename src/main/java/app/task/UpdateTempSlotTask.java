/*
 * Sends an update for a temporarily reserved time slot, identified by apptSeq, to the web service
 * in the background, behind a progress dialog. handleResult dismisses the dialog and lets the base
 * class dispatch the reply, and a success goes to the JsonCallback given to the constructor. An
 * invalid session clears the stored login state and opens SecondPwdActivity with the encrypted
 * pressed-button value.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import app.webservice.WebServiceClient;

import app.callback.JsonCallback;

import hk.org.ha.mshr.SecondPwdActivity;

import java.util.List;

import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

/**
 * Task class used for updating a temporarily reserved time slot on server.<br>
 * Handle for processing bar display and perform the actual update.<br>
 */
public class UpdateTempSlotTask extends BaseServiceTask {

    ProgressDialog progressDialog;
    protected Activity activity;
    AppUtils prefs;
    String serviceName = "mSHRService";
    String serviceMethod = "UpdateTempReservedTimeSlot";
    
    private final String keyIdForApp = "IDForApp";
    private final String keyDeviceId = "DeviceID";
    private final String keyActionType = "ActionType";

    /**
     * Used only on an invalid session, where it is encrypted into the pressButton extra.
     */
    String pressButtonValue;
    /**
     * Set by the constructor; handleSuccessResult calls it without a null check, so it must not be
     * null.
     */
    private JsonCallback resultListener = null;
    String slotInfo;
    String apptSeq;

    public UpdateTempSlotTask(Activity activity,
                              String apptSeq,
                              String pressButtonValue,
                              String slotinfo,
                              JsonCallback tempReserveCallback) {
        super(activity);
        this.prefs = AppUtils.getInstance(activity);
        this.activity = activity;
        this.apptSeq = apptSeq;
        this.pressButtonValue = pressButtonValue;
        this.slotInfo = slotinfo;

        this.resultListener = tempReserveCallback;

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
        // getContext() is cast to Activity here, so the context must be an Activity.
        super.dispatchResult(result, (Activity) getContext(), getContext().getClass().getSimpleName());
    }


    /*==========================================================
                                success result
     ==========================================================*/
    @Override
    public void handleSuccessResult(JSONObject result, String serviceName) {
        super.handleSuccessResult(result, serviceName);

        // Called after base success handling with the full reply.
        resultListener.onResult(result);

    }

    /*==========================================================
                                Register Handlers
     ==========================================================*/
    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        // Session and no-service handling are enabled on top of the base handlers;
        // onInvalidSession below extends the session case.
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);

        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
    }

    /*==========================================================
                                call service
     ==========================================================*/
    protected JSONObject callService(String... params) {
        List nvpList = buildRequestParams(serviceName, serviceMethod, getContext());

        // Only apptSeq is added to the base parameters.
        nvpList.add(new BasicNameValuePair("apptSeq", apptSeq));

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
        // The cast needs the execute arguments to arrive as a String[] at runtime, or it throws
        // ClassCastException; callService ignores them.
        return callService((String[]) params);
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
    public void onInvalidSession(){
        // After base handling, the login state is set to false and lastAccess is emptied, so the
        // stored session no longer counts as logged in.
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

        CryptoHelper crypto = new CryptoHelper();
        // The pressed-button value is passed encrypted by CryptoHelper together with the
        // StaffClinicBooking extra, and request code 200 identifies the returning result.
        intent.putExtra("pressButton", crypto.encryptString(pressButtonValue));
        intent.putExtra("StaffClinicBooking",  "StaffClinicBooking");

        activity.startActivityForResult(intent, 200);
    }

}
