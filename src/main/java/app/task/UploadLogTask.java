/*
 * Uploads the client log file as a multipart request in the background, with no progress dialog.
 * On success it deletes the file at the log path reported by AnalyticsTracker. If that path still
 * names an existing file, it starts a fresh UploadLogTask on the thread pool, so uploads repeat
 * until no log file is left. Replies pass through handleResult to the base dispatch.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import app.config.PreferenceStore;
import app.core.AppDataStore;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import java.io.File;

import analytics.AnalyticsTracker;

import org.json.JSONObject;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Task for uploading the client log to server
 */
public class UploadLogTask extends BaseServiceTask{
    Activity activity;
    private final String keyDeviceId = "DeviceID";
    private final int acceptAttemptCount;
    ApiClient apptSeqHelper;
    AppDataStore logManager;

    public UploadLogTask(Activity activity){
        super(activity);
        this.activity = activity;
        apptSeqHelper = new ApiClient(activity);
        logManager = new AppDataStore(this.activity);
        acceptAttemptCount = Integer.parseInt(
                (String) PreferenceStore.getSetting(2,
                        "ACCEPT_ATTEPT_COUNT_REAL", 3,
                        this.activity).getValue());
    }

    /*==========================================================
                                handle result
     ==========================================================*/
    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);
        // Uses the stored activity's class name as the source name.
        super.dispatchResult(result, activity, activity.getClass().getSimpleName());
    }

    /*==========================================================
                                success result
     ==========================================================*/
    @Override
    public void handleSuccessResult(JSONObject result, String serviceName) {
        super.handleSuccessResult(result, serviceName);
        // Nothing is deleted when no log path is reported.
        if (AnalyticsTracker.getLogPath(activity) != null) {

            File deleteFile = new File(
                    AnalyticsTracker.getLogPath(activity));
            // Deletion happens only after a successful upload, so a failed upload keeps the file
            // for a later attempt.
            deleteFile.delete();

            // upload again while a log file is still pending
            String path = AnalyticsTracker
                    .getLogPath(activity);
            // The path is fetched again after the delete; the chain stops once no path is reported
            // or no file exists there. Passing new String[0] keeps the String[] cast in
            // doInBackground valid.
            if (path != null && new File(path).exists()) {
                (new UploadLogTask(activity)).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }
    }

    /*==========================================================
                                call service
     ==========================================================*/
    protected JSONObject callService(String... params) {
        // build the multipart request body
        MultipartEntityBuilder clientLog = buildMultipartParams(activity);

        // The body from buildMultipartParams is built and posted through requestEntity rather than
        // as name-value pairs.
        WebServiceClient client = new WebServiceClient(activity);
        client.storeValue(null, activity);

        return client.requestEntity(WebServiceClient.ServiceCall.UPLOADCLIENTLOG,
                clientLog.build());
    }

    /*==========================================================
                                On Background
     ==========================================================*/
    @Override
    protected Object doInBackground(Object... params) {
        // The cast needs a String[] at runtime, which the chained call above provides; callService
        // ignores the arguments.
        return callService((String[]) params);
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
