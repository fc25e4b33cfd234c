/*
 * Pings the service with a CheckAlive request and records when the server was last reached. Built
 * with only an Activity, the task reports to no one. Built with a JsonCallback, handleResult also
 * forwards the reply to that callback after dispatchResult. handleOutput stamps
 * LastAccessServerTime with the current epoch milliseconds.
 */
package app.task;

import android.app.Activity;

import app.callback.JsonCallback;
import app.core.AppUtils;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class CheckAliveTask extends BaseServiceTask{
	
	private final String serviceName = "mSHRService";
	private final String methodName = "CheckAlive";
	private JsonCallback listener = null;
	/**
	 * Guards listener: the one-argument constructor sets this to false and leaves listener null,
	 * so handleResult never calls a null callback on that path.
	 */
	Boolean notifyEnabled = true;
	Activity activity;
	AppUtils helper;

	public CheckAliveTask(Activity act){
		super(act);
		activity = act;
		helper = AppUtils.getInstance(act);
		this.notifyEnabled = false;
	}
	
	@Override
	protected void handleResult(JSONObject result) {
		super.handleResult(result);
		String value = result + "";

		super.dispatchResult(result, activity,
				activity.getClass().getSimpleName());
		if (notifyEnabled) {
			listener.onResult(result);
		}
	}
	
	/**
	 * Does not call the base handleOutput; its only effect is a single timestamp write.
	 */
	@Override
	public void handleOutput(JSONObject result, String resultCode){
		long ts = Calendar.getInstance().getTimeInMillis();
		PreferenceStore.writeSetting(1,new PreferenceEntry(false, "LastAccessServerTime", ts),2, activity);
	}

	@Override
	public void handleSuccessResult(JSONObject result, String resultCode){
		super.handleSuccessResult(result, resultCode);
	}

	@Override
	protected void registerHandlers(){
		super.registerHandlers();
	}

	/**
	 * Sends only the base parameter list, with no extra fields, over the CHECKALIVE service call.
	 */
	protected  JSONObject buildRequest(String... spParms){
		List<BasicNameValuePair> values = super.buildRequestParams(serviceName, methodName, activity);

		WebServiceClient client = new WebServiceClient(activity);
		client.storeValue(null, activity);

		return client.request(WebServiceClient.ServiceCall.CHECKALIVE, values);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return buildRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((JSONObject) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public CheckAliveTask(Activity act, JsonCallback callback) {
		super(act);
		activity = act;
		helper = AppUtils.getInstance(act);
		listener = callback;
		notifyEnabled = true;
	}

}
