/*
 * Fetches one radiological report, chosen by the PDF path given to the constructor, on a
 * background thread and hands the outcome to the caller's ReportCallback as an Intent aimed at
 * MyRadiologicalReportDetailActivity. onPreExecute shows a non-cancelable progress dialog,
 * doInBackground runs fetchReportDetail, and onPostExecute passes the JSON to handleResult, which
 * closes the dialog and calls the base class's dispatchResult. handleSuccessResult and
 * handleErrorInfo build the Intent with CryptoHelper-encrypted extras. Any PDF bytes go into
 * ByteCache, not into the Intent. On an invalid session the login settings are reset and the
 * password screen is started with the same path.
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
import app.core.ResponseKey;
import app.dialogs.StringResources;
import app.analytics.model.ByteCache;
import org.apache.http.message.BasicNameValuePair;
import app.callback.ReportCallback;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyRadiologicalReports.MyRadiologicalReportDetailActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class RadiologicalReportDetailTask.
 */
public class RadiologicalReportDetailTask extends BaseServiceTask {
	
	/** The session. */
	AppUtils session;
	
	/** The pdf path. */
	private String pdfPath;
	
	/** The result listener. */
	private ReportCallback resultListener;

	/** The operation name. */
	String operationName = "GetRadiologicalReport";
	
	/** The service name. */
	String serviceName = "mSHRService";
	
	/** The host activity. */
	Activity hostActivity;

	/** The progress dialog. */
	ProgressDialog progressDialog;

	/**
	 * Instantiates a new radiological report detail task.
	 *
	 * @param activity the activity
	 * @param pdfPath the pdf path
	 * @param encredpwd the encredpwd
	 * @param resultListener the result listener
	 */
	public RadiologicalReportDetailTask(Activity activity, String pdfPath,
			String encredpwd, ReportCallback resultListener) {
		// The activity is passed to the base class as its context and is kept as hostActivity for
		// dialogs and for starting screens.
		super(activity);

		this.hostActivity = activity;
		this.pdfPath = pdfPath;
		this.resultListener = resultListener;
		this.session = AppUtils.getInstance(activity);
	}

	/**
	 * Show progress.
	 */
	private void showProgress() {

		// This runs from onPreExecute, on the UI thread. Because the dialog cannot be cancelled,
		// it stays up until handleResult dismisses it.
		progressDialog = new ProgressDialog(hostActivity);
		String message = StringResources.getString("processing_msg",hostActivity);
		progressDialog.setMessage(message);

		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected void handleResult(JSONObject result) {
		super.handleResult(result);
		// The dialog is dismissed before dispatching, so it is already closed when the listener or
		// the base error handling runs.
		progressDialog.dismiss();
		super.dispatchResult(result, hostActivity, this.getContext().getClass()
				.getSimpleName());
	}

	/**
	 * {@inheritDoc}.
	 *
	 * @param result the result
	 * @param customMsg the custom msg
	 */
	@Override
	public void handleErrorInfo(JSONObject result, String customMsg) {

		try {
			// Only the first errorInfo entry is read. A missing or empty errorInfo array throws
			// JSONException, which is only logged: neither the listener nor the base handler is
			// called.
			JSONArray jsonArr = result.getJSONArray("errorInfo");
			JSONObject errorObj = jsonArr.getJSONObject(0);
			// getString throws when errCode is absent, so a response without it ends in the
			// JSONException branch.
			errorObj.getString("errCode");
			String errMsg = errorObj.getString("errMsg");
			String errMsgChi = errorObj.getString("errMsgChi");
			// Only generalHandling equal to "N" is handled here, by giving the listener an Intent
			// with each value encrypted. Any other value, or no generalHandling key, goes to the
			// base class's error handling.
			if (errorObj.has("generalHandling")) {
				String generalHandling = errorObj.getString("generalHandling");
				if (generalHandling.equals("N")) {
					CryptoHelper encryptionService = new CryptoHelper();
					Intent myIntent = new Intent(this.hostActivity,
							MyRadiologicalReportDetailActivity.class);
					myIntent.putExtra("isSuccess",encryptionService.encryptString(result.getString("isSuccess")));
					myIntent.putExtra("errMsg",encryptionService.encryptString(errMsg));
					myIntent.putExtra("errMsgChi",encryptionService.encryptString(errMsgChi));
					myIntent.putExtra("generalHandling",encryptionService.encryptString(generalHandling));
					this.resultListener.onResult(myIntent);
				} else {
					super.handleErrorInfo(result, customMsg);
				}
			} else {
				super.handleErrorInfo(result, customMsg);
			}
		} catch (JSONException e1) {
			AppUtils.logError(e1.toString());
		} catch (WindowManager.BadTokenException e2) {

			// The window manager raises this when a window is added with a token that is no longer
			// valid, for example after the host activity has finished. It is logged instead of
			// ending the task.
			AppUtils.logError(e2.toString());
		}

	}

	/**
	 * {@inheritDoc}.
	 *
	 * @param result the result
	 * @param customMsg the custom msg
	 */
	@Override
	public void handleSuccessResult(JSONObject result, String customMsg) {

		super.handleSuccessResult(result, customMsg);

		Calendar c = Calendar.getInstance();
		c.get(Calendar.HOUR);
		c.get(Calendar.MINUTE);
		c.get(Calendar.SECOND);
		CryptoHelper encryptionService = new CryptoHelper();

		Intent mySubIntent = null;

		try {
			mySubIntent = new Intent(this.hostActivity,
					MyRadiologicalReportDetailActivity.class);
			// The value is cast straight to byte[], so the response must hold a raw byte array
			// under this key. A JSON string there would throw ClassCastException, which nothing
			// here catches.
			if (result.has("pdfByteArr")) {
				byte[] pdfByte = (byte[]) result.get("pdfByteArr");
				ByteCache mybc = new ByteCache();
				// The static cache is cleared before the new bytes are stored. The Intent only
				// carries the flag "ByteArray"="Y", not the PDF itself.
				ByteCache.clear();
				ByteCache.getData();
				mybc.setData(pdfByte);
				mySubIntent.putExtra("ByteArray", "Y");

			}

			// If isSuccess is missing, JSONException is logged and the listener is never called,
			// even when PDF bytes were already cached.
			mySubIntent.putExtra("isSuccess", encryptionService.encryptString(result.getString("isSuccess")));
			this.resultListener.onResult(mySubIntent);
		} catch (JSONException e1) {
			AppUtils.logError(e1.toString());
		}

	}

	@Override
	protected void registerHandlers() {
		super.registerHandlers();

		// These three handlers are enabled on top of whatever the base class registers.
		super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
		super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
		super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);

	}

	/**
	 * Fetch report detail.
	 *
	 * @param params the params
	 * @return the JSON object
	 */
	protected JSONObject fetchReportDetail(String... params) {
		JSONObject result = null;
		
		List<BasicNameValuePair> paramList = this.buildRequestParams(serviceName,
				operationName, this.getContext());

		// The PDF path is appended after the shared service and operation parameters, so the list
		// returned by buildRequestParams must be modifiable.
		paramList.add(new BasicNameValuePair("PDFPath", pdfPath));

		Calendar c = Calendar.getInstance();
		c.get(Calendar.HOUR);
		c.get(Calendar.MINUTE);
		c.get(Calendar.SECOND);

		WebServiceClient client = new WebServiceClient(this.getContext());

		// This task passes the PDF-specific timeout interval, while the summary task passes null.
		client.storeValue(String.valueOf(ResponseKey.TIMEOUT_INTERVAL_FOR_PDF),
				this.getContext());

		// This blocks the background thread until the response arrives. The result may be null if
		// the client gives none.
		result = client.request(WebServiceClient.ServiceCall.RADIOPREPORTDETAIL,
				paramList);

		return result;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The cast works only if the array handed to execute is really a String[].
		String[] paramNames = (String[]) params;
		return fetchReportDetail(paramNames);
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result is passed on unchanged to handleResult.
		JSONObject jsResult = (JSONObject) result;

		this.handleResult(jsResult);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgress();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void onInvalidSession() {
		super.onInvalidSession();
		// Both login settings are reset before the password screen opens. The request code 200 and
		// the marker extra let the caller recognise the return.
		Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
		PreferenceStore.writeSetting(1,
				new PreferenceEntry(false, "LoginState", false),
				2, hostActivity.getBaseContext());
		PreferenceStore.writeSetting(1,
				new PreferenceEntry(false, "lastAccess", ""),
				1, hostActivity.getBaseContext());
		intent.putExtra("pdfPath", pdfPath);
		intent.putExtra("MyRadiologicalReportsDetailActivity",
				"MyRadiologicalReportsDetailActivity");
		hostActivity.startActivityForResult(intent, 200);
	}
 
}
