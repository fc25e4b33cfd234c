/*
 * Loads the lab report summary list from mSHRService and stores it in the shared LabReportState,
 * either as a fresh list or as one more page appended to it. reportType picks the mode: "0" and
 * "2" show and dismiss a progress dialog and rebuild the state from scratch. "1" runs without a
 * dialog, calls GetLabReportSummaryALL, merges the page into the existing year groups and sets a
 * loading flag from a retrieve limit. A request may carry a labCode, recordKey and refDate cursor.
 * onPostExecute passes results to handleResult, which dispatches them under "LabReport" or
 * "LabReportAll" and, for types other than "0", also hands them to the callback.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.labreport.LabRecordData;
import app.labreport.LabReportState;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabReportSummaryTask extends BaseServiceTask {
    ProgressDialog progressDialog;
    String operationName = "GetLabReportSummary";
    String serviceName = "mSHRService";
    private JsonCallback callback = null;
    /**
     * Mode string compared with "0", "1" and "2". Any other value gets no dialog, the
     * "LabReportAll" dispatch tag, a fresh rebuild of the state, and no re-authentication screen.
     */
    String reportType = "0";
    Activity activity;
    LabRecordData currentSummary;
    /**
     * Year keys in response order, one entry per summary element, so a year repeated in the
     * response is listed twice.
     */
    private ArrayList years = new ArrayList();
    /**
     * Replaced by a new list for each year element; that list is the object stored in itemsByYear
     * under its year.
     */
    private ArrayList items = new ArrayList();
    private HashMap itemsByYear = new HashMap();
    /**
     * Every parsed LabRecordData across all years, in order; it goes into the bundle as
     * "listItem".
     */
    private ArrayList allItems = new ArrayList();
    AppUtils helper;
    /**
     * These three hold the keys of the last item parsed anywhere in the response, across all
     * years.
     */
    private String lastLabCode = "";
    private String lastRecordKey ="";
    private String lastRefDate = "";
    /**
     * The cursor is sent only when all three values are non-empty. The MSHRViewActivity
     * constructor leaves them as empty strings, so that path never sends one.
     */
    private String labCode = "";
    private String recordKey = "";
    private String refDate = "";
    /**
     * Number of items parsed from this response; for type "1" it is compared with the retrieve
     * limit.
     */
    private int count = 0;
    /**
     * Set true only by the MSHRViewActivity constructor; it decides whether
     * MyLaboratoryReportActivity is started once the load completes.
     */
    private boolean showOnComplete = false;
    String refreshFlag = "N";
    private MyLaboratoryReportActivity reportActivity = new MyLaboratoryReportActivity();

    /**
     * The callback receives results for types other than "0". showOnComplete stays false, so a
     * task built here never starts the report screen itself.
     */
    public LabReportSummaryTask(Activity ctx, String labReportType, String labCode, String recordKey, String refDate, JsonCallback callback) {
        super(ctx);
        this.reportType = labReportType;
        this.activity = ctx;
        this.helper = AppUtils.getInstance(ctx);
        this.callback = callback;
        this.labCode = labCode;
        this.recordKey = recordKey;
        this.refDate = refDate;
        this.showOnComplete = false;
    }


    private void showProgress() {
        this.progressDialog = new ProgressDialog(activity);
        String pleaseWait = StringResources.getString("processing_msg", activity);
        this.progressDialog.setMessage(pleaseWait);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    protected void handleResult(JSONObject result) {
        super.handleResult(result);
        // These dismiss conditions match the ones in onPreExecute, the only caller of
        // showProgress, so the dialog exists whenever dismiss runs.
        if (reportType.equals("0") || reportType.equals("2")) {
            progressDialog.dismiss();
        }
        if (reportType.equals("0")) {
            super.dispatchResult(result, activity, "LabReport");
        } else {
            super.dispatchResult(result, activity, "LabReportAll");
        }
        if (!reportType.equals("0") && activity != null) {
            callback.onResult(result);
        }
    }

    @Override
    public void handleErrorInfo(JSONObject result, String tag) {
        // When paging, a failed request still sets recordKey "Y" and loaded true in the shared
        // state, before any error parsing that could throw.
        if (reportType.equals("1")) {
            LabReportState.setRecordKey("Y");
            LabReportState.setLoaded(true);
        }
        try {
            JSONArray errorInfoArray = result.getJSONArray("errorInfo");
            JSONObject errorInfo = errorInfoArray.getJSONObject(0);
            boolean generalHandlingCode = errorInfo.has("generalHandling");
            if (generalHandlingCode) {
                String errorGeneralHandlingCode = errorInfo.getString("generalHandling");
                // Code "N" encrypts the messages and the code into extras of a local Intent and
                // skips the base handler; other codes, or none, defer to the superclass.
                if (errorGeneralHandlingCode.equals("N")) {
                    CryptoHelper ce = new CryptoHelper();
                    Intent intent = new Intent();
                    String errMsg = errorInfo.getString("errMsg");
                    String errMsgChi = errorInfo.getString("errMsgChi");
                    intent.putExtra("EncryptErrMsg", ce.encryptString(errMsg));
                    intent.putExtra("EncryptErrMsgChi", ce.encryptString(errMsgChi));
                    intent.putExtra("errorGeneralHandling", ce.encryptString(errorGeneralHandlingCode));
                } else {
                    super.handleErrorInfo(result, tag);
                }
            } else {
                super.handleErrorInfo(result, tag);
            }
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        } catch (WindowManager.BadTokenException e) {
            AppUtils.logError(e.toString());
        }

    }

    @Override
    public void handleSuccessResult(JSONObject result, String tag) {
        super.handleSuccessResult(result, tag);
        JSONArray summarysArray = null;
        JSONArray resultItemsArray = null;
        boolean hasLabReportSummary = result.has("labReportSummarys");
        if (hasLabReportSummary) {
            try {
                summarysArray = result.getJSONArray("labReportSummarys");
                if (summarysArray != null) {
                    for (int i = 0; i < summarysArray.length(); i++) {
                        // Each element is re-parsed from its string form into a JSONObject that
                        // holds a year and its labResultItems array.
                        JSONObject itemsObj = new JSONObject(summarysArray.get(i).toString());
                        String year = null;
                        try {
                            // The year is added before its items are parsed. If an item field is
                            // missing, the catch skips the itemsByYear entry for that year and
                            // removes the year from years. Items parsed earlier for that year stay in
                            // allItems.
                            year = itemsObj.getString("year");
                            years.add(year);
                            if (itemsObj.getJSONArray("labResultItems") != null) {
                                items = new ArrayList();
                                for (int j = 0; j < itemsObj.getJSONArray("labResultItems").length(); j++) {
                                    String profileDesc = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("profileDesc");
                                    String refDate = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("refDate");
                                    String hospitalNameEng = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("hospitalNameEng");
                                    String hospitalNameChi = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("hospitalNameChi");
                                    String refDateFormat = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("refDateFormat");
                                    String labCode = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("labCode");
                                    String recordKey = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("recordKey");
                                    String hospitalCode = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("hospitalCode");
                                    // site is optional and defaults to an empty string; every
                                    // other field is required.
                                    String site = itemsObj.getJSONArray("labResultItems").getJSONObject(j).has("site") ? itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("site") : "";
                                    // Overwritten for each item, so after the loops these hold the
                                    // final item of the final year that parsed.
                                    lastLabCode = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("labCode");
                                    lastRecordKey = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("recordKey");
                                    lastRefDate = itemsObj.getJSONArray("labResultItems").getJSONObject(j).getString("refDate");
                                    currentSummary = new LabRecordData(profileDesc, refDate, hospitalNameEng, hospitalNameChi, refDateFormat, labCode, recordKey, site, hospitalCode);
                                    items.add(currentSummary);
                                    allItems.add(currentSummary);
                                    count++;
                                }
                            }
                            // A year repeated in the response replaces its earlier list here,
                            // while years keeps both entries.
                            itemsByYear.put(year, items);
                        } catch (JSONException e) {
                            if (year != null) {
                                years.remove(years.size() - 1);
                            }
                        }
                    }
                    // Type "1" appends the received page to the reports already loaded
                    if (reportType.equals("1")) {
                        if (LabReportState.getReports().size() != 0 || LabReportState.getReports() != null) {
                            ArrayList reports = LabReportState.getReports();
                            HashMap groupedReports = LabReportState.getGroupedReports();
                            // Merge by year: if the state already groups 2 items under a year and
                            // this page brings 3 more for it, that year's stored list grows to 5.
                            // A year not yet present is added with this page's list.
                            for (int i = 0; i < years.size(); i++) {
                                if (groupedReports.containsKey(years.get(i))) {
                                    ArrayList list = (ArrayList) groupedReports.get(years.get(i));
                                    list.addAll((Collection) itemsByYear.get(years.get(i)));
                                    groupedReports.put((String) years.get(i), list);
                                } else {
                                    groupedReports.put((String) years.get(i), (ArrayList) itemsByYear.get(years.get(i)));
                                }
                            }
                            // A year is appended only if absent, so a year that continues from the
                            // previous page keeps its position.
                            for (String year : (ArrayList<String>) years) {
                                if (!reports.contains(year)) {
                                    reports.add(year);
                                }
                            }
                            LabReportState.setReports(reports);
                            LabReportState.setGroupedReports(groupedReports);
                            LabReportState.setHeaderTitle(lastLabCode);
                            LabReportState.setHeaderSubtitle(lastRecordKey);
                            LabReportState.setFooterText(lastRefDate);
                            LabReportState.setRecordKey("N");
                            // The limit comes from a stored setting that must hold an integer
                            // string. With a limit of 3, a response with 2 items sets loading true
                            // and one with 3 items sets it false.
                            int limit = Integer.parseInt((String) PreferenceStore.getSetting(2, "LABREPORTSUMMARY_RETRIEVE_LIMIT", 3, activity).getValue());
                            if (count < limit) {
                                LabReportState.setLoading(true);
                            } else {
                                LabReportState.setLoading(false);
                            }
                        }
                    } else {
                        // A fresh load clears the shared state first, then fills it with this
                        // response alone.
                        LabReportState.reset();
                        // The bundle reaches the next screen through LabReportState.setBundle; the
                        // intent itself carries only the fragment index 0.
                        Bundle mBundle = new Bundle();
                        Intent intent = new Intent();
                        intent.setClass(activity, MyLaboratoryReportActivity.class);
                        mBundle.putStringArrayList("groupKey", years);
                        mBundle.putSerializable("hashMap", itemsByYear);
                        mBundle.putSerializable("listItem", allItems);
                        mBundle.putString("lastLabCode", lastLabCode);
                        mBundle.putString("lastRefDate", lastRefDate);
                        mBundle.putString("lastRecordKey", lastRecordKey);
                        intent.putExtra("fragment", 0);
                        LabReportState.setReports(years);
                        LabReportState.setGroupedReports(itemsByYear);
                        LabReportState.setHeaderTitle(lastLabCode);
                        LabReportState.setHeaderSubtitle(lastRecordKey);
                        LabReportState.setFooterText(lastRefDate);
                        LabReportState.setBundle(mBundle);
                        LabReportState.setRecordKey("N");
                        if (showOnComplete) {
                            activity.startActivity(intent);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        } else {
            // A response without labReportSummarys sets recordKey "Y". If showOnComplete is set,
            // it opens the report screen with no extras.
            LabReportState.setRecordKey("Y");
            if (showOnComplete) {
                Intent intent;
                intent = new Intent();
                intent.setClass(activity, MyLaboratoryReportActivity.class);
                activity.startActivity(intent);
            }
        }

    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
        super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
    }

    protected JSONObject executeRequest(String... params) {
        // The operation is chosen before buildRequestParams reads it: "GetLabReportSummaryALL" for
        // type "1", "GetLabReportSummary" otherwise.
        if (reportType.equals("1")) {
            operationName = "GetLabReportSummaryALL";
        } else {
            operationName = "GetLabReportSummary";
        }
        List parameters = buildRequestParams(serviceName, operationName, getContext());
        // The cursor is added only when all three values are non-empty: labCode "A" with recordKey
        // "" sends no cursor. None of them may be null, since equals is called on each.
        if (!refDate.equals("") && !recordKey.equals("") && !labCode.equals("")) {
            parameters.add(new BasicNameValuePair("labCode", labCode));
            parameters.add(new BasicNameValuePair("recordKey", recordKey));
            parameters.add(new BasicNameValuePair("refDate", refDate));
            operationName = "GetLabReportSummaryALL";
        }
        WebServiceClient client = new WebServiceClient(getContext());
        client.storeValue(null, getContext());
        JSONObject obj = client.request(WebServiceClient.ServiceCall.GENERICCALL, parameters);
        // Debug text is built but never written out
        new StringBuilder().append("doInBackground:   ").append(refDate).append("   ").append(recordKey).append("      ").append(obj.toString());
        return obj;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Called without arguments, so any values passed to execute are not used.
        JSONObject result = this.executeRequest();
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        this.handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (reportType.equals("0") || reportType.equals("2")) {
            this.showProgress();
        }
    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        // Every type clears login state and lastAccess. Types "0", "1" and "2" then open
        // SecondPwdActivity for request code 200 with a marker extra naming the list; any other
        // type opens nothing.
        Intent intent = new Intent(activity, SecondPwdActivity.class);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.FALSE), 2, activity.getBaseContext());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, activity.getBaseContext());
        if (reportType.equals("0")) {
            intent.putExtra("MyLabReportListFragment", "MyLabReportListFragment");
            activity.startActivityForResult(intent, 200);
        } else if (reportType.equals("1")) {
            intent.putExtra("MyLabReportAllListFragment", "MyLabReportAllListFragment");
            activity.startActivityForResult(intent, 200);
            // Type "1" also marks the shared state as refreshing and sets recordKey "Y" after
            // starting the screen.
            LabReportState.setRefreshing(true);
            LabReportState.setRecordKey("Y");
        } else if (reportType.equals("2")) {
            intent.putExtra("MyLabReportListFragmentBack", "MyLabReportListFragmentBack");
            activity.startActivityForResult(intent, 200);
        }
    }

    /**
     * Sets showOnComplete so that a fresh load launches MyLaboratoryReportActivity. No callback or
     * cursor is given, so callback stays null and the cursor fields stay empty.
     */
    public LabReportSummaryTask(MSHRViewActivity context,String labReportType) {
        super(context);
        this.reportType = labReportType;
        this.activity = context;
        this.helper = AppUtils.getInstance(context);
        this.showOnComplete = true;
    }
}
