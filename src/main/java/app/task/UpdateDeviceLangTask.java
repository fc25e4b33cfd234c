/*
 * Calls the UpdateDeviceLang method of mSHRService, sending only the list that buildRequestParams
 * builds. It shows no dialog. handleResult passes the response to the base dispatchResult with the
 * stored context cast to Activity.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import java.util.List;

import org.json.JSONObject;

public class UpdateDeviceLangTask extends BaseServiceTask
{
    private Context context;

    private final String apiService = "mSHRService";
    private final String apiMethod = "UpdateDeviceLang";

    public UpdateDeviceLangTask(Context context)
    {
        super(context);

        this.context = context;
    }

    @Override
    protected void handleResult(JSONObject response)
    {
        super.handleResult(response);

        // The cast requires the stored context to be an Activity. The tag comes from the class of
        // getContext, not of the stored field.
        super.dispatchResult(response, (Activity)this.context, this.getContext().getClass().getSimpleName());
    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultMethod)
    {
        super.handleSuccessResult(result, resultMethod);

        result.toString();
    }

    @Override
    protected void registerHandlers()
    {
        super.registerHandlers();
        // Only the invalid-session key is added. This class has no onInvalidSession override, so
        // the inherited version runs.
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
    }

    protected JSONObject callService(String... args)
    {
        List<BasicNameValuePair> nameValuePairList = this.buildRequestParams(apiService, apiMethod, this.context);

        WebServiceClient debugObj_WebserviceHander = new WebServiceClient(this.context);
        debugObj_WebserviceHander.storeValue(null, this.context);
        // Posted as UPDATEDEVICETOKEN with nothing appended to the base list. The varargs are not
        // read.
        return debugObj_WebserviceHander.request(WebServiceClient.ServiceCall.UPDATEDEVICETOKEN, nameValuePairList);
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return this.callService((String[])params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        this.handleResult((JSONObject)result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
}
