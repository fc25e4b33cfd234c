/*
 * Loads one appointment's clinic details from mSHRService's GetApptDetailWithDependent and opens
 * MyAppointmentDetail2 with them. Callers must call setAppointmentInfo before running the task,
 * because buildRequest takes every request field from that Appointment. setFromActivity and
 * setButtonClick are optional and default to empty strings. onPreExecute shows a progress dialog
 * and doInBackground sends the request. handleResult dismisses the dialog and dispatches under the
 * name MyAppointmentDetail. The Context must be an Activity, since the detail and second-password
 * screens are started through it.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import app.model.Appointment;
import app.model.AppointmentDetail;
import app.model.ClinicInfo;
import app.model.ParcelHelper;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyAppointment.MyAppointmentDetail2;
import hk.org.ha.mshr.SecondPwdActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetailTask extends BaseServiceTask {
	
	private final String serviceName = "mSHRService";
	private final String methodName = "GetApptDetailWithDependent";
	/**
	 * Set through setAppointmentInfo. If it is still null when the task runs, buildRequest throws
	 * NullPointerException in the background step.
	 */
	private Appointment appointmentInfo;


	private Context context;
	ProgressDialog progressDialog;
	private String fromActivity = "";
	private String buttonClick = "";
	AppUtils prefs;
	
	public AppointmentDetailTask(Context c){
		super(c);
		this.context = c;
        prefs= AppUtils.getInstance(c);
	}
	@Override
	protected void handleResult(JSONObject json){
		super.handleResult(json);
		progressDialog.dismiss();
		// The fixed name MyAppointmentDetail is passed instead of the context's class name as in
		// the other tasks.
		super.dispatchResult(json,(Activity)context,"MyAppointmentDetail");
	}
	  @Override
	    public void handleSuccessResult(JSONObject json,String msg)
	    {
		  	super.handleSuccessResult(json, msg);
		  	try {
				// The original Appointment is combined with the ClinicInfo parsed from
				// appointmentDetail. A reply without that object throws JSONException, which is
				// only logged, so no screen opens.
				JSONObject appointmentDetailJson = json.getJSONObject("appointmentDetail");
				ClinicInfo appointmentDetailInfo = new ClinicInfo(appointmentDetailJson);
				AppointmentDetail appointmentDetail = new AppointmentDetail(appointmentInfo, appointmentDetailInfo);
				
				
				Intent i = new Intent(context , MyAppointmentDetail2.class );
				CryptoHelper passwordEncrypt = new CryptoHelper();
				
				// The AppointmentDetail is attached after ParcelHelper.identity is applied to it.
				i.putExtra("AppointmentDetail",ParcelHelper.identity(appointmentDetail));
				// fromActivity and buttonClick are encrypted with CryptoHelper before they are
				// attached. Request code 100 identifies the detail screen's result to the calling
				// Activity.
				i.putExtra("fromActivity", passwordEncrypt.encryptString(fromActivity));
				i.putExtra("buttonClick", passwordEncrypt.encryptString(buttonClick));
				((Activity)context).startActivityForResult(i,100);
				
			} catch (JSONException e) {
				AppUtils.logError(e.toString());
			}
	    }
	@Override
	protected void registerHandlers() {
		super.registerHandlers();
		
		// Only the invalid-session and no-service handlers are enabled. The PDF task also enables
		// FAIL_TO_INVOKE_SOAP.
		super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
		super.setHandlerEnabled(BaseServiceTask.HandlerKey.NO_SERVICE, true);
	}
	
	protected JSONObject buildRequest(String... params) {
		
		List<BasicNameValuePair> request = buildRequestParams(serviceName,methodName,context);
		request.add(new BasicNameValuePair("hospitalCode", appointmentInfo.getHospitalCd()));
		request.add(new BasicNameValuePair("localSpec", appointmentInfo.getLocalSpecCd()));
		request.add(new BasicNameValuePair("localSubSpec", appointmentInfo.getLocalSubSpecCd()));
		request.add(new BasicNameValuePair("clinicCode", appointmentInfo.getClinicCode()));
		request.add(new BasicNameValuePair("apptSeq", appointmentInfo.getApptSeq()));
		
		// The appointment time is parsed with the Appointment's own format and re-sent as
		// yyyy-MM-dd HH:mm. If parsing fails, the error is only logged and the original string is
		// sent unchanged.
		String apptDtm_orig = appointmentInfo.getApptDtm();
				SimpleDateFormat dateisoformat_orig = new SimpleDateFormat(appointmentInfo.getApptDtmFormat());
				Date date_orig;
				try {
					date_orig = dateisoformat_orig.parse(apptDtm_orig);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					apptDtm_orig=sdf.format(date_orig);
				} catch (ParseException e) {
					AppUtils.logError(e.toString());
				}
		request.add(new BasicNameValuePair("apptDtm", apptDtm_orig));
		request.add(new BasicNameValuePair("eisServiceType", appointmentInfo.getEisServiceType()));
		String isForDependent = "N";
		// Sends Y when the trimmed encrypted dependent ID has any characters, and N when it is
		// empty or only whitespace. A null ID throws NullPointerException here. The untrimmed ID
		// is what gets sent as encryptedDependentID.
		isForDependent = (appointmentInfo.getEncryptedDependentId().trim().toString().length() >0) ? "Y" : "N";
		request.add(new BasicNameValuePair("isForDependent", isForDependent));
		
		request.add(new BasicNameValuePair("encryptedDependentID", appointmentInfo.getEncryptedDependentId()));
	
		WebServiceClient client = new WebServiceClient(context);
		
		// No value is stored on the client before the request, the same as in the PDF task.
		client.storeValue(null,context);
		
		JSONObject json = client.request(WebServiceClient.ServiceCall.APPOINTMENTDETAILS, request);
		return json;
	}
	
	public void setAppointmentInfo(Appointment info){
		appointmentInfo = info;
	}
	public void setButtonClick(String buttonClick) {
		this.buttonClick = buttonClick;
	}
	public void setFromActivity(String fromActivity) {
		this.fromActivity = fromActivity;
	}
	
	@Override
	protected Object doInBackground(final Object[] params) {
		// Arrays.copyOf with String[].class copies the Object varargs into a real String array, so
		// a plain Object[] of strings is accepted. buildRequest does not read them.
		return buildRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(final Object result) {
		handleResult((JSONObject)result);
	}

	@Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is created here, which is why handleResult relies on onPreExecute having run.
        // It is indeterminate and non-cancelable, so the user cannot dismiss it before the reply
        // arrives.
        progressDialog = new ProgressDialog(context);
        String message = StringResources.getString("processing_msg", context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    public void onInvalidSession(){
       super.onInvalidSession();
        Intent SecondPwd = new Intent(context, SecondPwdActivity.class);
        // LoginState and lastAccess are cleared locally, then SecondPwdActivity opens tagged
        // MyAppointment. Its request code 200 keeps it apart from the detail screen's 100.
        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false, "LoginState", false), 2, context);
        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false, "lastAccess", ""), 1, context);
        SecondPwd.putExtra("MyAppointment", "MyAppointment");
        ((Activity) context).startActivityForResult(SecondPwd,200);

    }
}
