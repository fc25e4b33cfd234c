/*
 * Sends a device token to the web service in the background with no progress dialog, and on
 * success marks Play services as checked through MSHRViewActivity. The token must be the first
 * execute argument: doInBackground passes it to callService, which appends it to the base request
 * parameters. onPostExecute routes the reply through handleResult to the base dispatch.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

import app.core.AppUtils;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MSHRViewActivity;

import java.util.List;

import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

/**
 * Task class used for update device token to server.<br>
 */
public class DeviceTokenTask extends BaseServiceTask {
    AppUtils prefs;
    private Context context;
    private final String serviceName = "mSHRService";
    private final String serviceMethod = "UpdateDeviceToken";
    public DeviceTokenTask(Context context) {
        super(context);
        prefs = AppUtils.getInstance(context);
        this.context = context;
    }
    /*==========================================================
                                handle result
     ==========================================================*/
    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);

        // The context is cast to Activity, so the task must be built with an Activity, or dispatch
        // throws ClassCastException.
        super.dispatchResult(result, (Activity) context, getContext().getClass().getSimpleName());
    }

    /*==========================================================
                                success result
     ==========================================================*/
    @Override
    public void handleSuccessResult(JSONObject result, String serviceName) {
        super.handleSuccessResult(result, serviceName);

        // Only reached on success, so a failed call leaves the checked flag as it was.
        MSHRViewActivity.setPlayServicesChecked(true, context);
    }

    /*==========================================================
                                Register handlers
     ==========================================================*/
    @Override
    protected void registerHandlers() {
        // Uses only the handlers the base class registers.
        super.registerHandlers();
    }

    /*==========================================================
                                call service
     ==========================================================*/
    protected JSONObject callService(String... params) {
        // Executing with no arguments throws ArrayIndexOutOfBoundsException here.
        String deviceToken = params[0];

        // build the request parameters
        List nvpList = buildRequestParams(serviceName, serviceMethod, context);
        // Sent under DeviceToken after the base parameters.
        nvpList.add(new BasicNameValuePair("DeviceToken", deviceToken));

        WebServiceClient client = new WebServiceClient(context);
        client.storeValue(null, context);

        return client.request(WebServiceClient.ServiceCall.GENERICCALL, nvpList);
    }

    /*==========================================================
                                On Background
     ==========================================================*/
    @Override
    protected Object doInBackground(Object... params) {
        // The token is the first execute argument.
        return callService((String) params[0]);
    }

    /*==========================================================
                                On Post Execute
     ==========================================================*/
    @Override
    protected void onPostExecute(Object obj) {
        handleResult((JSONObject) obj);
    }

    /*==========================================================
                                On Pre Execute
     ==========================================================*/
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
