/*
 * Sends a request to amend an existing clinic booking, optionally for a dependent, as a background
 * task, then opens the booking confirmation screen with the outcome. The constructor stores the
 * booking and dependent details. The base onPreExecute registers handlers, and doInBackground then
 * runs callService, which adds the amendment fields to the base request parameters and posts them
 * through WebServiceClient. onPostExecute passes the reply to handleResult, where the base
 * dispatchResult routes it by return code: success replies reach handleSuccessResult or
 * handleErrorInfo here, and an invalid session reaches onInvalidSession. Booking and error strings
 * are encrypted with CryptoHelper before they go into an Intent.
 */
package app.task;

import android.app.Activity;
import android.content.Intent;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.model.AppointmentDetail;
import app.model.ParcelHelper;
import app.webservice.WebServiceClient;
import org.apache.http.message.BasicNameValuePair;

import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicBookingConfirmActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmendBookingWithDependentTask extends BaseServiceTask {
	private final String idForAppKey = "IDForApp", deviceIdKey = "DeviceID", actionTypeKey = "ActionType";
	/**
	 * serviceName and serviceMethod become the ws and method pairs that buildRequestParams puts
	 * first in the request.
	 */
	String serviceName = "mSHRService";
	String serviceMethod = "AmendBookingWithDependent";
	protected Activity activity;

	/**
	 * hospitalCode and clinicCode belong to the booking being replaced and are sent as
	 * previousHospitalCode and previousClinicCode; the new hospital and clinic come from
	 * appointmentSession instead.
	 */
	String hospitalCode, clinicCode, bookingRef, bookingDate,apptSeq, confirmBookingDate, clinicShortName, displayColor, pressButton, fromActivity;
	String previousApptSeq;
	/**
	 * These empty-string defaults are always overwritten by the constructor, so they hold null if
	 * a caller passes null.
	 */
	String dependentFlag="", encryptedDependentId="" ,dependentName="" ;
	AppUtils appUtils;
 

	private AppointmentDetail appointmentSession;

	/**
	 * Only stores its arguments. The parameter order differs from the field order: previousApptSeq
	 * comes before ApptSeq, and hospitalCode and clinicCode come last, so callers must match it
	 * exactly.
	 */
	public AmendBookingWithDependentTask(Activity activity,
			String BookingRef, String BookingDate,String previousApptSeq,String ApptSeq,
			String confirmBookingDate, String clinicShortName, String displayColor, String pressButton,
			String fromActivity,String isForDependent,String encryptedDependentID,
			String dependentName, AppointmentDetail appointmentSession, String hospitalCode,String clinicCode) {
		super(activity);
		this.appUtils = AppUtils.getInstance(activity);
		this.activity = activity;
		bookingRef = BookingRef;
		bookingDate = BookingDate;
		this.previousApptSeq = previousApptSeq;
		apptSeq = ApptSeq;
		this.confirmBookingDate = confirmBookingDate;
		this.clinicShortName = clinicShortName;
		this.displayColor = displayColor;
		this.pressButton = pressButton;
		this.fromActivity = fromActivity;
		this.dependentFlag=isForDependent;
		this.encryptedDependentId=encryptedDependentID;
		this.dependentName=dependentName;
		this.appointmentSession = appointmentSession;
		this.hospitalCode = hospitalCode;
		this.clinicCode = clinicCode;



	}
	/**
	 * Empty hook, run from onPreExecute after the base class has registered handlers.
	 */
	private void prepareRequest() {
	}

	@Override
	protected void handleResult(JSONObject result) {
		super.handleResult(result);
		// dispatchResult reads ReturnCode and calls the enabled handler; the context activity's
		// simple class name is passed on as the dialog title source.
		super.dispatchResult(result, (Activity) this.getContext(), this.getContext().getClass().getSimpleName());
	}
	@Override
	public void handleErrorInfo(JSONObject result, String requestSource)
	{
		try {
			// Only the first errorInfo entry is read. A missing errCode, errMsg or errMsgChi
			// throws JSONException, which is logged, and nothing is shown.
			JSONArray errorList = result.getJSONArray("errorInfo");
			JSONObject errorInfo = errorList.getJSONObject(0);
			String errCode = errorInfo.getString("errCode");
			String errMsg = errorInfo.getString("errMsg");
			String errMsgChi = errorInfo.getString("errMsgChi");
			String generalHanding = null;
			if(errorInfo.has("generalHandling")) {
				generalHanding = errorInfo.getString("generalHandling");
			}

			// The booking is aborted only when generalHandling is exactly "N" and the code is one
			// of the ten listed. A missing generalHandling leaves generalHanding null, which
			// "N".equals treats as false, so the base dialog is shown instead.
			Boolean isGeneralHandling = "N".equals(generalHanding) &&
					(errCode.equals("E00001") || errCode.equals("E00002") ||
							errCode.equals("E00003") || errCode.equals("E00004")
							|| errCode.equals("E00005")|| errCode.equals("E00006")
							|| errCode.equals("E00007") || errCode.equals("E00008") ||
							errCode.equals("E00009") || errCode.equals("E90001-TAS"));
			if (isGeneralHandling) {
				// Abort Booking Process
				Intent intent = new Intent();
				// The confirmation screen receives isSuccess "Error" plus the error texts, and
				// this activity is then finished.
				intent.setClass(activity, StaffClinicBookingConfirmActivity.class);

				CryptoHelper cryptoHelper = new CryptoHelper();

				intent.putExtra("isSuccess", cryptoHelper.encryptString("Error"));
				intent.putExtra("errorCode", cryptoHelper.encryptString(errCode));
				intent.putExtra("errorMsg", cryptoHelper.encryptString(errMsg));
				intent.putExtra("errorMsgChi", cryptoHelper.encryptString(errMsgChi));
				intent.putExtra("Clinic_Short_Name",cryptoHelper.encryptString(clinicShortName));

				intent.putExtra("fromActivity", cryptoHelper.encryptString(fromActivity));
				activity.startActivity(intent);
				activity.finish();
			}
			else {
				super.handleErrorInfo(result, requestSource);
			}

		} catch (JSONException ex) {
			AppUtils.logError(ex.toString());
		}


	}
	
	@Override
	public void handleSuccessResult(JSONObject outputObj, String requestSource)
	{
		super.handleSuccessResult(outputObj, requestSource);
		try {
			// resultCode and returnMessage must be present even on success, because getString
			// throws on a missing key and the navigation below is then skipped.
			String resultCode = outputObj.getString("resultCode");
			String returnMessage = outputObj.getString("returnMessage");
			String isSuccess = outputObj.getString("isSuccess");

			CryptoHelper cryptoHelper = new CryptoHelper();
			Intent intent = new Intent();
			intent.setClass(activity, StaffClinicBookingConfirmActivity.class);
			if(isSuccess.equals("Y")){
				intent.putExtra("isSuccess", cryptoHelper.encryptString(isSuccess));
				intent.putExtra("Entry",cryptoHelper.encryptString("AmenBooking"));
				// The clinic name shown here is localized from hospitalCode and clinicCode;
				// clinicShortName is sent only on the error path.
				String clinicName = AppUtils.getInstance().getLocalizedText(hospitalCode, clinicCode, activity);
				intent.putExtra("Clinic_Short_Name",cryptoHelper.encryptString(clinicName));
				intent.putExtra("Confirm_Booking_date", cryptoHelper.encryptString(confirmBookingDate));
				intent.putExtra("displayColor", cryptoHelper.encryptString(displayColor));
				intent.putExtra("fromActivity", cryptoHelper.encryptString(fromActivity));
				intent.putExtra("hospitalCode", cryptoHelper.encryptString(hospitalCode));
				intent.putExtra("clinicCode", cryptoHelper.encryptString(clinicCode));
				// The apptSeq extra carries previousApptSeq, not the newly chosen apptSeq.
				intent.putExtra("apptSeq", cryptoHelper.encryptString(previousApptSeq));
				intent.putExtra("isForDependent", cryptoHelper.encryptString(dependentFlag));
				intent.putExtra("dependentName", cryptoHelper.encryptString(dependentName));

				// The appointment detail goes through ParcelHelper.identity without encryption,
				// unlike the string extras.
				intent.putExtra("AppointmentDetail", ParcelHelper.identity(appointmentSession));

			} else {
				intent.putExtra("isSuccess", cryptoHelper.encryptString(isSuccess));
				intent.putExtra("resultCode", cryptoHelper.encryptString(resultCode));
				intent.putExtra("returnMessage", cryptoHelper.encryptString(returnMessage));
				intent.putExtra("fromActivity", cryptoHelper.encryptString(fromActivity));
				
			}
			// Unlike the abort path in handleErrorInfo, the current activity is not finished here.
			activity.startActivity(intent);

		} catch (JSONException e) {
			AppUtils.logError(e.toString());
		}
	}

	@Override
	protected void registerHandlers() {
		super.registerHandlers();

		// Adds INVALID_SESSION and NO_SERVICE to the base set, so return code 2 reaches
		// onInvalidSession and code 1004 reaches the base onNoService dialog.
		this.setHandlerEnabled(HandlerKey.INVALID_SESSION,
				Boolean.valueOf(true));
		this.setHandlerEnabled(HandlerKey.NO_SERVICE, Boolean.valueOf(true));
	}

	protected JSONObject callService(String... aurl)
	{
		// buildRequestParams supplies the ws, method, device and app fields, and the amendment
		// fields are appended after them.
		List nameValuePairs = this.buildRequestParams(serviceName, serviceMethod, this.getContext());
		// appointmentSession and its appointment must be non-null here, or this throws on the
		// background thread.
		nameValuePairs.add(new BasicNameValuePair("hospitalCode", appointmentSession.getAppointment().getHospitalCd()));
		nameValuePairs.add(new BasicNameValuePair("clinicCode", appointmentSession.getAppointment().getClinicCode()));
		nameValuePairs.add(new BasicNameValuePair("previousApptSeq",previousApptSeq));
		nameValuePairs.add(new BasicNameValuePair("apptSeq", apptSeq));
		 nameValuePairs.add(new BasicNameValuePair("isForDependent", dependentFlag));
		 nameValuePairs.add(new BasicNameValuePair("encryptedDependentID", encryptedDependentId));
		 nameValuePairs.add(new BasicNameValuePair("dependentName", dependentName));
		 nameValuePairs.add(new BasicNameValuePair("reservedDtm", confirmBookingDate));
		 nameValuePairs.add(new BasicNameValuePair("previousHospitalCode", hospitalCode));
		 nameValuePairs.add(new BasicNameValuePair("previousClinicCode", clinicCode));
		WebServiceClient wscsrv = new WebServiceClient(this.getContext());
		wscsrv.storeValue(null, this.getContext());
		// The JSONObject returned here becomes the doInBackground result that onPostExecute
		// receives.
		return wscsrv.request(WebServiceClient.ServiceCall.GENERICCALL,
				nameValuePairs);
	}

	/**
	 * Any element of params that is not a String makes Arrays.copyOf throw ArrayStoreException.
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// The params elements are copied into a String[] for callService.
		return this.callService(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object loginResult) {
		// Runs on the UI thread, so the handlers reached from here can show dialogs and start
		// activities.
		this.handleResult((JSONObject) loginResult);
	}

	@Override
	protected void onPreExecute() {
		// super.onPreExecute registers the handlers first, so prepareRequest runs with the final
		// handler set.
		super.onPreExecute();
		this.prepareRequest();
	}

	@Override
	public void onInvalidSession() {
		super.onInvalidSession();
		Intent intent = new Intent(activity, SecondPwdActivity.class);
		// Clears the login state and the last access time before opening SecondPwdActivity.
		// dispatchResult has already written the same two settings for code 2.
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false),
				2, activity.getBaseContext());
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""),
				1, activity.getBaseContext());
		CryptoHelper cryptoHelper = new CryptoHelper();
		intent.putExtra("pressButton", cryptoHelper.encryptString(pressButton));
		intent.putExtra("StaffClinicBooking", "StaffClinicBooking");
		// Request code 200 lets the calling activity recognise this result in onActivityResult;
		// pressButton is forwarded encrypted.
		activity.startActivityForResult(intent, 200);

	}
}
