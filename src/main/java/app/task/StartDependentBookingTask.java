/*
 * Asks the web service to start a booking for a clinic, optionally for a dependent, and opens the
 * staff clinic booking screen with the result. onPreExecute shows a non-cancelable progress
 * dialog, doInBackground sends the request, and onPostExecute hands the JSON to handleResult,
 * which dismisses that dialog and passes the response to the base class's dispatchResult. A
 * successful reply is unpacked in handleSuccessResult, and every value is encrypted into Intent
 * extras for StaffClinicBookingActivity. An invalid session clears the login state and sends the
 * user to SecondPwdActivity instead.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import analytics.Analytics;
import app.model.AppointmentDetail;
import app.model.ParcelHelper;
import org.apache.http.message.BasicNameValuePair;
import app.dialogs.StringResources;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicBookingActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartDependentBookingTask extends BaseServiceTask {

    String methodName = "StartBookingWithDependent";
    String serviceName = "mSHRService";
    ProgressDialog progressDialog;
    protected Activity hostActivity;
    /**
     * Request inputs set by the constructors; pressButton is only forwarded to SecondPwdActivity
     * when the session is invalid.
     */
    String hospitalCode, clinicCode, previousApptSeq, pressButton, entry;
    String noOfAvailableDate, reservedApptSeq, reservedDateTime, reservedDateTimeFormat, availableDateFormat;
    AppUtils helper;
    private final String idForAppKey = "IDForApp";
    private final String deviceIdKey = "DeviceID";
    private final String actionTypeKey = "ActionType";
    private AppointmentDetail appointmentDetail;
    String isDependent = "";
    String encryptedDependentId = "";
    String dependentName = "";
    String selectedHospital = "";

    public StartDependentBookingTask(Activity activity, String hospitalCode, String clinicCode, String previousApptSeq, AppointmentDetail appointmentDetail, String pressButton, String entry, String isDependent, String encryptedDependentId, String dependentName, String selectedHospital) {
        super(activity);
        helper = AppUtils.getInstance(activity);
        this.hostActivity = activity;
        this.hospitalCode = hospitalCode;
        this.clinicCode = clinicCode;
        this.appointmentDetail = appointmentDetail;
        this.previousApptSeq = previousApptSeq;
        this.pressButton = pressButton;
        this.entry = entry;
        this.isDependent=isDependent;
        this.encryptedDependentId=encryptedDependentId;
        this.dependentName = dependentName;
        this.selectedHospital = selectedHospital;
    }

    /**
     * Same as the full constructor, except selectedHospital defaults to hospitalCode, so the
     * booking screen gets the request hospital as the selected one.
     */
    public StartDependentBookingTask(Activity activity, String hospitalCode, String clinicCode, String previousApptSeq, AppointmentDetail appointmentDetail, String pressButton, String entry, String isDependent, String encryptedDependentId, String dependentName) {
        super(activity);
        helper = AppUtils.getInstance(activity);
        this.hostActivity = activity;
        this.hospitalCode = hospitalCode;
        this.clinicCode = clinicCode;
        this.appointmentDetail = appointmentDetail;
        this.previousApptSeq = previousApptSeq;
        this.pressButton = pressButton;
        this.entry = entry;
        this.isDependent=isDependent;
        this.encryptedDependentId=encryptedDependentId;
        this.dependentName = dependentName;
        this.selectedHospital = hospitalCode;
    }

    /**
     * Uses standard Java serialization, so obj and everything it references must be Serializable
     * or writeObject throws NotSerializableException. Here it is only given an ArrayList of
     * Strings, whose bytes are then encrypted as a single extra.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(hostActivity);
        String message = StringResources.getString("processing_msg", hostActivity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);
        // The dialog created in onPreExecute is dismissed before dispatching, so it is gone
        // whichever handler the response reaches.
        progressDialog.dismiss();
        super.dispatchResult(result, (Activity) getContext(), getContext()
                .getClass().getSimpleName());
    }

    @Override
    public void handleErrorInfo(JSONObject serviceResponse, String requestSource) {
        super.handleErrorInfo(serviceResponse, requestSource);
        // After the base error handling, a fixed analytics event is logged on every error
        // response.
        Analytics.logEvent("A5002", "00100", "Key=from Edit button");
    }

    @Override
    public void handleSuccessResult(JSONObject jo, String serviceName) {
        super.handleSuccessResult(jo, serviceName);
        try {
            // getString and getJSONArray throw JSONException when noOfAvailableDate,
            // reservedDateTime, reservedApptSeq or availableDate is missing. The catch below then
            // logs the exception and the booking screen is not opened.
            String noOfAvaibale = jo.getString("noOfAvailableDate");
            String reserDT = jo.getString("reservedDateTime");
            String reservedAppt = jo.getString("reservedApptSeq");
            // Both format keys are optional; when absent, the field keeps its earlier value, which
            // is null on a fresh task.
            if (jo.has("availableDateFormat")) {
                availableDateFormat = jo.getString("availableDateFormat");
            }
            if (jo.has("reservedDateTimeFormat")) {
                reservedDateTimeFormat = jo.getString("reservedDateTimeFormat");
            }
            JSONArray array = jo.getJSONArray("availableDate");
            List<String> availableDateList = new ArrayList<String>();
            // Copies the JSON array in order; for example a three-element availableDate array
            // gives a three-element list, and an empty array gives an empty list that is still
            // serialized and sent.
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String availableDate = String.valueOf(array.getString(i));
                    availableDateList.add(availableDate);
                }
            }
            Intent bookingDetailintent = new Intent(hostActivity,
                    StaffClinicBookingActivity.class);
            // Every String extra and the serialized date list go through this one CryptoHelper, so
            // the booking activity must decrypt each of them. AppointmentDetail is the only extra
            // passed without encryption.
            CryptoHelper crypto=new CryptoHelper();
            bookingDetailintent.putExtra("clinicCode", crypto.encryptString(clinicCode));
            bookingDetailintent.putExtra("hospitalCode", crypto.encryptString(hospitalCode));
            bookingDetailintent.putExtra("Entry", crypto.encryptString(entry));
            bookingDetailintent.putExtra("previousApptSeq", crypto.encryptString(previousApptSeq));
            bookingDetailintent.putExtra("noOfAvailableDate", crypto.encryptString(noOfAvaibale));
            bookingDetailintent.putExtra("reservedApptSeq", crypto.encryptString(reservedAppt));
            bookingDetailintent.putExtra("reservedDateTime", crypto.encryptString(reserDT));
            bookingDetailintent.putExtra("reservedDateTimeFormat", crypto.encryptString(reservedDateTimeFormat));
            bookingDetailintent.putExtra("AppointmentDetail", ParcelHelper.identity(appointmentDetail));
            byte[] serializedList = StartDependentBookingTask.serialize(availableDateList);
            bookingDetailintent.putExtra("availableDateList", crypto.encryptBytes(serializedList));
            bookingDetailintent.putExtra("availableDateFormat", crypto.encryptString(availableDateFormat));
            bookingDetailintent.putExtra("DependentName", crypto.encryptString(dependentName));
            bookingDetailintent.putExtra("IsDependent", crypto.encryptString(isDependent));
            bookingDetailintent.putExtra("EncryptedDependentID", crypto.encryptString(encryptedDependentId));
            bookingDetailintent.putExtra("selectedHospital", crypto.encryptString(selectedHospital));
            // Request code 202 identifies the result of the booking screen in the host activity's
            // onActivityResult.
            hostActivity.startActivityForResult(
                    bookingDetailintent, 202);

        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (IOException e) {
            AppUtils.logError(e.toString());
        }
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        // Enables the invalid-session handler for this task, which is what makes onInvalidSession
        // below take effect.
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
    }

    /**
     * The varargs params are ignored; the request is built only from fields set by the
     * constructor. The amendment flag is always sent as "Y".
     */
    protected JSONObject requestBookingInfo(String... params) {

        List requestParameters = buildRequestParams(serviceName, methodName, getContext());
        requestParameters.add(new BasicNameValuePair("hospitalCode", hospitalCode));
        requestParameters.add(new BasicNameValuePair("clinicCode", clinicCode));
        requestParameters.add(new BasicNameValuePair("amendment", "Y"));
        requestParameters.add(new BasicNameValuePair("isForDependent", isDependent));
        requestParameters.add(new BasicNameValuePair("encryptedDependentID", encryptedDependentId));
        WebServiceClient requestClient = new WebServiceClient(getContext());
        requestClient.storeValue(null, getContext());
        return requestClient.request(WebServiceClient.ServiceCall.GENERICCALL, requestParameters);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The executor's arguments are only cast and passed on; requestBookingInfo does not read
        // them.
        return requestBookingInfo((String[]) params);
    }

    @Override
    protected void onPostExecute(Object obj) {
        // The result is cast to JSONObject because requestBookingInfo returns the service client's
        // JSON reply.
        handleResult((JSONObject) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so progressDialog is set before
        // handleResult dismisses it.
        showProgressDialog();
    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
        // Marks the user as logged out and clears lastAccess before launching re-authentication.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, hostActivity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, getContext());
        CryptoHelper crypto=new CryptoHelper();
        // The pressed button is forwarded encrypted, and request code 200 lets the host activity
        // distinguish this return from the booking result (202).
        intent.putExtra("pressButton",crypto.encryptString(pressButton));
        intent.putExtra("MyAppointmentDetail", "MyAppointmentDetail");
        hostActivity.startActivityForResult(intent,200);
    }
}
