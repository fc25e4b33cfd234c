/*
 * Asks the web service to decrypt a stored password on a background thread and passes the reply to
 * a JsonCallback. The constructor captures the password position, the encrypted value and the PIN
 * flag. executeRequest, run from doInBackground, turns them into form parameters. onPostExecute
 * then hands the JSON reply to handleResult, which lets the base class route it through
 * dispatchResult. Only a reply routed to handleSuccessResult can reach the callback, and only when
 * its isSuccess field is "Y".
 */
package app.task;

import android.app.Activity;
import android.content.Context;

import app.callback.JsonCallback;
import app.core.AppUtils;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DecryptPasswordTask extends BaseServiceTask {
    private final String serviceName = "mSHRService";
    private final String methodName = "GetDecryptedPw";

    private final String pinKey = "usePin";

    private JsonCallback callback = null;
    private Context hostContext;
    private String pwPosition;
    private Boolean usePin;

    private String encryptedPw;

    public DecryptPasswordTask(Context context, String pwPos, String encryptedPassword, String pinError, Boolean usePin, JsonCallback callback) {
        super(context);
        appHelper = AppUtils.getInstance(context);

        this.hostContext = context;
        this.pwPosition = pwPos;
        this.encryptedPw = encryptedPassword;
        this.callback = callback;
        this.usePin = usePin;

    }

    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);
        // The cast assumes getContext() returns an Activity; any other Context makes it throw
        // ClassCastException after the request has already run.
        Activity activity = (Activity) getContext();
        String className = getContext().getClass().getSimpleName();

        super.dispatchResult(result, activity, className);
    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultCode) {
        super.handleSuccessResult(result, resultCode);
        try {
            String isSuccess = result.getString("isSuccess");
            // Any value other than "Y" leaves the callback uncalled. A missing isSuccess field
            // makes getString throw JSONException, which is only logged, so the caller gets no
            // result either way.
            if (isSuccess.equals("Y")) {
                callback.onResult(result);
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }
    }


    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
    }

    protected JSONObject executeRequest(String... params) {
        List<BasicNameValuePair> requestParams = buildRequestParams(serviceName, methodName, getContext());
        requestParams.add(new BasicNameValuePair("PwPosition", pwPosition));
        requestParams.add(new BasicNameValuePair("ePw", encryptedPw));

        // The PIN flag goes to the service as the text "Y" for true or "N" for false, not as a
        // boolean.
        requestParams.add(new BasicNameValuePair(pinKey, usePin ? "Y" : "N"));


        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());

        return client.request(WebServiceClient.ServiceCall.REGISTERTOUCHID, requestParams);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the background thread with no arguments, because all request data comes from
        // fields set in the constructor.
        return executeRequest();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
