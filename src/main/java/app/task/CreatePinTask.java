/*
 * Sends either a PIN-creation request or a PIN-validated generic call, chosen by mode, and applies
 * the outcome on success. onPreExecute shows a non-cancellable progress dialog and doInBackground
 * builds and sends the request. handleResult dismisses the dialog and passes the reply to
 * dispatchResult. On success the PIN settings are recorded. In Activation mode the app starts a
 * static data check and moves into MSHRViewActivity on a fresh task; in every other mode the
 * activity finishes with RESULT_OK.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.CreatePinActivity;
import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;

import java.util.List;

import org.json.JSONObject;

public class CreatePinTask extends BaseServiceTask {

	private final String serviceName = "mSHRService";
	/**
	 * Set in buildRequest from mode before the base parameters are built, so it stays empty until
	 * doInBackground runs.
	 */
	private String methodName = "";
	private final String pinCodeKey = "pinCode";
	private final String confirmPinCodeKey = "confirmPinCode";
	private final String inputParmsKey = "InputParms";
	private final String pwPositionKey="PwPosition";
	private final String loginTokenKey = "LoginToken";

	private CreatePinActivity activity;
	ProgressDialog progressDialog;
	String mode;
	String pinCode;
	String confirmPinCode;
	String inputParms;
	String loginToken;
	AppUtils helper;
	MyApplication app;

	public CreatePinTask(CreatePinActivity act, String mode, String pinCode, String confirmPinCode, String inputParms, String loginToken) {
		super(act);
		helper = AppUtils.getInstance(act);
		this.activity = act;
		this.mode=mode;
		this.pinCode = pinCode;
		this.confirmPinCode = confirmPinCode;
		this.inputParms=inputParms;
		this.loginToken=loginToken;
		this.loadingHelper = new ApiClient(act);
	}

	@Override
	protected void handleResult(JSONObject result) {
		super.handleResult(result);
		progressDialog.dismiss();

		super.dispatchResult(result, activity,
				activity.getClass().getSimpleName());
	}

	/**
	 * Fingerprint login is switched off and EncryptSecondPwd is blanked whenever this succeeds, in
	 * any mode. Example: mode "GenericCall" stores these three settings and then takes the else
	 * branch, returning RESULT_OK.
	 */
	@Override
	public void handleSuccessResult(JSONObject result, String resultCode){
		super.handleSuccessResult(result, resultCode);

		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", false), 2, activity);
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EncryptSecondPwd", ""), 1, activity);
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UsePin", true), 2, activity.getBaseContext());

		if(mode.equals("Activation")){
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", true), 2, activity.getBaseContext());
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2, activity.getBaseContext());
			// Started with caller "Activation", so that task skips its mSHRView-only timestamp
			// write and applies only the timestamp shared by all callers.
			CheckNUpdateStaticDataTask checkNUpdateStaticDataTask = new CheckNUpdateStaticDataTask(activity, "Activation");
			checkNUpdateStaticDataTask.execute("");

			app = (MyApplication) activity.getApplication();
			app.getActivationActivity().finish();
			Intent intentM = new Intent();
			intentM.setClass(activity, MSHRViewActivity.class);
			// NEW_TASK combined with CLEAR_TASK drops the existing back stack, so after finish()
			// Back cannot return to the PIN or activation screens.
			intentM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			activity.startActivity(intentM);
			activity.finish();

		}
		else{
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

    /**
     * Mode "GenericCall" sends the PIN under PwPosition together with InputParms. Any other mode,
     * including "Activation", sends pinCode, confirmPinCode and LoginToken. Both go over the
     * CREATEPIN service call.
     */
    protected  JSONObject buildRequest(String... spParms){
		if(mode.equals("GenericCall"))
			methodName="GenericCallWithValidation";
		else
			methodName="CreatePinCode";
		List<BasicNameValuePair> values = buildRequestParams(serviceName, methodName, activity);
		if(mode.equals("GenericCall")){
			values.add(new BasicNameValuePair(pwPositionKey, pinCode));
			values.add(new BasicNameValuePair(inputParmsKey, inputParms));
		}
		else{
			values.add(new BasicNameValuePair(pinCodeKey, pinCode));
			values.add(new BasicNameValuePair(confirmPinCodeKey, confirmPinCode));
			values.add(new BasicNameValuePair(loginTokenKey, loginToken));
		}

		WebServiceClient client = new WebServiceClient(activity);
		client.storeValue(null, activity);
		return client.request(WebServiceClient.ServiceCall.CREATEPIN, values);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return buildRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((JSONObject)result);
	}

	/**
	 * handleResult dismisses this dialog, so onPreExecute must run first; setCancelable(false)
	 * stops the back key from dismissing it mid-request.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		String processingMsg= StringResources.getString("processing_msg", getContext());
		progressDialog.setMessage(processingMsg);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
