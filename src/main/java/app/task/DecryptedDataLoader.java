/*
 * Asks the web service to decrypt an encrypted appointment sequence and passes the reply to a
 * callback, but only when its isSuccess field equals "Y". No progress indicator is shown, and
 * invalid sessions get only the base-class handling.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

import app.callback.JsonCallback;
import app.core.AppUtils;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DecryptedDataLoader extends BaseServiceTask {

    /**
     * Kept as a Context but cast to Activity when results are dispatched.
     */
    private Context hostContext;
    private final String serviceName = "mSHRService";
    private final String methodName = "GetDecryptedData";


    private JsonCallback callback;
    private String encryptedApptSeq;



    public DecryptedDataLoader(Context context, String encryptedApptSeq, JsonCallback callback) {

        super(context);
        this.hostContext = context;
        this.encryptedApptSeq = encryptedApptSeq;
        this.callback=callback;


    }

    @Override
    protected void handleResult(JSONObject json) {
        super.handleResult(json);
        // hostContext is cast to Activity, so the constructor's context must be an Activity or this
        // throws ClassCastException.
        super.dispatchResult(json, (Activity) hostContext, getContext().getClass().getSimpleName());

    }


    /**
     * Any isSuccess value other than "Y" is dropped without reaching the callback. A missing
     * isSuccess field is logged.
     */
    @Override
    public void handleSuccessResult(JSONObject json, String context) {
        super.handleSuccessResult(json, context);

        String d=json.toString();
        try {

            if (json.getString("isSuccess").equals("Y")) {
                callback.onResult(json);
            }

        } catch (JSONException ex) {
            AppUtils.logError(ex.toString());
        }
    }

    /**
     * Of the optional handlers, only the invalid-session one is enabled here.
     */
    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
    }

    /**
     * The args are ignored. The encrypted sequence is added under the key "encrypedApptSeq",
     * spelled exactly as written, on top of the base parameters.
     */
    protected JSONObject requestDecryptedData(String... args) {
        List requestParams = buildRequestParams(serviceName, methodName, hostContext);
        requestParams.add(new BasicNameValuePair("encrypedApptSeq", encryptedApptSeq));
        WebServiceClient client = new WebServiceClient(hostContext);
        client.storeValue(null, hostContext);
        return client.request(WebServiceClient.ServiceCall.UPDATEDEVICETOKEN, requestParams);
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return requestDecryptedData(Arrays.copyOf(args, args.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    /**
     * Adds nothing to the base class; unlike the sibling loaders, no dialog is shown.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Unlike the sibling loaders, this neither resets stored login settings nor opens the password
     * screen.
     */
    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
    }


}
