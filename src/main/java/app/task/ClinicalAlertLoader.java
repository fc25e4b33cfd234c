/*
 * Retrieves a patient's adverse drug reaction and allergy lists and opens the clinical alerts
 * screen with them. The request carries only the service and method names. On success, each entry
 * of each list is read into a RecordSummary or FlaggedRecord, Java-serialized, encrypted, and
 * collected into the lists placed on the intent, so the screen receives only encrypted data. An
 * error whose generalHandling is "N" opens the same screen with encrypted error messages instead.
 * Other errors go to the base handler, and an invalid session clears the login state and asks for
 * the second password.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.WindowManager;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.StringResources;
import app.analytics.model.FlaggedRecord;
import app.analytics.model.RecordSummary;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.MyClinicalAlerts.MyClinicalAlertsActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicalAlertLoader extends BaseServiceTask {

    String methodName = "GetClinicalAlert";
    String serviceName = "mSHRService";


    Activity hostActivity;
    ProgressDialog progressDialog;
    final private String idForAppKey = "IDForApp";
    final private String deviceIdKey = "DeviceID";
    final private String actionTypeKey = "ActionType";

    /**
     * These are the JSON field names read from each entry of adrModelList.
     */
    final private String adrListKey = "adrModelList";
    final private String additionInfoKey = "additionInfo";
    final private String drugKey = "drug";
    final private String reactionKey = "reaction";
    final private String severityKey = "severity";
    final private String updateByKey = "updateBy";
    final private String updateByChiKey = "updateByChi";
    final private String updateDtmKey = "updateDtm";
    final private String updateDtmFormatKey = "updateDtmFormat";

    /**
     * These are the JSON field names read from each entry of allergyModelList. Several of them
     * hold the same text as the ADR keys, but they are kept separate per list.
     */
    final private String allergyListKey = "allergyModelList";
    final private String allergyAdditionInfoKey = "additionInfo";
    final private String allergenKey = "allergen";
    final private String certaintyKey = "certainty";
    final private String manifestationKey = "manifestation";
    final private String allergyUpdateByKey = "updateBy";
    final private String allergyUpdateByChiKey = "updateByChi";
    final private String allergyUpdateDtmKey = "updateDtm";
    final private String allergyUpdateDtmFormatKey = "updateDtmFormat";


    AppUtils appUtils;
    LanguageSetting languageSetting;

    private int acceptAttemptCount;
    String argument = "";

    /**
     * The host must be an MSHRViewActivity. It also serves as the context for dialogs and for
     * launching screens.
     */
    public ClinicalAlertLoader(MSHRViewActivity activity, String argument) {
        super(activity);
        hostActivity = activity;
        appUtils = AppUtils.getInstance(activity);
        this.argument = argument;
        loadingHelper = new ApiClient(hostActivity);
        languageSetting = new LanguageSetting(hostActivity);
        // The stored value must be numeric text, or Integer.parseInt throws NumberFormatException
        // while the task is being constructed.
        acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, hostActivity).getValue());

    }

    // Java-serializes the object so that it can be encrypted
    public static byte[] serialize(Object obj) throws IOException {
        // obj and everything it references must implement Serializable, or writeObject throws
        // NotSerializableException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }


    /**
     * The dialog has no cancel option, so it stays up until handleResult dismisses it.
     */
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
        // Assumes onPreExecute already created the dialog; the dialog is dismissed before the
        // reply is dispatched.
        progressDialog.dismiss();
        super.dispatchResult(json, hostActivity, getContext().getClass().getSimpleName());

    }

    /**
     * Only the first errorInfo entry is examined. If it or any field read below is missing, the
     * JSONException is logged and neither screen nor base handling follows.
     */
    @Override
    public void handleErrorInfo(JSONObject json, String context) {
        try {

            JSONArray errorInfoArray = json.getJSONArray("errorInfo");

            JSONObject errorInfo = errorInfoArray.getJSONObject(0);

            if (errorInfo.has("generalHandling")) {
                String handling = errorInfo.getString("generalHandling");

                // "N" means the error is shown on the alerts screen itself. errMsg, errMsgChi and
                // the handling flag are each encrypted before they go into the intent.
                if (handling.equals("N")) {

                    CryptoHelper cypto = new CryptoHelper();

                    Intent intent = new Intent(hostActivity, MyClinicalAlertsActivity.class);

                    intent.putExtra("EncryptErrMsg", cypto.encryptString(errorInfo.getString("errMsg")));
                    intent.putExtra("EncryptErrMsgChi", cypto.encryptString(errorInfo.getString("errMsgChi")));
                    intent.putExtra("errorGeneralHandling", cypto.encryptString(handling));

                    hostActivity.startActivity(intent);
                } else
                    super.handleErrorInfo(json, context);
            } else {
                super.handleErrorInfo(json, context);
            }
        } catch (JSONException ex) {
            AppUtils.logError(ex.toString());
        } catch (WindowManager.BadTokenException ex) {
            AppUtils.logError(ex.toString());
        }
    }

    @Override
    public void handleSuccessResult(JSONObject json, String context) {
        super.handleSuccessResult(json, context);

        // historyList and pendingList are cleared on every successful reply, even before the alert
        // lists are parsed.
        MyApplication.historyList.clear();
        MyApplication.pendingList.clear();

        try {

            CryptoHelper crypto = new CryptoHelper();

            ArrayList adrList = new ArrayList();
            ArrayList allergyList = new ArrayList();

            // A missing or empty list key leaves its list empty. The intent still carries that
            // empty list.
            if (json.has(adrListKey)) {

                JSONArray adrModelList = json.getJSONArray(adrListKey);
                if (adrModelList.length() > 0) {

                    for (int i = 0; i < adrModelList.length(); i++) {

                        JSONObject jsonObject = adrModelList.getJSONObject(i);

                        String additionInfo = adrModelList.getJSONObject(i).getString(additionInfoKey);
                        String drug = adrModelList.getJSONObject(i).getString(drugKey);
                        // reaction and severity are optional arrays, stored as their JSON text.
                        // For example, ["Rash","Itch"] becomes the string ["Rash","Itch"], and a
                        // missing key becomes "". The other fields are required, and a missing one
                        // aborts the method.
                        String reaction = adrModelList.getJSONObject(i).has(reactionKey) ? adrModelList.getJSONObject(i).getJSONArray(reactionKey).toString() : "";
                        String severity = adrModelList.getJSONObject(i).has(severityKey) ? adrModelList.getJSONObject(i).getJSONArray(severityKey).toString() : "";
                        String updateBy = adrModelList.getJSONObject(i).getString(updateByKey);
                        String updateByChi = adrModelList.getJSONObject(i).getString(updateByChiKey);
                        String updateDtm = adrModelList.getJSONObject(i).getString(updateDtmKey);
                        String updateDtmFormat = adrModelList.getJSONObject(i).getString(updateDtmFormatKey);

                        // Each entry is serialized and then encrypted, so adrList holds only
                        // encrypted byte arrays.
                        adrList.add(crypto.encryptBytes(serialize(new RecordSummary(additionInfo, drug, reaction, severity, updateBy, updateByChi, updateDtm, updateDtmFormat))));
                    }
                }
            }

            if (json.has(allergyListKey)) {

                JSONArray jsonAllergyModelList = json.getJSONArray(allergyListKey);
                if (jsonAllergyModelList.length() > 0) {

                    for (int i = 0; i < jsonAllergyModelList.length(); i++) {

                        // All eight allergy fields are required. getString throws when one is
                        // absent, so the alerts screen is never opened.
                        String additionInfo = jsonAllergyModelList.getJSONObject(i).getString(allergyAdditionInfoKey);
                        String allergen = jsonAllergyModelList.getJSONObject(i).getString(allergenKey);
                        String certainty = jsonAllergyModelList.getJSONObject(i).getString(certaintyKey);
                        String manifestation = jsonAllergyModelList.getJSONObject(i).getString(manifestationKey);
                        String updateBy = jsonAllergyModelList.getJSONObject(i).getString(allergyUpdateByKey);
                        String updateByChi = jsonAllergyModelList.getJSONObject(i).getString(allergyUpdateByChiKey);
                        String updateDtm = jsonAllergyModelList.getJSONObject(i).getString(allergyUpdateDtmKey);
                        String updateDtmFormat = jsonAllergyModelList.getJSONObject(i).getString(allergyUpdateDtmFormatKey);
                        allergyList.add(crypto.encryptBytes(serialize(new FlaggedRecord(additionInfo, allergen, certainty, manifestation, updateBy, updateByChi, updateDtm, updateDtmFormat))));
                    }
                }
            }
            // isSuccess is read after both lists are built. If it is missing, the method stops
            // before any screen starts.
            String isSuccess = json.getString("isSuccess");


            Intent intent = new Intent(hostActivity,
                    MyClinicalAlertsActivity.class);

            intent.putExtra("isSuccess", crypto.encryptString(isSuccess));
            // ArrayList is Serializable, so the lists travel through the intent's Serializable
            // extra overload.
            intent.putExtra("EncryptADRList", adrList);
            intent.putExtra("EncryptAllergyList", allergyList);

            hostActivity.startActivity(intent);

        } catch (JSONException ex) {
            AppUtils.logError(ex.toString());
        } catch (IOException ex) {
            AppUtils.logError(ex.toString());
        }
    }

    /**
     * Besides the invalid-session and no-service handlers, this also enables handling for a failed
     * SOAP invocation.
     */
    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
    }

    /**
     * The args are ignored; the request contains only the base service and method parameters.
     */
    protected JSONObject requestClinicalAlerts(String... args) {
        List requestParams = buildRequestParams(serviceName, methodName, getContext());
        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());
        return client.request(WebServiceClient.ServiceCall.GENERICCALL, requestParams);
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return requestClinicalAlerts((String[]) args);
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

    /**
     * The extra marks the clinical alerts flow for the password screen, and request code 200
     * reports its result to the host activity.
     */
    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.FALSE), 2, hostActivity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, hostActivity.getBaseContext());
        intent.putExtra("MyClinicalAlertsActivity", "MyClinicalAlertsActivity");
        hostActivity.startActivityForResult(intent, 200);
    }
}
