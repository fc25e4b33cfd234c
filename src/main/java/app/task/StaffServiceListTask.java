/*
 * Runs the GetStaffServiceList request in the background for a view screen and returns the parsed
 * list through a ResultCallback. executeRequest sends the common service parameters plus the
 * stored last-access value as the CLINICLIST call. handleResult closes the progress dialog and
 * lets the base class dispatch the reply. On an invalid session, the screen is sent to the
 * second-password activity with a request code chosen from the lastAccess passed to the
 * constructor.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import app.analytics.model.DepartmentRepository;
import app.callback.ResultCallback;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;
import data.HospitalDataStore;
import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the staff service list and refills the shared MyApplication.departmentRepository with
 * it. A non-cancelable progress dialog blocks the screen meanwhile.
 */
public class StaffServiceListTask extends BaseServiceTask {
    private final String serviceName = "mSHRService";
    private final String methodName = "GetStaffServiceList";
    Activity hostActivity;
    String lastAccess;
    /**
     * Holds the request parameters built in executeRequest, which then adds the lastAccess pair
     * before sending them.
     */
    List staffServices;
    ProgressDialog progressDialog;
    ResultCallback callback;

    public StaffServiceListTask(MSHRViewActivity activity, String lastAccess, ResultCallback callback) {
        super(activity);
        hostActivity = activity;
        this.lastAccess = lastAccess;
        loadingHelper = new ApiClient(activity);
        this.callback = callback;
    }

    private void showProgressDialog() {
        // A null host activity just skips the dialog, and handleResult's null check on
        // progressDialog matches that case.
        if (hostActivity != null) {
            progressDialog = new ProgressDialog(hostActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            String msg = StringResources.getString("processing_msg", hostActivity);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    @Override
    protected void handleResult(JSONObject json) {
        super.handleResult(json);

        Activity activity = hostActivity;

        if (progressDialog != null) {
            progressDialog.setIndeterminate(false);
            progressDialog.dismiss();
        }

        // getClass() dereferences hostActivity directly, so dispatching needs a non-null activity
        // even though the dialog path tolerates null.
        super.dispatchResult(json, hostActivity, activity.getClass().getName());
    }

    @Override
    public void handleSuccessResult(JSONObject result, String resultCode) {
        // optJSONArray returns null instead of throwing when staffServiceList is missing or is not
        // an array, so parseServiceList can receive null.
        JSONArray methodResult = result.optJSONArray("staffServiceList");
        DepartmentRepository bookingList = HospitalDataStore.parseServiceList(methodResult);
        DepartmentRepository staffServiceList = MyApplication.departmentRepository;
        // Parsed entries go into the existing shared instance; the static reference itself is
        // never reassigned, and that same instance is what the callback receives.
        staffServiceList.copyFrom(bookingList);

        callback.onResult(staffServiceList);
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
        super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
    }

    protected JSONObject executeRequest(String... params) {
        Activity activity = hostActivity;
        staffServices = buildRequestParams(serviceName, methodName, activity);
        Context context = activity.getBaseContext();
        // The value sent comes from stored settings through getLastAccess, not from the lastAccess
        // given to the constructor. The constructor's value only selects the branch in
        // onInvalidSession.
        String lastAccess = getLastAccess(context);
        staffServices.add(new BasicNameValuePair("lastAccess", lastAccess));
        WebServiceClient client = new WebServiceClient(activity);
        client.storeValue(null, activity);
        return client.request(WebServiceClient.ServiceCall.CLINICLIST, staffServices);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return executeRequest((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        // Clear the login state and ask for the second password again
        if (lastAccess.equals("mSHRView") || lastAccess.equals("StaffClinic")) {
            Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, hostActivity.getBaseContext());
            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, hostActivity.getBaseContext());
            // The extra is the same in both branches; only the request code below tells the two
            // flows apart.
            intent.putExtra("mSHRView", "mSHRView");
            // Request code 200 is what the activity's onActivityResult receives for the appointments
            // flow, 201 for the staff clinics.
            hostActivity.startActivityForResult(intent, lastAccess.equals("mSHRView") ? 200 : 201);
        }
    }
}
