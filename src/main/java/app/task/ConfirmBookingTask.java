/*
 * Submits a chosen staff clinic slot through the ConfirmBookingWithDependent method and moves the
 * user to StaffClinicBookingConfirmActivity with the outcome. onPreExecute shows a progress dialog
 * that can't be cancelled, callService posts the booking fields with the date sent as reservedDtm,
 * and handleResult dismisses the dialog before calling the base dispatchResult. A parsed success
 * response opens the confirm screen and finishes this activity. So do the four booking error codes
 * flagged N; other errors go to the base handler. There is no caller callback, so the started
 * intent carries the result forward.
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
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicBookingConfirmActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmBookingTask extends BaseServiceTask {
    protected Activity activity;
    ProgressDialog progressDialog;
    AppUtils appLogger;

    String apiService = "mSHRService";
    String apiMethod = "ConfirmBookingWithDependent";
    String hospitalCode ;
    String clinicCode ;
    String clinicShortName ;
    String previousApptSeq  ;
    String confirmBookingDate  ;
    String displayColor ;
    String pressButton;
    String fromActivity;
    String isForDependent = "";
    String encryptedDependentId = "";
    /**
     * dependentName is sent to the server and also forwarded to the confirm screen on both the
     * success and the failure branch.
     */
    String dependentName = "";


    private final String idForAppKey = "IDForApp";
    private final String deviceIdKey = "DeviceID";
    private final String actionTypeKey = "ActionType";

    /**
     * The argument order differs from CheckSlotTask: Staff_Clinic_Code and Confirm_Booking_date
     * come before Hpcode and Cspcode. All the arguments are Strings, so a positional mix-up still
     * compiles.
     */
    public ConfirmBookingTask(Activity activity,
                              String Staff_Clinic_Code,
                              String Confirm_Booking_date,
                              String Hpcode,
                              String Cspcode,
                              String apptSeq,
                              String displayColor,
                              String pressButton,
                              String fromActivity,
                              String isForDependent,
                              String encryptedDependentId,
                              String dependentName) {
        // call super constructor
        super(activity);
        this.appLogger = AppUtils.getInstance(activity);
        this.activity = activity;
        this.hospitalCode = Hpcode;
        this.clinicCode = Cspcode;
        this.previousApptSeq = apptSeq;
        this.clinicShortName = Staff_Clinic_Code;
        this.confirmBookingDate = Confirm_Booking_date;
        this.displayColor = displayColor;
        this.pressButton = pressButton;
        this.fromActivity = fromActivity;
        this.isForDependent = isForDependent;
        this.encryptedDependentId = encryptedDependentId;
        this.dependentName = dependentName;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this.activity);

        String msg = StringResources.getString("processing_msg",activity);

        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void handleResult(JSONObject response) {
        super.handleResult(response);

        // progressDialog is created in onPreExecute. It is dismissed before dispatch so that it is
        // closed before the confirm screen starts.
        progressDialog.dismiss();

        super.dispatchResult(response, (Activity) this.getContext(), this.getContext().getClass().getSimpleName());
    }
    @Override
    public void handleErrorInfo(JSONObject result, String resultMethod){
        try {
            // Only the first errorInfo entry is read. A missing array, an empty array, or a
            // missing errCode, errMsg or errMsgChi throws JSONException, which is logged, and
            // nothing else happens.
            JSONArray respErrorInfo = result.getJSONArray("errorInfo");
            JSONObject respErrorInfo0 = respErrorInfo.getJSONObject(0);
            String errCode = respErrorInfo0.getString("errCode");
            String errMsg = respErrorInfo0.getString("errMsg");
            String errMsgChi = respErrorInfo0.getString("errMsgChi");

            // This stays null when the key is absent, which sends the error to the base handler,
            // because only "N" selects the confirm-screen branch.
            String generalHandling = null;
            if(respErrorInfo0.has("generalHandling")){
                generalHandling = respErrorInfo0.getString("generalHandling");
            }
            // With generalHandling N, all four codes (E00001, E00002, E00003 and E90001-TAS) open
            // the confirm screen. Unlike CheckSlotTask, E00003 does not get an in-place dialog
            // here.
            if(("N".equals(generalHandling)) &&
                    (errCode.equals("E00001") ||
                            ((errCode.equals("E00002") ||
                                    (errCode.equals("E00003") || (errCode.equals("E90001-TAS"))))))){

                Intent intent = new Intent();
                intent.setClass(this.activity, StaffClinicBookingConfirmActivity.class);
                CryptoHelper camper= new CryptoHelper();
                // isSuccess is the literal "Error" here, while the success hook forwards the
                // server's own value. Every extra reaches the confirm screen encrypted by
                // CryptoHelper.
                intent.putExtra("isSuccess", camper.encryptString("Error"));
                intent.putExtra("errorCode", camper.encryptString(errCode));
                intent.putExtra("errorMsg", camper.encryptString(errMsg));
                intent.putExtra("errorMsgChi", camper.encryptString(errMsgChi));
                intent.putExtra("Clinic_Short_Name", camper.encryptString(this.clinicShortName));
                intent.putExtra("fromActivity", camper.encryptString(fromActivity));
                this.activity.startActivity(intent);
                this.activity.finish();
            } else {
                super.handleErrorInfo(result, resultMethod);
            }


        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException we) {
            // This is only logged, so a window-token failure during error handling ends without
            // any further action.
            AppUtils.logError(we.toString());
        }
    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultMethod) {
        super.handleSuccessResult(result, resultMethod);
        try {
            // All three keys must be present. A missing one throws JSONException, which is logged,
            // and no screen is opened, so the user stays on this activity.
            String resultCode = result.getString("resultCode");
            String returnMessage = result.getString("returnMessage");
            String isSuccess = result.getString("isSuccess");

            CryptoHelper camper= new CryptoHelper();
            Intent intent = new Intent();
            intent.setClass(this.activity, StaffClinicBookingConfirmActivity.class);
            // Only the exact string "Y" counts as success. For example, "N" or "y" takes the
            // failure branch, which forwards the server's resultCode and returnMessage instead of
            // the slot details.
            if(isSuccess.equals("Y")){
                intent.putExtra("isSuccess", camper.encryptString(isSuccess));
                // The success branch adds an Entry marker of ConfirmBooking and the slot details:
                // date, display colour, hospital, clinic, sequence and the dependent flag. The
                // failure branch leaves these out.
                intent.putExtra("Entry", camper.encryptString("ConfirmBooking"));
                intent.putExtra("Clinic_Short_Name", camper.encryptString(this.clinicShortName));
                intent.putExtra("Confirm_Booking_date", camper.encryptString(this.confirmBookingDate));

                intent.putExtra("displayColor",camper.encryptString(this.displayColor));

                intent.putExtra("fromActivity",camper.encryptString(this.fromActivity));

                intent.putExtra("hospitalCode", camper.encryptString(this.hospitalCode));
                intent.putExtra("clinicCode", camper.encryptString(this.clinicCode));
                intent.putExtra("apptSeq",camper.encryptString(this.previousApptSeq));
                intent.putExtra("isForDependent", camper.encryptString(this.isForDependent));
                intent.putExtra("dependentName", camper.encryptString(this.dependentName));
            }else {
                intent.putExtra("isSuccess", camper.encryptString(isSuccess));
                intent.putExtra("Clinic_Short_Name", camper.encryptString(this.clinicShortName));

                intent.putExtra("resultCode", camper.encryptString(resultCode));
                intent.putExtra("returnMessage", camper.encryptString(returnMessage));
                intent.putExtra("fromActivity", camper.encryptString(this.fromActivity));
                intent.putExtra("dependentName", camper.encryptString(this.dependentName));
            }
            // Both branches start the confirm screen and finish this activity. After a parsed
            // success response, no further work happens on this screen.
            this.activity.startActivity(intent);
            this.activity.finish();

        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }

    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.NO_SERVICE, true);
    }

    protected JSONObject callService(String... args) {
        // The booking date is sent under reservedDtm, and no search time is included in this
        // request. The varargs are not read.
        List<BasicNameValuePair> nameValuePairList = this.buildRequestParams(this.apiService, this.apiMethod, this.getContext());
        nameValuePairList.add(new BasicNameValuePair("hospitalCode", this.hospitalCode));
        nameValuePairList.add(new BasicNameValuePair("clinicCode", this.clinicCode));
        nameValuePairList.add(new BasicNameValuePair("previousApptSeq", this.previousApptSeq));
        nameValuePairList.add(new BasicNameValuePair("isForDependent", this.isForDependent));
        nameValuePairList.add(new BasicNameValuePair("encryptedDependentID", this.encryptedDependentId));
        nameValuePairList.add(new BasicNameValuePair("dependentName", this.dependentName));
        nameValuePairList.add(new BasicNameValuePair("reservedDtm", this.confirmBookingDate));

        WebServiceClient debugObj_WebserviceHander = new WebServiceClient(this.getContext());
        debugObj_WebserviceHander.storeValue(null,this.getContext());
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
        super.onPreExecute();
        this.showProgressDialog();
    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        Intent intent = new Intent(this.activity, SecondPwdActivity.class);
        PreferenceEntry preferenceEntry = new PreferenceEntry(false, "LoginState", false);

        PreferenceStore.writeSetting(1, preferenceEntry, 2, (this.activity).getBaseContext());

        preferenceEntry = new PreferenceEntry(false, "lastAccess", "");

        PreferenceStore.writeSetting(1, preferenceEntry, 1, (this.activity).getBaseContext());

        // This is the same session reset as in CheckSlotTask, but only pressButton is forwarded
        // encrypted. It goes with the StaffClinicBooking marker and request code 200.
        CryptoHelper camper=new CryptoHelper();
        intent.putExtra("pressButton", camper.encryptString(pressButton));
        intent.putExtra("StaffClinicBooking","StaffClinicBooking");
        this.activity.startActivityForResult(intent,200);
    }

}
