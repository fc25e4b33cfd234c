/*
 * Fetches one appointment's clinic details for a hospital code, local specialty and local
 * sub-specialty on a background thread, then opens the reminder screen. onPreExecute shows a
 * blocking progress dialog and doInBackground sends the request through requestDetail.
 * onPostExecute passes the reply to handleResult, which dismisses the dialog and hands the reply
 * to the base class's dispatchResult along with the host activity. The parsed details are stored
 * as a single ClinicDetails entry in MyApplication.errorList. When the session is invalid, the
 * same query values go to the second-password screen. The host context must be an Activity
 * throughout.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import app.analytics.model.ClinicDetails;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppDataStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.reminder.ReminderBaseActivity;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetailTask2 extends BaseServiceTask {

	private final String serviceKey = "mSHRService";
	private final String getDetailMethod = "GetAppointmentDetail";
	private final String idForAppKey = "IDForApp";
	private final String deviceIdKey = "DeviceID";
	private final String localSpecKey = "localSpec";
	private final String localSubSpecKey = "localSubSpec";
	private final String hospitalCodeKey = "hospitalCode";
	private final String resultKey = "Result";
	private final String outputKey = "Output";
	private final String isSuccessKey = "isSuccess";
	private final String hospitalKey = "hospital";
	private final String specialtyKey = "specialty";
	private final String opasUnitKey = "opasUnit";
	private final String hospitalEngNameKey = "hospitalEngName";
	private final String hospitalChiNameKey = "hospitalChiName";
	private final String clinicChiNameKey = "clinicChiName";
	private final String clinicEngNameKey = "clinicEngName";
	private final String descriptionChiKey = "descriptionChi";
	private final String descriptionEngKey = "descriptionEng";
	private final String remarkKey = "remark";
	private final String phoneKey = "phone";
	private final String appointmentDetailKey = "appointmentDetail";

	/**
	 * Rebuilt on each requestDetail call: the base request parameters come first, then
	 * hospitalCode, localSpec and localSubSpec.
	 */
	List requestParams;

	private String hospitalCode;
	private String localSpec;
	private String localSubSpec;
	Context hostContext;
	/**
	 * The dialog passed to the constructor is replaced in onPreExecute, so handleResult dismisses
	 * the one created there.
	 */
	ProgressDialog progressDialog;

	AppUtils hospitalInfo;
	private int acceptAttemptCount;
	private String detailMethodName = "GetAppointmentDetail";
	/**
	 * Intent supplied by the caller; it is reused to launch ReminderBaseActivity on success, and
	 * onInvalidSession needs it to carry an encrypted CharSequence array under Intent.EXTRA_TEXT.
	 */
	Intent in;
	AppDataStore taskHelper;

	public AppointmentDetailTask2(Context context, ProgressDialog progressDialog, String hospitalCode, String localSpec, String localSubSpec, Intent in) {

		super(context);
		hospitalInfo = AppUtils.getInstance(context);
		hostContext = context;
		this.progressDialog = progressDialog;
		this.hospitalCode = hospitalCode;
		this.localSpec = localSpec;
		this.localSubSpec = localSubSpec;
		this.in = in;

		// Integer.parseInt throws NumberFormatException if the stored setting is not a decimal
		// integer, so construction fails instead of falling back to a default.
		acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, context).getValue());
		taskHelper = new AppDataStore(context);
	}

	/**
	 * Decrypts each element with a fresh CryptoHelper into a new array of the same length and
	 * order. Every element must be a String or the cast throws ClassCastException, and a null
	 * array throws NullPointerException.
	 */
	private CharSequence[] decodeSequences(CharSequence[] encoded) {

		CharSequence[] decoded = new CharSequence[encoded.length];

		CryptoHelper crypto = new CryptoHelper();
		for (int i = 0; i < encoded.length; i++) {

			decoded[i] = crypto.decryptString((String) encoded[i]);
		}

		return decoded;
	}

	/**
	 * Works like decodeSequences in the other direction: encrypts each String element in order
	 * into a new array and leaves the input array unchanged.
	 */
	private CharSequence[] encodeSequences(CharSequence[] encoded) {

		CharSequence[] decoded = new CharSequence[encoded.length];

		CryptoHelper crypto = new CryptoHelper();
		for (int i = 0; i < encoded.length; i++) {

			decoded[i] = crypto.encryptString((String) encoded[i]);
		}

		return decoded;
	}

	@Override
	protected void handleResult(JSONObject result) {

		super.handleResult(result);
		progressDialog.dismiss();
		progressDialog.setIndeterminate(false);
		// hostContext must be an Activity, or this cast throws.
		super.dispatchResult(result, (Activity) hostContext, "MyAppointmentDetail");

	}

	@Override
	public void handleSuccessResult(JSONObject result, String serviceName) {

		super.handleSuccessResult(result, serviceName);

		try {

			// getJSONObject throws JSONException when the key is absent, so a missing detail
			// object skips the clearing below and leaves errorList as it was.
			JSONObject appointmentDetail = ResponseParser.getOutput(result).getJSONObject(appointmentDetailKey);

			// Cleared before adding, so afterwards the list holds at most one ClinicDetails, the
			// one for this reply. If a field read below throws, the list stays empty.
			MyApplication.errorList.clear();

			if (appointmentDetail != null) {

				// Each getString throws JSONException for a missing key, so all eleven fields must
				// be present for the entry to be added.
				String hospital = appointmentDetail.getString(hospitalKey);
				String specialty = appointmentDetail.getString(specialtyKey);
				String opasUnit = appointmentDetail.getString(opasUnitKey);
				String hospitalEngName = appointmentDetail.getString(hospitalEngNameKey);
				String hospitalChiName = appointmentDetail.getString(hospitalChiNameKey);
				String clinicChiName = appointmentDetail.getString(clinicChiNameKey);
				String clinicEngName = appointmentDetail.getString(clinicEngNameKey);
				String descriptionChi = appointmentDetail.getString(descriptionChiKey);
				String descriptionEng = appointmentDetail.getString(descriptionEngKey);
				String remark = appointmentDetail.getString(remarkKey);
				String phone = appointmentDetail.getString(phoneKey);

				// The constructor's argument order differs from the read order above: it starts
				// with the clinic names and descriptions.
				MyApplication.errorList.add(new ClinicDetails(clinicChiName, clinicEngName, descriptionChi, descriptionEng, hospital, hospitalChiName,
						hospitalEngName, opasUnit, phone, remark, specialty));
			}

		} catch (JSONException e) {

			AppUtils.logError(e.toString());
		}

		// Runs whether or not parsing succeeded, so the reminder screen opens even when errorList
		// was left empty or unchanged.
		in.setClass(hostContext, ReminderBaseActivity.class);
		((Activity) hostContext).startActivityForResult(in, 0);
	}

	@Override
	protected void registerHandlers() {

		super.registerHandlers();
		super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
	}

	protected JSONObject requestDetail(String... args) {

		Context context = hostContext;
		// buildRequestParams supplies the base parameters for the service and method names, and
		// the three query values are appended after them.
		requestParams = buildRequestParams(serviceKey, getDetailMethod, context);

		requestParams.add(new BasicNameValuePair(hospitalCodeKey, hospitalCode));
		requestParams.add(new BasicNameValuePair(localSpecKey, localSpec));
		requestParams.add(new BasicNameValuePair(localSubSpecKey, localSubSpec));

		// loadingHelper is replaced with a client bound to the host activity for this request.
		loadingHelper = new ApiClient((Activity) hostContext);
		WebServiceClient client = new WebServiceClient(context);
		client.storeValue(null, hostContext);
		return client.request(WebServiceClient.ServiceCall.APPOINTMENTDETAILS, requestParams);
	}

	@Override
	protected Object doInBackground(Object[] params) {

		// The arguments are copied into a String[] but are not used by requestDetail.
		return requestDetail(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		this.handleResult((JSONObject) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A new non-cancelable, indeterminate dialog replaces the one given to the constructor and
		// stays up until handleResult dismisses it.
		progressDialog = new ProgressDialog(hostContext);
		// The return value is discarded; the call happens before the localized processing message
		// is looked up.
		new LanguageSetting(hostContext).getLanguage();
		String processingMsg = StringResources.getString("processing_msg", hostContext);
		progressDialog.setMessage(processingMsg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onInvalidSession() {
		super.onInvalidSession();
		Intent intent = new Intent(hostContext, SecondPwdActivity.class);
		// Both the key and the value are the string GetAppointmentDetail.
		intent.putExtra(detailMethodName, detailMethodName);
		// The caller's EXTRA_TEXT array is decrypted and then re-encrypted when it is put on the
		// new intent. getCharSequenceArrayExtra returns null when the extra is absent, and
		// decodeSequences then throws.
		CharSequence[] test = decodeSequences(in.getCharSequenceArrayExtra(Intent.EXTRA_TEXT));

		intent.putExtra("getHospitalCode", hospitalCode);
		intent.putExtra("getLocalSpec", localSpec);
		intent.putExtra("getLocalSubSpec", localSubSpec);
		intent.putExtra(Intent.EXTRA_TEXT, encodeSequences(test));
		// LoginState is written as TRUE before the second-password screen starts with request code
		// 200.
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.TRUE), 2, hostContext);
		((Activity) hostContext).startActivityForResult(intent, 200);
	}
}
