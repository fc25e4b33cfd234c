/*
 * Fetches advertisement details from mSHRService's GetAdvertisementDetail method and passes a
 * successful reply to a JsonCallback. doInBackground builds and sends the request, and
 * onPostExecute hands the JSON to handleResult, which passes it with the calling Activity to the
 * base class dispatchResult. handleSuccessResult calls the listener only when isSuccess is "Y".
 * handleResult casts getContext() to Activity, so the task must be created from an Activity.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

import app.callback.JsonCallback;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.ResponseKey;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementDetailTask extends BaseServiceTask {
	
	private final String serviceName = "mSHRService";
	private final String methodName = "GetAdvertisementDetail";

	private Context context;
	private JsonCallback listener=null;
	AppUtils prefs;
	public AdvertisementDetailTask(Context c,JsonCallback l){
		super(c);
		prefs= AppUtils.getInstance(c);
		context = c;
		listener=l;
	}
	@Override
	protected void handleResult(JSONObject json){
		super.handleResult(json);
		super.dispatchResult(json,(Activity)(getContext()),getContext().getClass().getSimpleName());

	}
	@Override
	public void handleErrorInfo(JSONObject json, String msg) {
		super.handleErrorInfo(json, msg);

	}
	@Override
	public void handleSuccessResult(JSONObject json,String msg)
	{
		super.handleSuccessResult(json, msg);
		try {
			// Any other isSuccess value is ignored. A missing isSuccess key throws JSONException,
			// which is only logged. In both cases the listener is not called.
			if(json.getString("isSuccess").equals("Y")){
				listener.onResult(json);				
			}else{
				//do nothing
			}
		} catch (JSONException e1) {
			AppUtils.logError(e1.toString());
		}
	}
	
	@Override
	protected void registerHandlers() {
		super.registerHandlers();
	}
	
	protected JSONObject buildRequest(String... params) {
		
		List<BasicNameValuePair> request = buildRequestParams(serviceName,methodName,getContext());
		request.add(new BasicNameValuePair("OSType", "Android"));
		// The stored AdvVersion setting is sent as it is. getValue() must hold a String, or the
		// cast throws ClassCastException during the background step.
		String advVersion =  (String)PreferenceStore.getSetting(2, "AdvVersion", 4, context).getValue();
		

		request.add(new BasicNameValuePair("AdvVersion", advVersion));
		
		WebServiceClient client = new WebServiceClient(getContext());
		
		// This task passes the ZIP timeout key to the client as a string before the request, where
		// the other tasks here pass null.
		client.storeValue(String.valueOf(ResponseKey.TIMEOUT_INTERVAL_FOR_ZIP),getContext());
		
		JSONObject json = client.request(WebServiceClient.ServiceCall.ADVERTISEMENTDETAIL, request);
		return json;
	}
	
	@Override
	protected Object doInBackground(final Object[] params) {
		// buildRequest never reads params, so the cast array only has to pass the cast itself.
		return buildRequest((String[]) params);
	}

	@Override
	protected void onPostExecute(final Object result) {
		handleResult((JSONObject) result);
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
