/*
 * Asks the server, through the CheckSlotWithDependent method, whether a staff clinic slot can be
 * taken, and reports the answer to the caller's JsonCallback. onPreExecute shows a progress dialog
 * that the user can't cancel, doInBackground runs callService to post the hospital, clinic,
 * previous sequence, search time and dependent fields, and onPostExecute hands the JSON to
 * handleResult. handleResult dismisses the dialog and passes the response to the base
 * dispatchResult. The overridden success and error hooks both end by calling the JsonCallback;
 * some error codes first show an alert or open the booking confirm screen. An invalid session
 * sends the user to SecondPwdActivity with the values needed to search again.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialog.AlertCallback;
import app.dialog.AlertInfo;
import app.dialog.ErrorDialog;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import analytics.Analytics;
import analytics.CrashLogger;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicBookingConfirmActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckSlotTask extends BaseServiceTask {
    protected Activity activity;
    ProgressDialog progressDialog;
    AppUtils appLogger;

    /**
     * Both hooks call this without a null check, and the constructor stores whatever it is given,
     * so the caller must pass a non-null handler.
     */
    private JsonCallback resultHandler = null;
    String apiService = "mSHRService";
    String apiMethod = "CheckSlotWithDependent";
    String hospitalCode ;
    String clinicCode ;
    String clinicShortName ;
    String previousApptSeq  ;
    String searchDateTime  ;
    /**
     * handleErrorInfo compares this with "Y". The constructor replaces the empty default with its
     * argument, so passing null makes that comparison throw NullPointerException.
     */
    String isForDependent = "";
    String encryptedDependentId = "";
    WeakReference activityRef;
    String pressButton;
    String fromActivity;

    private final String idForAppKey = "IDForApp";
    private final String deviceIdKey = "DeviceID";
    private final String actionTypeKey = "ActionType";

    /**
     * Hpcode becomes hospitalCode, Cspcode becomes clinicCode and Staff_Clinic_Code becomes
     * clinicShortName. All the arguments are Strings, so a swapped position still compiles.
     * clinicShortName is not sent to the server; it only travels in the confirm-screen intent.
     */
    public CheckSlotTask(Activity activity,
                         String Hpcode,
                         String Cspcode,
                         String Staff_Clinic_Code,
                         String apptSeq,
                         String searchDateTime,
                         String pressButton,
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
        this.searchDateTime = searchDateTime;
        activityRef = new WeakReference<Activity>(activity);
        this.pressButton = pressButton;
        this.fromActivity = fromActivity;
        this.resultHandler = resultHandler;
        this.isForDependent = isForDependent;
        this.encryptedDependentId = encryptedDependentId;
    }

    /**
     * A new dialog is made on each run and kept in progressDialog so that handleResult can dismiss
     * it. It can't be cancelled, so it stays up until handleResult runs.
     */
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

        // The dialog is dismissed before dispatch, so it is gone before any alert or activity
        // started by the hooks. progressDialog is only set in onPreExecute, so handleResult
        // depends on that having run.
        progressDialog.dismiss();

        // The cast requires the task's context to be an Activity. That activity's simple class
        // name is passed as the tag.
        super.dispatchResult(response, (Activity) this.getContext(), this.getContext().getClass().getSimpleName());
    }

    @Override
    public void handleErrorInfo(JSONObject result, String resultMethod) {
        try {
            // Only the first errorInfo entry is read. A missing errorInfo array, an empty array,
            // or a missing errCode, errMsg or errMsgChi throws JSONException. The exception is
            // logged below, and resultHandler is then not called.
            JSONArray respErrorInfo = result.getJSONArray("errorInfo");
            JSONObject respErrorInfo0 = respErrorInfo.getJSONObject(0);
            String errCode = respErrorInfo0.getString("errCode");
            String errMsg = respErrorInfo0.getString("errMsg");
            String errMsgChi = respErrorInfo0.getString("errMsgChi");

            // This stays null when the key is absent, and "N".equals(null) is false. Such errors
            // therefore always take the base handling branch.
            String generalHandling = null;
            if (respErrorInfo0.has("generalHandling")) {
                generalHandling = respErrorInfo0.getString("generalHandling");
            }

            // E00003 with generalHandling N keeps the user on this screen. An error dialog is
            // shown and an analytics event records the message text.
            if ("N".equals(generalHandling) && errCode.equals("E00003")) {
                String caller = CrashLogger.getTag(resultMethod);

                AlertInfo alertInfo = new AlertInfo();
                alertInfo.setErrorCode(errCode);
                alertInfo.setErrorMessage(errMsg);
                alertInfo.setErrorMessageChi(errMsgChi);
                alertInfo.setCaller(caller);

                ErrorDialog alertHelper = new ErrorDialog(this.activity, alertInfo);
                alertHelper.createDialog(resultMethod).show();


                // The logged text is errMsg only when the language equals the string form of
                // MyApplication.Language.en. Any other language value, including a different
                // spelling, logs errMsgChi.
                String currentLocale = new LanguageSetting(activity).getLanguage();
                String message;
                if (currentLocale.equals(String.valueOf(MyApplication.Language.en))) {
                    message = errMsg;
                } else {
                    message = errMsgChi;
                }


                // Dependent bookings log 00021 at once and 00022 when the dialog is dismissed.
                // Other bookings log 00009 and 00010. Every event is logged under A6003.
                if (isForDependent.equals("Y")) {
                    Analytics.logEvent("A6003", "00021", "msg = "+ message);
                    alertHelper.setListener(new AlertCallback() {
                        @Override
                        public void onDismiss(AlertInfo info) {
                            Analytics.logEvent("A6003", "00022", "");
                        }
                    });
                }else {
                    Analytics.logEvent("A6003", "00009", "msg = "+ message);
                    alertHelper.setListener(new AlertCallback() {
                        @Override
                        public void onDismiss(AlertInfo info) {
                            Analytics.logEvent("A6003", "00010", "");
                        }
                    });
                }
            } else if ("N".equals(generalHandling) && (errCode.equals("E00001") || errCode.equals("E00002") || errCode.equals("E90001-TAS"))) {
                // E00001, E00002 and E90001-TAS with generalHandling N leave the slot flow.
                // StaffClinicBookingConfirmActivity is opened with isSuccess set to "Error", both
                // error texts, the clinic short name and fromActivity, each encrypted with
                // CryptoHelper. This activity then finishes.
                Intent intent = new Intent();
                intent.setClass(this.activity, StaffClinicBookingConfirmActivity.class);
                CryptoHelper cryptoHelper = new CryptoHelper();
                intent.putExtra("isSuccess", cryptoHelper.encryptString("Error"));
                intent.putExtra("errorCode", cryptoHelper.encryptString(errCode));
                intent.putExtra("errorMsg", cryptoHelper.encryptString(errMsg));
                intent.putExtra("errorMsgChi", cryptoHelper.encryptString(errMsgChi));
                intent.putExtra("Clinic_Short_Name",cryptoHelper.encryptString(this.clinicShortName));
                intent.putExtra("fromActivity", cryptoHelper.encryptString(this.fromActivity));
                this.activity.startActivity(intent);
                this.activity.finish();

            } else {
                super.handleErrorInfo(result, resultMethod);
            }

            // This runs after every branch that did not throw, including after the confirm screen
            // was started and this activity finished. The callback therefore gets the error result
            // in all three cases.
            this.resultHandler.onResult(result);

        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException we) {
            // Showing the ErrorDialog throws BadTokenException when the activity's window is no
            // longer valid. The exception is only logged, and resultHandler is skipped.
            AppUtils.logError(we.toString());
        }
    }
    @Override
    public void handleSuccessResult(JSONObject result, String resultMethod){
        super.handleSuccessResult(result, resultMethod);
        try {


            // Both keys are required. If either is missing, getString throws, the exception is
            // logged and resultHandler is not called. The callback receives the whole result
            // object, not these two strings.
            String reservedDateTime_response = result.getString("reservedDateTime");
            String reservedApptSeq_response = result.getString("reservedApptSeq");

            this.resultHandler.onResult(result);

        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }
    }
    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        // Turns on the invalid-session and no-service handler keys in addition to whatever the
        // base registration sets.
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.NO_SERVICE, true);
    }

    protected JSONObject callService(String... args) {
        // The list starts with what buildRequestParams returns for the mSHRService service and the
        // CheckSlotWithDependent method, and the slot fields are appended after it. The varargs
        // are not read.
        List<BasicNameValuePair> nameValuePairList = this.buildRequestParams(this.apiService, this.apiMethod, this.getContext());
        nameValuePairList.add(new BasicNameValuePair("hospitalCode", this.hospitalCode));
        nameValuePairList.add(new BasicNameValuePair("clinicCode", this.clinicCode));
        nameValuePairList.add(new BasicNameValuePair("previousApptSeq", this.previousApptSeq));
        nameValuePairList.add(new BasicNameValuePair("searchDateTime", this.searchDateTime));
        nameValuePairList.add(new BasicNameValuePair("isForDependent", this.isForDependent));
        nameValuePairList.add(new BasicNameValuePair("encryptedDependentID", this.encryptedDependentId));


        WebServiceClient debugObj_WebserviceHander = new WebServiceClient(this.getContext());
        debugObj_WebserviceHander.storeValue(null,this.getContext());
        // The request is sent as a GENERICCALL. The returned JSONObject becomes the object that
        // onPostExecute receives.
        return debugObj_WebserviceHander.request(WebServiceClient.ServiceCall.GENERICCALL, nameValuePairList);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast succeeds only if the runtime array passed to execute is a String array; any
        // other array type throws ClassCastException.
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
        // Sets the stored login state to false and clears lastAccess before sending the user to
        // the second-password screen.
        Intent intent = new Intent(this.activity, SecondPwdActivity.class);
        PreferenceEntry preferenceEntry = new PreferenceEntry(false, "LoginState", false);

        PreferenceStore.writeSetting(1, preferenceEntry, 2, (this.activity).getBaseContext());

        preferenceEntry = new PreferenceEntry(false, "lastAccess", "");

        PreferenceStore.writeSetting(1, preferenceEntry, 1, (this.activity).getBaseContext());

        // pressButton and searchDateTime are encrypted into the intent, along with a plain
        // StaffClinicBooking marker. SecondPwdActivity's result returns to this activity's
        // onActivityResult with request code 200.
        CryptoHelper camper=new CryptoHelper();
        intent.putExtra("pressButton", camper.encryptString(pressButton));
        intent.putExtra("searchDateTime", camper.encryptString(searchDateTime));
        intent.putExtra("StaffClinicBooking","StaffClinicBooking");
        this.activity.startActivityForResult(intent,200);
    }

}
