/*
 * Sends one action log record to the web service in the background, without a progress dialog. The
 * ContactInfo given to the constructor supplies the five log fields, and callService adds them to
 * the base parameters. handleResult decides from the normalized return code whether the reply is
 * dispatched to the base handlers. The general error dialog with an OK button is switched off for
 * this task.
 */
package app.task;

import android.app.Activity;

import app.analytics.model.ContactInfo;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import java.util.List;

import org.json.JSONObject;

import org.apache.http.message.BasicNameValuePair;

/**
 * Task for write user's action log to server<br>
 */
public class WriteActionLogTask extends BaseServiceTask {
    Activity activity;
    AppUtils prefs;
    ApiClient dbHelper;

    private final String wsKey = "ws";
    private final String serviceName = "mSHRService";
    private final String methodKey = "method";
    private final String actionName = "WriteActionLog";
    private final String keyFuncCode = "funcCode";
    private final String keyLogId = "logID";
    private final String keyDesc = "desc";
    private final String keyStartDtm = "startDtm";
    private final String keyEndDtm = "endDtm";

    /**
     * Set once by the constructor and read in callService on the background thread.
     */
    ContactInfo actionLog;

    public WriteActionLogTask(Activity activity, ContactInfo type) {
        super(activity);

        prefs = AppUtils.getInstance(activity);
        this.activity = activity;
        dbHelper = new ApiClient(activity);
        this.actionLog = type;
    }

    /*==========================================================
                                handle result
     ==========================================================*/
    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);

        int apptReturnCode;

        try {
            String rc = result.getString("ReturnCode");
            // When the normalized code is 4, the reply is dropped without dispatch; any other
            // value is dispatched.
            apptReturnCode = normalizeReturnCode(Integer.valueOf(rc));
            if (apptReturnCode != 4) {
                super.dispatchResult(result, activity, activity.getClass()
                        .getSimpleName());
            }

        } catch (RuntimeException e) {
            // A failure while reading or normalizing the code still dispatches the reply. Runtime
            // exceptions, such as NumberFormatException for a ReturnCode of "abc", are logged
            // first; other exceptions are not logged.
            AppUtils.logError(e.toString());
            super.dispatchResult(result, activity, activity.getClass()
                    .getSimpleName());
        } catch (Exception e) {
            super.dispatchResult(result, activity, activity.getClass()
                    .getSimpleName());
        }
    }

    /*==========================================================
                                Register handlers
     ==========================================================*/
    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        // Turns off the general error dialog with OK for this task.
        super.setHandlerEnabled(HandlerKey.GENERAL_ERROR_MSG_VIEW_WITH_OK, false);
    }

    /*==========================================================
                                call service
     ==========================================================*/
    protected JSONObject callService(String... params) {
        // build the request parameters
        List nvpList = buildRequestParams(serviceName, actionName, activity);

        String lastAccessTime="";
        if (prefs.isLoggedIn(activity)) {
            lastAccessTime = (String) PreferenceStore.getSetting(
                    2,
                    "lastAccess",
                    1, activity).getValue();
        }

        // The getters map as name to funcCode, phone to logID, email to desc, address to startDtm
        // and website to endDtm.
        nvpList.add(new BasicNameValuePair(keyFuncCode, actionLog.getName()));
        nvpList.add(new BasicNameValuePair(keyLogId, actionLog.getPhone()));
        nvpList.add(new BasicNameValuePair(keyDesc, actionLog.getEmail()));
        nvpList.add(new BasicNameValuePair(keyStartDtm, actionLog.getAddress()));
        nvpList.add(new BasicNameValuePair(keyEndDtm, actionLog.getWebsite()));

        WebServiceClient client = new WebServiceClient(activity);
        client.storeValue(null, activity);

        return client.request(WebServiceClient.ServiceCall.WRITEACTIONLOG,
                nvpList);
    }

    /*==========================================================
                                On Background
     ==========================================================*/
    @Override
    protected Object doInBackground(Object... params) {
        // The cast needs the execute arguments to arrive as a String[] at runtime; callService
        // ignores them.
        JSONObject result = callService((String[]) params);

        return result;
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
