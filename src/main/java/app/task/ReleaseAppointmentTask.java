/*
 * Sends the hospital, clinic, previous sequence and dependent fields to the
 * ReleaseAppointmentWithDependent method, and hands the answer to a JsonCallback supplied by the
 * caller. onPostExecute passes the JSON to handleResult, which calls the callback itself depending
 * on the value dispatchResult returns. The success and error hooks also call the callback on their
 * own paths. No search time, booking date or dependent name is part of this request.
 */
package app.task;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.core.AppUtils;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.StaffClinic.StaffClinicBookingConfirmActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs ReleaseAppointmentWithDependent with no progress dialog. registerHandlers is not
 * overridden, so only the base handler set applies. Success, and a failure that keeps the screen,
 * go to resultHandler, and the booking error codes open the confirm screen.
 */
public class ReleaseAppointmentTask extends BaseServiceTask {
    protected Activity activity;
    AppUtils appLogger;

    String apiService = "mSHRService";
    String apiMethod = "ReleaseAppointmentWithDependent";
    String hospitalCode ;
    String clinicCode ;
    String clinicShortName ;
    String previousApptSeq  ;
    String fromActivity;
    String isForDependent = "";
    String encryptedDependentId = "";
    /**
     * Called from handleResult, from the base-handling branch of handleErrorInfo and from
     * handleSuccessResult.
     */
    private JsonCallback resultHandler = null;


    private final String idForAppKey = "IDForApp";
    private final String deviceIdKey = "DeviceID";
    private final String actionTypeKey = "ActionType";

    /**
     * The leading order is the same as in CheckSlotTask: Hpcode, Cspcode, Staff_Clinic_Code,
     * apptSeq. clinicShortName only feeds the confirm-screen intent and is not sent to the server.
     */
    public ReleaseAppointmentTask(Activity activity,
                                  String Hpcode,
                                  String Cspcode,
                                  String Staff_Clinic_Code,
                                  String apptSeq,
                                  String fromActivity,
                                  String isForDependent,
                                  String encryptedDependentId,
                                  JsonCallback resultHandler) {
        // call super constructor
        super(activity);
        this.appLogger = AppUtils.getInstance(activity);
        this.activity = activity;
        this.hospitalCode = Hpcode;
        this.clinicCode = Cspcode;
        this.clinicShortName = Staff_Clinic_Code;
        this.previousApptSeq = apptSeq;
        this.fromActivity = fromActivity;
        this.resultHandler = resultHandler;
        this.isForDependent = isForDependent;
        this.encryptedDependentId = encryptedDependentId;
    }

    private void prepareProgress() {
        // No progress dialog is shown for this request.
    }



    @Override
    protected void handleResult(JSONObject response) {
        super.handleResult(response);

        // Any non-zero return from dispatchResult sends the raw response to resultHandler here. A
        // return of 0 skips this call. No dialog needs dismissing first.
        if (super.dispatchResult(response, (Activity) this.getContext(), this.getContext().getClass().getSimpleName()) != 0) {
            this.resultHandler.onResult(response);
        }
    }
    @Override
    public void handleErrorInfo(JSONObject result, String resultMethod){
        try {
            // Only the first errorInfo entry is read. A missing array, an empty array, or a
            // missing errCode, errMsg or errMsgChi throws JSONException, which is logged and skips
            // both the confirm screen and the callback.
            JSONArray respErrorInfo = result.getJSONArray("errorInfo");
            JSONObject respErrorInfo0 = respErrorInfo.getJSONObject(0);
            String errCode = respErrorInfo0.getString("errCode");
            String errMsg = respErrorInfo0.getString("errMsg");
            String errMsgChi = respErrorInfo0.getString("errMsgChi");

            String generalHandling = null;
            if(respErrorInfo0.has("generalHandling")){
                generalHandling = respErrorInfo0.getString("generalHandling");
            }
            // All four codes with generalHandling N open the confirm screen and finish this
            // activity. This branch does not call resultHandler.
            if(("N".equals(generalHandling)) &&
                    (errCode.equals("E00001") ||
                            ((errCode.equals("E00002") ||
                                    (errCode.equals("E00003") || (errCode.equals("E90001-TAS"))))))){

                Intent intent = new Intent();
                intent.setClass(this.activity, StaffClinicBookingConfirmActivity.class);
                CryptoHelper camper= new CryptoHelper();
                intent.putExtra("isSuccess", camper.encryptString("Error"));
                intent.putExtra("errorCode", camper.encryptString(errCode));
                intent.putExtra("errorMsg", camper.encryptString(errMsg));
                intent.putExtra("errorMsgChi", camper.encryptString(errMsgChi));
                intent.putExtra("Clinic_Short_Name", camper.encryptString(this.clinicShortName));
                intent.putExtra("fromActivity", camper.encryptString(this.fromActivity));
                this.activity.startActivity(intent);
                this.activity.finish();
            } else {
                // Every other error, including one with no generalHandling key, gets the base
                // handling first and then reaches the callback with the full result.
                super.handleErrorInfo(result, resultMethod);
                this.resultHandler.onResult(result);
            }


        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException we) {
            AppUtils.logError(we.toString());
        }
    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultMethod) {
        super.handleSuccessResult(result, resultMethod);
        try {
            // Both keys must be present. If either is missing, the exception is logged and
            // resultHandler is not called. The callback receives the whole result object.
            String resultCode = result.getString("resultCode");
            String returnMessage = result.getString("returnMessage");

            // resultHandler must not be null.
            this.resultHandler.onResult(result);

        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }
    }

    protected JSONObject callService(String... args) {
        List<BasicNameValuePair> nameValuePairList = this.buildRequestParams(this.apiService, this.apiMethod, this.getContext());
        nameValuePairList.add(new BasicNameValuePair("hospitalCode", this.hospitalCode));
        nameValuePairList.add(new BasicNameValuePair("clinicCode", this.clinicCode));
        nameValuePairList.add(new BasicNameValuePair("previousApptSeq", this.previousApptSeq));
        nameValuePairList.add(new BasicNameValuePair("isForDependent", this.isForDependent));
        nameValuePairList.add(new BasicNameValuePair("encryptedDependentID", this.encryptedDependentId));

        WebServiceClient debugObj_WebserviceHander = new WebServiceClient(this.getContext());
        debugObj_WebserviceHander.storeValue(null,this.getContext());
        // Sent as a GENERICCALL. The returned JSONObject is what onPostExecute passes to
        // handleResult.
        return debugObj_WebserviceHander.request(WebServiceClient.ServiceCall.GENERICCALL, nameValuePairList);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast succeeds only if execute received a String array at runtime; any other array
        // type throws ClassCastException.
        return this.callService((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        // No dialog is created, so handleResult has nothing to dismiss.
        super.onPreExecute();
        this.prepareProgress();
    }

}
