/*
 * Checks a corporate password with the service and, on success, moves the user on to
 * CreatePinActivity. Optional values set through setInputParms, setNoAction and setNoActionContent
 * are read later, so they must be set before execute. The request runs between a non-cancellable
 * progress dialog shown in onPreExecute and dismissed in handleResult, which then calls
 * dispatchResult.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Intent;

import app.core.AppUtils;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.CorpPwdActivity;
import hk.org.ha.mshr.CreatePinActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateCorpPwdTask extends BaseServiceTask {

	private final String serviceName = "mSHRService";
	private final String methodName = "ValidateCorpPwd";
	private final String corpPwdKey = "corpPwd";
	private final String inputParmsKey = "InputParms";
	/**
	 * The token is read from the reply under lowercase loginToken, while CreatePinTask sends it on
	 * under the capitalised LoginToken key.
	 */
	private final String loginTokenKey = "loginToken";

	private CorpPwdActivity activity;
	ProgressDialog progressDialog;
	String corpPwd;
	String inputParms;
	String fromActivity;
	String noAction;
	String noActionContent;
	String loginToken;
	AppUtils helper;


	public ValidateCorpPwdTask(CorpPwdActivity act, String corpPwd,String fromActivity) {
		super(act);
		helper = AppUtils.getInstance(act);
		this.activity = act;
		this.corpPwd = corpPwd;
		this.fromActivity = fromActivity;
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
	 * Each optional extra is added only when it is non-null. loginToken falls back to an empty
	 * string when the reply lacks it, holds JSON null or cannot be read. Example: a reply whose
	 * loginToken is null, with no setters called, yields an intent carrying only fromActivity and
	 * loginToken "". The result comes back under CreatePinActivity.requestCode.
	 */
	@Override
	public void handleSuccessResult(JSONObject result, String resultCode){
		super.handleSuccessResult(result, resultCode);

		Intent intent = new Intent(activity, CreatePinActivity.class);
		intent.putExtra("fromActivity", fromActivity);
		if(null!=inputParms)
			intent.putExtra("InputParms", inputParms);

		if(null!=noAction)
			intent.putExtra("noAction", noAction);

		if(null!=noActionContent)
			intent.putExtra("noActionContent", noActionContent);

		if(result.has(loginTokenKey) && !result.isNull(loginTokenKey)){
			try {
				loginToken=result.getString(loginTokenKey);
			} catch (JSONException e) {
				AppUtils.logError(e.toString());
				loginToken="";
			}
		}else{
			loginToken="";
		}
		intent.putExtra("loginToken", loginToken);
		activity.startActivityForResult(intent,CreatePinActivity.requestCode);
	}

	/**
	 * InputParms is sent only when setInputParms supplied a non-null value; the password always
	 * goes under corpPwd over the CORPPWD call.
	 */
	protected  JSONObject buildRequest(String... spParms){
		List<BasicNameValuePair> values = buildRequestParams(serviceName, methodName, activity);
		values.add(new BasicNameValuePair(corpPwdKey, corpPwd));
		if(null!=inputParms)
			values.add(new BasicNameValuePair(inputParmsKey, inputParms));
		WebServiceClient client = new WebServiceClient(activity);
		client.storeValue(null, activity);
		return client.request(WebServiceClient.ServiceCall.CORPPWD, values);
	}
	
	/**
	 * The same value is both sent with the request and forwarded to CreatePinActivity on success.
	 */
	public void setInputParms(String input) {
		inputParms = input;
	}
	
	public void setNoAction(String noAction) {
		this.noAction = noAction;
	}
	
	public void setNoActionContent(String noActionContent) {
		this.noActionContent = noActionContent;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return buildRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((JSONObject)result);
	}
	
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
