/*
 * Fetches the dispensing records for one medication order from a web service on a background
 * thread, then opens the medication details screen. onPreExecute shows a non-cancellable progress
 * dialog, doInBackground sends the order's hospital code and order number, and onPostExecute hands
 * the JSON to handleResult, which dismisses the dialog and passes it to the base class's
 * dispatchResult. The overridden success, error-info and invalid-session handlers react to the
 * outcome. The string fields act as scratch values that are reset for each record or drug item
 * while the response is parsed.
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
import app.dialogs.StringResources;
import app.medication.list.MedicationOrder;
import app.medication.list.MedicationSession;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsActivty;
import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsDetailsActivity;
import hk.org.ha.mshr.MyMedicationsActivity.PrescriptionGroup;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispensingRecordTask extends BaseServiceTask {

    /**
     * Passed with serviceName to buildRequestParams to name the remote operation this task calls.
     */
    String methodName = "GetDispensingRecord";
    Activity activity;

    AppUtils helper;
    String serviceName = "mSHRService";
    /**
     * The order whose secondary text and MOE order number become the request parameters; it is
     * also set as the selection on the MedicationSession built after parsing.
     */
    private MedicationOrder request = null;
    ProgressDialog progressDialog;
    private String subjectSn = "";
    private String subjectNameText = "";
    private String moeData = "";
    private String instruction = "";
    private String duration = "";
    private String issueDate = "";
    private String issueDateFormat = "";
    private String dispenseStartDate = "";
    private String dispenseEndDate = "";
    private String itemType = "";
    private String itemName = "";
    private String itemNo = "";
    private String leaflet = "";
    private String drugstatus = "";
    private String doseInstruction = "";
    private String warningLabel = "";
    private String warningText = "";
    private String itemRemark = "";
    private String specialCoverage = "";


    public DispensingRecordTask(Activity activity,
                                MedicationOrder _request) {
        super(activity);

        this.activity = activity;
        this.request = _request;
        // Keeps the shared AppUtils instance obtained for this activity.
        this.helper = helper.getInstance(activity);
    }


    /**
     * Non-cancellable, so the user cannot close it while the call runs; handleResult is where it
     * is dismissed.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        final String message = StringResources.getString("processing_msg", activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs on the UI thread through onPostExecute; the dialog is dismissed before dispatch so it
     * is gone before any next screen opens, and the context's simple class name is passed as the
     * caller tag.
     */
    @Override
    protected void handleResult(JSONObject json) {
        super.handleResult(json);
        progressDialog.dismiss();
        super.dispatchResult(json, this.activity, this.getContext().getClass().getSimpleName());
    }

    /**
     * Only the first errorInfo entry is read. A generalHandling of "N" starts MyMedicationsActivty
     * with the English and Chinese messages and the flag encrypted as extras; any other value, or
     * no generalHandling, goes to base handling. A missing errorInfo array or a window that can no
     * longer show a dialog is only logged.
     */
    @Override
    public void handleErrorInfo(JSONObject json, String errorMessage) {
        try {
            JSONObject subjson = json.getJSONArray("errorInfo")
                    .getJSONObject(0);
            if (subjson.has("generalHandling")) {
                String error = subjson.getString("generalHandling");
                if (error.equals("N")) {
                    CryptoHelper enc = new CryptoHelper();

                    Intent intent = new Intent(activity,
                            MyMedicationsActivty.class);
                    intent.putExtra("EncryptErrMsg",
                            enc.encryptString(subjson.getString("errMsg")));
                    intent.putExtra("EncryptErrMsgChi",
                            enc.encryptString(subjson.getString("errMsgChi")));
                    intent.putExtra("errorGeneralHandling",
                            enc.encryptString(error));
                    activity.startActivity(intent);
                } else {
                    super.handleErrorInfo(json, errorMessage);
                }
            } else {
                super.handleErrorInfo(json, errorMessage);
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException e) {
            AppUtils.logError(e.toString());
        }
    }

    /**
     * Turns each entry of dispensingsRecords into a PrescriptionGroup with one item per drug.
     * Example: a record with issueDtm "A", issueDtmFormat "B" and one drug item with itemName "X"
     * and dispensingDoseInstruction ["1 tab","daily"] gives a group with order date "A", hospital
     * "B" and one item whose drug name is "X", dosage "" and instruction "1 tab\r\ndaily".
     */
    @Override
    public void handleSuccessResult(JSONObject json, String responseString) {
        super.handleSuccessResult(json, responseString);
        CryptoHelper enc = new CryptoHelper();

        ArrayList<PrescriptionGroup> result = new ArrayList<PrescriptionGroup>();

        Intent intent = new Intent(activity,
                MyMedicationsDetailsActivity.class);

        PrescriptionGroup session = new PrescriptionGroup();
        ArrayList<PrescriptionGroup.PrescriptionItem> items = new ArrayList<PrescriptionGroup.PrescriptionItem>();
        List<Map<String, String>> orderData = new ArrayList<Map<String, String>>();

        if (json.has("dispensingsRecords")) {
            try {
                JSONArray infohList;
                infohList = json.getJSONArray("dispensingsRecords");
                int infohTotal = infohList.length();
                // If dispensingsRecords is not an array or a record cannot be parsed, the outer
                // catch ends the loop; groups already added stay in result.
                for (int j = 0; j < infohList.length(); j++) {
                    session = new PrescriptionGroup();
                    // Each record is re-parsed from its string form into a fresh JSONObject.
                    JSONObject subObj = new JSONObject(infohList.get(j).toString());
                    items = new ArrayList<PrescriptionGroup.PrescriptionItem>();
                    // Reset per record so a record without issueDtm does not keep the previous
                    // record's date; if issueDtm is present but issueDtmFormat is missing, the
                    // date is kept and the format stays "".
                    this.issueDate = "";
                    this.issueDateFormat = "";
                    try {
                        this.issueDate = subObj.getString("issueDtm");
                        this.issueDateFormat = subObj.getString("issueDtmFormat");
                    } catch (JSONException e1) {
                    }
                    // a missing or malformed drug item ends this record's item list; the record is still kept
                    try {
                        for (int l = 0; l < subObj.getJSONArray("drugItems").length(); l++) {
                            PrescriptionGroup.PrescriptionItem item = new PrescriptionGroup.PrescriptionItem();
                            // Reset per item so values from the previous drug do not carry over
                            // when this item lacks the key.
                            this.doseInstruction = "";
                            this.warningText = "";
                            if (subObj.getJSONArray("drugItems").getJSONObject(l).has("dispensingDoseInstruction")) {

                                // Joins every instruction line with CRLF; the k == 0 branch avoids
                                // a leading separator, so ["a","b","c"] becomes "a\r\nb\r\nc" and
                                // an empty array leaves "".
                                for (int k = 0; k < subObj.getJSONArray("drugItems")
                                        .getJSONObject(l).getJSONArray("dispensingDoseInstruction")
                                        .length(); k++) {
                                    if (k == 0) {
                                        this.doseInstruction = subObj.getJSONArray("drugItems")
                                                .getJSONObject(l).getJSONArray("dispensingDoseInstruction").get(k).toString();
                                    } else {
                                        this.doseInstruction = this.doseInstruction + "\r\n" + subObj.getJSONArray("drugItems")
                                                .getJSONObject(l).getJSONArray("dispensingDoseInstruction").get(k).toString();
                                    }
                                }
                            } else {
                                this.doseInstruction = "";
                            }

                            // Warning lines are joined the same way as the dose instructions.
                            if (subObj.getJSONArray("drugItems").getJSONObject(l).has("warningText")) {
                                for (int k = 0; k < subObj.getJSONArray("drugItems")
                                        .getJSONObject(l).getJSONArray("warningText")
                                        .length(); k++) {
                                    if (k == 0) {
                                        this.warningText = subObj.getJSONArray("drugItems")
                                                .getJSONObject(l).getJSONArray("warningText").get(k).toString();
                                    } else {
                                        this.warningText = this.warningText + "\r\n" + subObj.getJSONArray("drugItems")
                                                .getJSONObject(l).getJSONArray("warningText").get(k).toString();
                                    }
                                }
                            } else {
                                this.warningText = "";
                            }

                            // A missing itemName, itemNo or pil key yields "" rather than the
                            // previous item's value.
                            if (subObj.getJSONArray("drugItems").getJSONObject(l).has("itemName")) {
                                this.itemName = subObj.getJSONArray("drugItems").getJSONObject(l).getString("itemName");
                            } else {
                                this.itemName = "";
                            }

                            if (subObj.getJSONArray("drugItems").getJSONObject(l).has("itemNo")) {
                                this.itemNo = subObj.getJSONArray("drugItems").getJSONObject(l).getString("itemNo");
                            } else {
                                this.itemNo = "";
                            }

                            if (subObj.getJSONArray("drugItems").getJSONObject(l).has("pil")) {
                                this.leaflet = subObj.getJSONArray("drugItems").getJSONObject(l).getString("pil");
                            } else {
                                this.leaflet = "";
                            }


                            // Guards keep every setter from receiving null.
                            if (itemName == null) {
                                itemName = "";
                            }
                            item.setDrugName(itemName);
                            if (itemNo == null) {
                                itemNo = "";
                            }
                            // The item's setters carry other data than their names suggest: itemNo
                            // goes to dosage, pil to frequency and the warning text to quantity.
                            item.setDosage(itemNo);

                            if (leaflet == null) {
                                leaflet = "";
                            }
                            item.setFrequency(leaflet);

                            if (doseInstruction == null) {
                                doseInstruction = "";
                            }
                            item.setInstruction(doseInstruction);

                            if (warningText == null) {
                                warningText = "";
                            }
                            item.setQuantity(warningText);

                            items.add(item);
                        }
                    } catch (JSONException e) {
                    }

                    if (issueDate == null) {
                        issueDate = "";
                    }
                    session.setOrderDate(issueDate);
                    if (issueDateFormat == null) {
                        issueDateFormat = "";
                    }
                    // The issue date format is stored through setHospital.
                    session.setHospital(issueDateFormat);
                    session.setItems(items);
                    // A record is added even when it has no drug items.
                    result.add(session);

                }


            } catch (JSONException ex) {
            }
        }
        // A missing isSuccess is logged and null is then passed to encryptString.
        String isSuccess;
        try {
            isSuccess = json.getString("isSuccess");
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
            isSuccess = null;
        }
        MedicationSession ms = new MedicationSession();
        ms.setItems(result);
        ms.setSelection(this.request);
        // The encrypted isSuccess flag is the only extra placed on the details intent.
        intent.putExtra("isSuccess", enc.encryptString(isSuccess));

        activity.startActivity(intent);
    }

    /**
     * Turns on the base class's handling for an invalid session, an unavailable service and a
     * failed SOAP call.
     */
    @Override
    protected void registerHandlers() {

        super.registerHandlers();
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);

    }

    /**
     * The varargs are ignored; the request adds HospitalCd from the order's secondary text and
     * MOEOrderNo, and client.request returns the response JSON synchronously, so this must run off
     * the UI thread.
     */
    protected JSONObject buildRequest(String... params) {
        final List<BasicNameValuePair> pair = buildRequestParams(this.serviceName, this.methodName, this.getContext());


        pair.add(new BasicNameValuePair(
                "HospitalCd", request.getSecondaryText()));
        pair.add(new BasicNameValuePair(
                "MOEOrderNo", request.getMoeOrderNo()));
        WebServiceClient client = new WebServiceClient(this.getContext());
        client.storeValue(null, this.getContext());

        return client.request(WebServiceClient.ServiceCall.GENERICCALL, pair);

    }


    /**
     * Runs off the UI thread; its return value is what onPostExecute receives.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return this.buildRequest((String[]) params);
    }

    /**
     * The background result must be a JSONObject (or null) for this cast to succeed.
     */
    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((JSONObject) result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();

    }
    /**
     * Sets LoginState to false and lastAccess to "", then opens SecondPwdActivity for a result
     * with request code 200; the extra's key and value both name the details screen.
     */
    @Override
    public void onInvalidSession() {
        super.onInvalidSession();


        Intent intent;
        intent = new Intent(activity, SecondPwdActivity.class);

        PreferenceEntry entry = new PreferenceEntry(false, "LoginState", false);
        PreferenceStore.writeSetting(1, entry, 2, activity.getBaseContext());

        entry = new PreferenceEntry(false, "lastAccess", "");
        PreferenceStore.writeSetting(1, entry, 1, activity.getBaseContext());
        intent.putExtra("MyMedicationsDetailsActivity", "MyMedicationsDetailsActivity");

        activity.startActivityForResult(intent, 200);
    }


}
