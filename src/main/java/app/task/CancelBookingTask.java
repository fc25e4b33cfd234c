/*
 * Sends a cancel request for one appointment, optionally on behalf of a dependent, and routes the
 * service reply. The constructor captures every request field. doInBackground builds the parameter
 * list from those fields and sends it, and onPostExecute passes the returned JSONObject to
 * handleResult, which hands it to dispatchResult together with the context's class name.
 * handleSuccessResult forwards a readable reply to the JsonCallback, handleErrorInfo logs a fixed
 * analytics event, and onInvalidSession opens SecondPwdActivity carrying the encrypted
 * pressButton.
 */
package app.task;

import android.app.Activity;
import android.content.Intent;

import analytics.Analytics;
import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.SecondPwdActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelBookingTask extends BaseServiceTask {

	String serviceName = "mSHRService";
	String methodName = "CancelBookingWithDependent";
	String hospitalCode;
	String clinicCode;
	String apptSeq;
	String pressButton;
	String fromActivity;
	protected Activity activity;
	private final String idForAppKey = "IDForApp";
	private final String deviceIdKey = "DeviceID";
	private final String actionTypeKey = "ActionType";
	private JsonCallback listener = null;
	private String isForDependent = "";
	private String encryptedDependentId = "";

	AppUtils helper;

	/**
	 * pressButton is used only by onInvalidSession, which encrypts it into the re-login intent;
	 * the other strings go into the request exactly as given.
	 */
	public CancelBookingTask(Activity act, String hospitalCode, String clinicCode, String apptSeq, String pressButton, String fromActivity
							, String isForDependent, String encryptedDependentId, JsonCallback callback) {
		super(act);
		activity = act;
		helper = AppUtils.getInstance(act);
		this.hospitalCode = hospitalCode;
		this.clinicCode = clinicCode;
		this.apptSeq = apptSeq;
		this.pressButton = pressButton;
		this.fromActivity = fromActivity;
		listener = callback;
		this.isForDependent = isForDependent;
		this.encryptedDependentId = encryptedDependentId;
	}


	@Override
	protected void handleResult(JSONObject result) {
		super.handleResult(result);
		super.dispatchResult(result, (Activity) getContext(), getContext().getClass().getSimpleName());
	}
	
	@Override
	public void handleErrorInfo(JSONObject result, String resultCode) {
		super.handleErrorInfo(result, resultCode);

		Analytics.logEvent("A5002", "00100", "Key=from cancel button");
	}

	/**
	 * The callback is reached only if isSuccess, resultCode and returnMessage are all present; if
	 * any key is missing, getString throws JSONException, the error is logged and
	 * listener.onResult is skipped.
	 */
	@Override
	public void handleSuccessResult(JSONObject result, String resultCode){
		super.handleSuccessResult(result, resultCode);

		try{
			String isSuccess = result.getString("isSuccess");
			String resultCodeResponse = result.getString("resultCode");
			String msg = result.getString("returnMessage");

			listener.onResult(result);
		}
		catch(JSONException e){
			AppUtils.logError(e.toString());
		}
	}

	/**
	 * Enables the base handlers for invalid-session and no-service replies on top of whatever the
	 * base class registers.
	 */
	@Override
	protected void registerHandlers(){
		super.registerHandlers();
		super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
		super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
	}

	/**
	 * Starts from the base parameter list for CancelBookingWithDependent and appends the six
	 * booking fields in order; the dependent id goes on the wire under encryptedDependentID, with
	 * a capital ID. The reply object from request is returned unchanged to doInBackground.
	 */
	protected JSONObject buildCancelRequest(String... spParms) {
		List<BasicNameValuePair> values = buildRequestParams(serviceName, methodName, getContext());

		values.add(new BasicNameValuePair("hospitalCode", hospitalCode));
		values.add(new BasicNameValuePair("clinicCode", clinicCode));
		values.add(new BasicNameValuePair("apptSeq", apptSeq));
		values.add(new BasicNameValuePair("fromActivity", fromActivity));
		values.add(new BasicNameValuePair("isForDependent", isForDependent));
		values.add(new BasicNameValuePair("encryptedDependentID", encryptedDependentId));

		WebServiceClient client = new WebServiceClient(getContext());
		client.storeValue(null, getContext());

		return client
				.request(WebServiceClient.ServiceCall.GENERICCALL, values);
	}

	/**
	 * Every element of params must be a String or null, because Arrays.copyOf into a String[]
	 * throws ArrayStoreException for any other type.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return buildCancelRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((JSONObject)result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		prepare();
	}

	private void prepare() {
	}

	/**
	 * Sets LoginState to false and lastAccess to empty before opening SecondPwdActivity. It uses
	 * request code 200, so the result comes back through this activity's onActivityResult along
	 * with the pressButton and MyAppointmentDetail extras.
	 */
	@Override
	public void onInvalidSession(){
		super.onInvalidSession();
		Intent intent = new Intent();
		intent.setClass(this.activity, SecondPwdActivity.class);
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, activity.getBaseContext());
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, activity.getBaseContext());
		CryptoHelper cryptHelper = new CryptoHelper();
		intent.putExtra("pressButton", cryptHelper.encryptString(pressButton));
		intent.putExtra("MyAppointmentDetail", "MyAppointmentDetail");

		activity.startActivityForResult(intent, 200);
	}

}
