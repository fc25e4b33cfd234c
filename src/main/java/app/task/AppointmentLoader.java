/*
 * Fetches one appointment record from the web service as a background task and hands the JSON
 * reply to a callback supplied by the caller. onPreExecute shows a progress indicator.
 * doInBackground builds the request from the hospital, clinic, sequence and dependent values given
 * to the constructor. onPostExecute hides the indicator and passes the reply to the inherited
 * dispatchResult. handleSuccessResult and onInvalidSession override base-class hooks; the
 * invalid-session hook clears the stored login state and opens the second-password screen.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import app.callback.JsonCallback;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.MyAppointment.MyAppointment;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.List;

import org.json.JSONObject;

public class AppointmentLoader extends BaseServiceTask {


    /**
     * serviceName and methodName go to buildRequestParams and name the remote operation that the
     * request targets.
     */
    private final String serviceName = "mSHRService";
    private final String methodName = "GetApptByApptSeq";

    private String hospitalCode;
    private String clinicCode;
    private String apptSeq;
    private String isForDependent;


    private String source;



    /**
     * Rebuilt from scratch on each requestAppointment call, so values from an earlier request
     * never carry over.
     */
    List requestParams;
    Activity hostActivity;
    String statusMessage = "HAHA";

    MyAppointment appointment;

    ProgressBar progressBar;
    ProgressDialog progressDialog;
    AppUtils appUtils;
    private JsonCallback callback;
    String logTag = "tag";
    LanguageSetting languageSetting;

    private int acceptAttemptCount;
    String errorText = "";


    /**
     * source must not be null, because onInvalidSession calls source.equals on it.
     */
    public AppointmentLoader(Activity activity, String hospitalCode, String clinicCode, String apptSeq, String isForDependent,String source,
                             JsonCallback callback) {
        super(activity);
        this.hospitalCode = hospitalCode;
        this.clinicCode = clinicCode;
        this.apptSeq = apptSeq;
        this.isForDependent =isForDependent;
        this.source =source;
        this.callback = callback;
        hostActivity = activity;
        appUtils = AppUtils.getInstance(activity);
        // Resets the message to empty, replacing the field's initial value.
        statusMessage = "";
        loadingHelper = new ApiClient(activity);

        languageSetting = new LanguageSetting(activity);
        // The stored setting must be a String that holds an integer. The cast fails on any other
        // type, and Integer.parseInt throws NumberFormatException on non-numeric text.
        acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, activity).getValue());

    }

    /**
     * Chooses one of two indicators. When appointment is set, its inline progress bar is shown.
     * Otherwise a modal, non-cancelable dialog opens on the host activity. When both are null,
     * nothing is shown.
     */
    private void showProgress() {
        if (appointment != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        } else if (hostActivity != null) {
            progressDialog = new ProgressDialog(hostActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            String msg = StringResources.getString("processing_msg", hostActivity);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    /**
     * The progress bar is checked before the dialog, so only one indicator is hidden even if both
     * were set.
     */
    @Override
    protected void handleResult(JSONObject json) {
        super.handleResult(json);
        // The context name sent to the dispatcher comes from the appointment screen when one is
        // set, and from the host activity otherwise.
        Activity ctx = appointment != null ?
                appointment : hostActivity;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setIndeterminate(false);
        } else if (progressDialog != null) {
            progressDialog.setIndeterminate(false);
            progressDialog.dismiss();
        }

        // Passes the fully qualified class name, where the other loaders pass getSimpleName.
        super.dispatchResult(json, hostActivity,ctx.getClass().getName());
    }

    /**
     * LoginState and lastAccess are reset before the password screen starts, so the stored session
     * state is already cleared when that screen reads it.
     */
    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        Intent intent = new Intent(hostActivity,
                SecondPwdActivity.class);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false,
                        "LoginState", Boolean.FALSE), 2,
                hostActivity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false,
                        "lastAccess", ""), 1,
                hostActivity.getBaseContext());
        // The extra tells the password screen which flow started it: "Notification" when source
        // equals that text, and the booking-confirmation key in every other case.
        if(source.equals("Notification")){
            intent.putExtra("Notification", "Notification");

        }else {
            intent.putExtra("StaffClinicBookingConfirmActivity", "StaffClinicBookingConfirmActivity");

        }
        // Request code 200 comes back to the host activity's onActivityResult when the password
        // screen finishes.
        hostActivity.startActivityForResult(
                intent, 200);
    }

    /**
     * Clears the app-wide resultList and then forwards the reply unchanged to the callback. Unlike
     * the sibling loaders, it does not call the super implementation.
     */
    @Override
    public void handleSuccessResult(JSONObject json, String header) {
        MyApplication.resultList.clear();

        callback.onResult(json);


    }

    /**
     * On top of the base defaults, this enables handling for an invalid session and for a missing
     * service.
     */
    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
    }

    /**
     * The args are ignored. The base service and method entries come first, then the four
     * appointment fields as name/value pairs, and the call goes out as APPOINTMENTLIST.
     */
    protected JSONObject requestAppointment(String... args) {
        Activity ctx = appointment != null ?
                appointment : hostActivity;
        requestParams = buildRequestParams(serviceName, methodName,ctx);
        requestParams.add(new BasicNameValuePair("hospitalCode", hospitalCode));
        requestParams.add(new BasicNameValuePair("clinicCode", clinicCode));
        requestParams.add(new BasicNameValuePair("apptSeq", apptSeq));
        requestParams.add(new BasicNameValuePair("isForDependent", isForDependent));


        WebServiceClient client = new WebServiceClient(ctx);
        client.storeValue(null,ctx);
        return client.request(WebServiceClient.ServiceCall.APPOINTMENTLIST, requestParams);
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // Arrays.copyOf with String[].class turns the Object[] into a String[]. It throws
        // ArrayStoreException if any element is not a String.
        return requestAppointment(java.util.Arrays.copyOf(args, args.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
    }


}
