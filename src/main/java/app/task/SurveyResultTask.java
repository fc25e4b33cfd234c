/*
 * Posts a survey answer, made of a type, a result and additional info, through the
 * CreateSurveyResult method, and can run silently. The silent flag, set at construction, decides
 * whether onPreExecute shows a progress dialog, whether error dialogs are shown and whether
 * handleSuccessResult notifies the SurveyCallback set through setSurveyCallback. handleResult
 * dismisses the dialog if one exists and dispatches under a fixed tag. An invalid session opens
 * SecondPwdActivity with request code 201.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import app.core.AdCacheCleaner;
import app.core.AppUtils;
import app.dialog.AlertCallback;
import app.dialog.AlertInfo;
import app.dialog.ErrorDialog;
import app.dialogs.StringResources;
import app.listener.SurveyCallback;
import org.apache.http.message.BasicNameValuePair;
import analytics.CrashLogger;
import app.webservice.WebServiceClient;
import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyResultTask extends BaseServiceTask {
    /**
     * This is cast to Activity in handleResult, in onInvalidSession and in the E90005/E90006
     * callback, so the caller must pass an Activity.
     */
    Context context;
    ProgressDialog progressDialog;
    String surveyType;
    String surveyResult;
    String additionalInfo;
    /**
     * This is a Boolean, not a boolean. The constructor stores its argument as given, so a null
     * makes each !silent check throw NullPointerException on unboxing.
     */
    Boolean silent = false;
    SurveyCallback surveyCallback;
    private final String apiService = "mSHRService";
    private final String apiMethod = "CreateSurveyResult";
    private final String typeKey = "type";
    private final String surveyResultKey = "surveyResult";
    private final String additionalInfoKey = "additionalInfo";

    public SurveyResultTask(Context context, String type, String surveyResult, String additonalInfo, Boolean silent)
    {
        super(context);
        this.context = context;
        this.surveyType = type;
        this.surveyResult = surveyResult;
        this.additionalInfo = additonalInfo;
        this.silent = silent;
    }

    @Override
    protected void handleResult(JSONObject response)
    {
        super.handleResult(response);

        // progressDialog stays null in silent mode, which is why it is checked before dismissing.
        Dialog progressDialog = this.progressDialog;
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // The tag is the fixed string SurveyDialogFragment, not the context's class name used by
        // the other tasks.
        super.dispatchResult(response, (Activity)this.context, "SurveyDialogFragment");
    }

    @Override
    public void handleErrorInfo(final JSONObject result, String resultMethod)
    {
        try {
            JSONArray respErrorInfo = result.getJSONArray("errorInfo");
            JSONObject respErrorInfo0 = respErrorInfo.getJSONObject(0);
            String errCode = respErrorInfo0.getString("errCode");
            String errMsg = respErrorInfo0.getString("errMsg");
            String errMsgChi = respErrorInfo0.getString("errMsgChi");

            String caller = CrashLogger.getTag(resultMethod);

            AlertInfo alertInfo = new AlertInfo();
            alertInfo.setErrorCode(errCode);
            alertInfo.setErrorMessage(errMsg);
            alertInfo.setErrorMessageChi(errMsgChi);
            alertInfo.setCaller(caller);

            // Every error code gets a dialog here. There is no generalHandling check like the one
            // in the booking tasks.
            ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);

            // These codes return the user to the main screen after clearing the cache
            if ((errCode.equals("E90005")) || (errCode.equals("E90006"))) {
                errorDialog.setCallback(new AlertCallback() {
                    @Override
                    public void onConfirm(AlertInfo alertInfo) {

                        new AdCacheCleaner(context)
                                .clearAdCache();

                        Intent intent = new Intent(context, MSHRViewActivity.class);

                        context.startActivity(intent);

                        ((Activity) context).finish();
                    }
                });
            }

            // In silent mode the dialog is built but never shown, so the confirm callback set
            // above has no displayed dialog to come from.
            if (!this.silent) {
                errorDialog.createDialog(resultMethod).show();
            }

        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException we) {
            AppUtils.logError(we.toString());
        }
    }
    @Override
    public void handleSuccessResult(JSONObject result, String resultMethod)
    {
        super.handleSuccessResult(result, resultMethod);
        // setSurveyCallback must have been called before the response arrives. A null callback or
        // silent mode skips the notification.
        if (this.surveyCallback != null && !this.silent) {
            this.surveyCallback.onSurveyDismissed();
        }
    }

    @Override
    protected void registerHandlers()
    {
        super.registerHandlers();
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
    }

    protected JSONObject callService(String... args)
    {
        List<BasicNameValuePair> nameValuePairList = this.buildRequestParams(apiService, apiMethod, this.context);
        nameValuePairList.add(new BasicNameValuePair(typeKey, surveyType));
        nameValuePairList.add(new BasicNameValuePair(surveyResultKey, surveyResult));
        nameValuePairList.add(new BasicNameValuePair(additionalInfoKey, additionalInfo));

        WebServiceClient debugObj_WebserviceHander = new WebServiceClient(this.context);
        debugObj_WebserviceHander.storeValue(null, this.context);
        // Posted as CORPPWD rather than GENERICCALL, with the three survey fields appended to the
        // base list. The varargs are not read.
        return debugObj_WebserviceHander.request(WebServiceClient.ServiceCall.CORPPWD, nameValuePairList);
    }

    public void setSurveyCallback(SurveyCallback surveyCallback)
    {
        this.surveyCallback = surveyCallback;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // params are copied into a String[]; callService ignores its arguments.
        return this.callService(java.util.Arrays.copyOf(params, params.length, String[].class));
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

        if(!this.silent) {
            // The dialog is created only when not silent, which leaves progressDialog null
            // otherwise. Its text comes from the processing_msg string.
            this.progressDialog = new ProgressDialog(this.context);
            String msg = StringResources.getString("processing_msg",this.getContext());
            this.progressDialog.setMessage(msg);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    @Override
    public void onInvalidSession()
    {
        super.onInvalidSession();
        // The launch carries a Survey marker extra. The result returns with request code 201,
        // distinct from the 200 used by the booking tasks.
        Intent intent = new Intent(this.context, SecondPwdActivity.class);
        intent.putExtra("Survey","Survey");
        ((Activity)this.context).startActivityForResult(intent,201);
    }
}
