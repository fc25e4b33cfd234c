/*
 * Sends a feedback comment through the FeedbackComment method and shows a success dialog when the
 * response reaches the success hook. The comment is the first argument to execute. onPreExecute
 * shows the dialog that the constructor created, as an indeterminate dialog that can't be
 * cancelled, and handleResult dismisses it before calling the base dispatchResult.
 */
package app.task;

import android.app.ProgressDialog;

import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.DialogHandler;
import app.dialogs.StringResources;
import listener.AppointmentListener;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.Setting.MyFeedBackActivity;

import java.util.List;

import org.json.JSONObject;

public class FeedbackSubmitTask extends BaseServiceTask
{
    private final String failCountKey = "failCount";

    MyFeedBackActivity feedbackActivity;
    DialogHandler alertHelper;
    Location dialogOptions;
    ProgressDialog progressDialog;
    AppointmentListener feedbackForm;
    AppUtils appLogger;
    private final int maxAttempts;

    public FeedbackSubmitTask(MyFeedBackActivity feedbackActivity, AppointmentListener feedbackForm)
    {
        super(feedbackActivity);
        this.appLogger = AppUtils.getInstance(feedbackActivity);
        this.feedbackActivity = feedbackActivity;
        this.feedbackForm = feedbackForm;
        // The dialog is built once here and shown in onPreExecute, so each task instance shows and
        // dismisses a single dialog.
        progressDialog = new ProgressDialog(this.feedbackActivity);
        this.loadingHelper = new ApiClient(this.feedbackActivity);
        // The setting's value is cast to String and parsed. A value that isn't a decimal integer
        // throws NumberFormatException, and construction fails.
        maxAttempts = Integer.parseInt((String)PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, this.feedbackActivity).getValue());
    }

    @Override
    protected void handleResult(JSONObject response)
    {
        super.handleResult(response);

        progressDialog.dismiss();
        super.dispatchResult(response, this.feedbackActivity, this.feedbackActivity.getClass().getSimpleName());
    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultMethod)
    {
        super.handleSuccessResult(result, resultMethod);

        alertHelper = new DialogHandler(feedbackActivity);
        // The success text comes from the FeedbackSuccess setting, not from string resources. The
        // dialog is shown under the label My FeedBack, and showMessage is then called with an
        // empty string.
        dialogOptions = new Location("A4010", "00003", (String) PreferenceStore.getSetting(2, "FeedbackSuccess", 4, feedbackActivity).getValue(), "00004", "");
        alertHelper.showErrorDialog(dialogOptions, "My FeedBack");
        feedbackForm.showMessage("");
    }

    @Override
    protected void registerHandlers()
    {
        super.registerHandlers();

        // Only the invalid-session key is enabled beyond the base set; NO_SERVICE is not turned on
        // for this request.
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
    }

    protected JSONObject callService(String... args)
    {
        List<BasicNameValuePair> nameValuePairList = this.buildRequestParams("mSHRService", "FeedbackComment", this.feedbackActivity);
        // args[0] is the comment, so execute must receive at least one String. With no arguments
        // this line throws ArrayIndexOutOfBoundsException.
        nameValuePairList.add(new BasicNameValuePair("Comment", args[0]));

        WebServiceClient debugObj_WebserviceHander = new WebServiceClient(this.feedbackActivity);
        debugObj_WebserviceHander.storeValue(null, this.feedbackActivity);
        // Sent as SUBMITUSERFEEDBACK rather than GENERICCALL, with only the Comment field appended
        // to the base list.
        return debugObj_WebserviceHander.request(WebServiceClient.ServiceCall.SUBMITUSERFEEDBACK, nameValuePairList);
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

        String msg = StringResources.getString("Processing_submit_feedback_msg",this.feedbackActivity);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onInvalidSession()
    {
        super.onInvalidSession();
    }
}
