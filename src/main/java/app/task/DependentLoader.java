/*
 * Retrieves the current user's dependents from the web service and reports the reply to a
 * callback. One constructor also takes a StaffClinicMasterActivity, whose menu titles are
 * refreshed when the reply has no dependents. Error replies that carry CompatibleActionLink, or
 * whose first error has generalHandling "N", go to the callback as well. All other errors go to
 * the base handler. An invalid session clears the login state and opens the second-password screen
 * with request code 201.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.WindowManager;

import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicMasterActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DependentLoader extends BaseServiceTask {

    Activity hostActivity;
    String methodName = "RetrieveDependent";
    String serviceName = "mSHRService";


    ProgressDialog progressDialog;
    AppUtils appUtils;

    private StaffClinicMasterActivity clinicActivity;
    private JsonCallback callback;

    /**
     * parameters is not used. clinicActivity stays null, so handleResult skips the menu refresh.
     */
    public DependentLoader(Activity activity, String parameters, JsonCallback callback) {
        super(activity);
        hostActivity = activity;
        this.callback=callback;
        appUtils = AppUtils.getInstance(activity);
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(hostActivity);
        String msg = StringResources.getString("processing_msg", hostActivity);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void handleResult(JSONObject json) {
        super.handleResult(json);
        // Requires the dialog created by showProgress in onPreExecute.
        progressDialog.dismiss();
        // Refresh the clinic menu when no dependents were returned
        if(clinicActivity!=null) {
            JSONObject output = null;
            try {
                // The reply must contain Result.Output. If either level is missing, the
                // JSONException path still refreshes the menu titles, the same as a reply without
                // dependents.
                output = json.getJSONObject("Result").getJSONObject("Output");
                if (!output.has("dependents"))
                    clinicActivity.updateMenuTitles();

            } catch (JSONException ex) {
                ex.printStackTrace();
                clinicActivity.updateMenuTitles();
            }
        }

        super.dispatchResult(json, hostActivity, getContext().getClass().getSimpleName());
    }

    /**
     * CompatibleActionLink is checked first and sends the whole reply to the callback, without
     * inspecting errorInfo.
     */
    @Override
    public void handleErrorInfo(JSONObject json, String context) {
        try {

            if(json.has("CompatibleActionLink")) {
                callback.onResult(json);
            }
            else {

                JSONArray errorInfoArray = json.getJSONArray("errorInfo");
                JSONObject errorInfo = errorInfoArray.getJSONObject(0);
                // errCode is read only so that a reply without it throws. In that case the
                // exception is logged and nothing is reported.
                errorInfo.getString("errCode");
                String msg = errorInfo.getString("errMsg");
                String msgChi = errorInfo.getString("errMsgChi");

                if (errorInfo.has("generalHandling")) {
                    String handling = errorInfo.getString("generalHandling");

                    // When the handling is "N", the raw reply goes to the callback rather than to
                    // the base handler.
                    if (handling.equals("N")) {

                        CryptoHelper cypto = new CryptoHelper();

                        Intent intent = new Intent(hostActivity, StaffClinicMasterActivity.class);
                        intent.putExtra("isSuccess", cypto.encryptString(json.getString("isSuccess")));
                        intent.putExtra("errMsg", cypto.encryptString(msg));
                        intent.putExtra("errMsgChi", cypto.encryptString(msgChi));
                        intent.putExtra("generalHandling", cypto.encryptString(handling));
                        callback.onResult(json);
                    } else
                        super.handleErrorInfo(json, context);
                } else {
                    super.handleErrorInfo(json, context);
                }

            }


        } catch (JSONException ex) {
            AppUtils.logError(ex.toString());
        } catch (WindowManager.BadTokenException ex) {
            AppUtils.logError(ex.toString());
        }
    }

    /**
     * A success reply is passed unchanged to the callback after base processing.
     */
    @Override
    public void handleSuccessResult(JSONObject json, String context) {
        super.handleSuccessResult(json, context);

        callback.onResult(json);
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
    }

    /**
     * The args are ignored; only the base service and method parameters are sent, as GENERICCALL.
     */
    protected JSONObject requestDependents(String... args) {
        List requestParams = buildRequestParams(serviceName, methodName, getContext());
        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());
        return client.request(WebServiceClient.ServiceCall.GENERICCALL, requestParams);
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // The task's arguments are not forwarded.
        return requestDependents();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress();
    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        Intent intent = new Intent(hostActivity,
                SecondPwdActivity.class);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false,
                        "LoginState", Boolean.FALSE), 2,
                hostActivity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false,
                        "lastAccess", ""), 1,
                hostActivity.getBaseContext());
        // Request code 201 differs from the 200 used by the other loaders, so the host can tell
        // this flow's result apart.
        intent.putExtra("StaffClinicMasterActivity", "StaffClinicMasterActivity");
        hostActivity.startActivityForResult(
                intent, 201);
    }

    /**
     * Use this constructor when the clinic screen's menu should be refreshed after replies that
     * have no dependents; parameters is not used.
     */
    public DependentLoader(StaffClinicMasterActivity clinicActivity, Activity activity, String parameters, JsonCallback callback) {
        super(activity);
        hostActivity = activity;
        this.clinicActivity = clinicActivity;
        this.callback=callback;
        appUtils = AppUtils.getInstance(activity);
    }
}
