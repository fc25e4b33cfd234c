/*
 * Fetches the user's radiological report summary on a background thread and opens
 * MyRadiologicalReportsActivity with the outcome. onPreExecute shows a non-cancelable progress
 * dialog, doInBackground runs fetchSummary, and onPostExecute passes the JSON to handleResult,
 * which closes the dialog and calls dispatchResult. On success each radiSummary entry is copied
 * field by field into this task's fields, built into a ReportRecord, Java-serialised and
 * encrypted. The resulting list is stored in ListCache, and only an encrypted isSuccess travels in
 * the Intent. Errors marked generalHandling "N" open the same activity with encrypted messages,
 * and an invalid session resets login state and opens the password screen.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.format.Time;
import android.view.WindowManager;

import app.analytics.model.ListCache;
import app.analytics.model.ReportRecord;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyRadiologicalReports.MyRadiologicalReportsActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class RadiologicalReportsTask.
 */
public class RadiologicalReportsTask extends BaseServiceTask {

	/** The session. */
	AppUtils session;

	/** The pdf path. */
	private String pdfPath="";

	/** The operation name. */
	String operationName = "GetRadiologicalSummary";
	
	/** The service name. */
	String serviceName = "mSHRService";
	
	/** The host activity. */
	Activity hostActivity;

	/** The modality. */
	private String modality = "";
	
	/** The inst name chi. */
	private String instNameChi = "";
	
	/** The inst name eng. */
	private String instNameEng = "";
	
	/** The reg dtm. */
	private String regDtm = "";
	
	/** The reg dtm format. */
	private String regDtmFormat = "";
	
	/** The exam names. */
	private String examNames = "";
	
	/** The last endorsed by. */
	private String lastEndorsedBy = "";
	
	/** The record key. */
	private String recordKey = "";
	
	/** The version no. */
	private String versionNo = "";
	
	/** The text report indicator. */
	private String textReportIndicator = "";
	
	/** The last endorsed dtm. */
	private String lastEndorsedDtm = "";
	
	/** The last endorsed dtm format. */
	private String lastEndorsedDtmFormat = "";
	
	/** The first endorsed by. */
	private String firstEndorsedBy = "";
	
	/** The first endorsed dtm. */
	private String firstEndorsedDtm = "";
	
	/** The first endorsed dtm format. */
	private String firstEndorsedDtmFormat = "";
	
	/** The second endorsed by. */
	private String secondEndorsedBy = "";
	
	/** The second endorsed dtm. */
	private String secondEndorsedDtm = "";
	
	/** The second endorsed dtm format. */
	private String secondEndorsedDtmFormat = "";
	
	/** The text report content. */
	private String textReportContent = "";
	
	/** The linked report msg. */
	private String linkedReportMsg = "";
	
	/** The pdf indicator. */
	private String pdfIndicator = "";
	
	/** The progress dialog. */
	ProgressDialog progressDialog;

	/**
	 * Instantiates a new radiological reports task.
	 *
	 * @param activity the activity
	 * @param encredpwd the encredpwd
	 */
	public RadiologicalReportsTask(MSHRViewActivity activity,
			String encredpwd) {
		// Only an MSHRViewActivity can host this task. It is the base class's context and also the
		// activity that starts every later screen.
		super(activity);

		this.hostActivity = activity;
		this.session = AppUtils.getInstance(activity);
	}

	/**
	 * This method serializes the object for converting into byte[] format.
	 *
	 * @param obj
	 *            The object
	 * @return The byte[]
	 * @throws IOException 
	 */	
	public static byte[] serialize(Object obj) throws IOException {
		// Standard Java serialisation into memory. Any non-Serializable object reachable from obj
		// throws NotSerializableException, which is an IOException.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(obj);
		return out.toByteArray();
	}

	/**
	 * Show progress.
	 */
	private void showProgress() {
		// Called from onPreExecute on the UI thread. The dialog cannot be cancelled, so it stays
		// up until handleResult dismisses it.
		progressDialog = new ProgressDialog(hostActivity);

		String message = StringResources.getString("processing_msg",hostActivity);

		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected void handleResult(JSONObject result) {
		super.handleResult(result);
		// The dialog is closed before dispatching, so it is gone before any activity is started.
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

			// Only the first errorInfo entry is read. A missing or empty array throws
			// JSONException, which is logged, and no screen is opened.
			JSONArray jsonArr = result.getJSONArray("errorInfo");
			JSONObject errorObj = jsonArr.getJSONObject(0);
	
			if (errorObj.has("generalHandling")) {
				String generalHandling = errorObj.getString("generalHandling");
				// Unlike the detail task, which returns an Intent to a callback, this one starts
				// the activity itself. The encrypted messages use the keys EncryptErrMsg,
				// EncryptErrMsgChi and errorGeneralHandling.
				if (generalHandling.equals("N")) {
					CryptoHelper encryptionService = new CryptoHelper();
					Intent myIntent = new Intent(this.hostActivity,
							MyRadiologicalReportsActivity.class);
			
					myIntent.putExtra("EncryptErrMsg",
							encryptionService.encryptString(errorObj
									.getString("errMsg")));
					myIntent.putExtra("EncryptErrMsgChi",
							encryptionService.encryptString(errorObj
									.getString("errMsgChi")));
					myIntent.putExtra("errorGeneralHandling",encryptionService.encryptString(generalHandling));
					this.hostActivity.startActivity(myIntent);
				} else {
					super.handleErrorInfo(result, customMsg);
				}
			} else {
				super.handleErrorInfo(result, customMsg);
			}
		} catch (JSONException e1) {
			AppUtils.logError(e1.toString());
		} catch (WindowManager.BadTokenException e2) {

			// Raised when a window is added with a token that is no longer valid. It is logged so
			// the task does not crash.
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
		ReportRecord report = null;
		Time t = new Time();
		t.setToNow();
		CryptoHelper encryptionService = new CryptoHelper();

		// Holds one encrypted, serialised ReportRecord per summary entry, in response order.
		ArrayList<String> alist = new ArrayList<String>();

		// If radiSummary is missing or empty, alist stays empty, but the cache is still set and
		// the activity is still started.
		if (result.has("radiSummary")) {
			try {
				JSONArray radiologicalArr = result.getJSONArray("radiSummary");
				if (radiologicalArr.length() > 0) {

					// Each pass overwrites the instance fields, so they only stage values for the
					// constructor. After the loop they hold the last entry.
					for (int i = 0; i < radiologicalArr.length(); i++) {

						// Every key read here must be present in each entry. One missing key
						// throws JSONException, caught below, which ends the loop: entries already
						// added stay in alist, later ones are dropped, and the activity still
						// opens.
						this.recordKey = radiologicalArr.getJSONObject(i)
								.getString("recordKey");
						this.instNameEng = radiologicalArr.getJSONObject(i)
								.getString("instNameEng");
						this.instNameChi = radiologicalArr.getJSONObject(i)
								.getString("instNameChi");
						this.regDtm = radiologicalArr.getJSONObject(i)
								.getString("regDtm");
						this.regDtmFormat = radiologicalArr.getJSONObject(i)
								.getString("regDtmFormat");
						this.examNames = radiologicalArr.getJSONObject(i)
								.getString("examNames");
						this.modality = radiologicalArr.getJSONObject(i)
								.getString("modality");
						this.versionNo = radiologicalArr.getJSONObject(i)
								.getString("versionNo");
						this.textReportIndicator = radiologicalArr
								.getJSONObject(i).getString(
										"textReportIndicator");
						this.textReportContent = radiologicalArr
								.getJSONObject(i).getString("textReportContent");
						this.lastEndorsedDtm = radiologicalArr.getJSONObject(i)
								.getString("textReportLastEndorsedDtm");
						this.lastEndorsedDtmFormat = radiologicalArr
								.getJSONObject(i).getString(
										"textReportLastEndorsedDtmFormat");
						this.firstEndorsedBy = radiologicalArr.getJSONObject(i)
								.getString("textReportFirstEndorsedBy");
						this.firstEndorsedDtm = radiologicalArr.getJSONObject(i)
								.getString("textReportFirstEndorsedDtm");
						this.firstEndorsedDtmFormat = radiologicalArr
								.getJSONObject(i).getString(
										"textReportFirstEndorsedDtmFormat");
						this.secondEndorsedBy = radiologicalArr.getJSONObject(i)
								.getString("textReportSecondEndorsedBy");
						this.secondEndorsedDtm = radiologicalArr
								.getJSONObject(i).getString(
										"textReportSecondEndorsedDtm");
						this.secondEndorsedDtmFormat = radiologicalArr
								.getJSONObject(i).getString(
										"textReportSecondEndorsedDtmFormat");
						this.linkedReportMsg = radiologicalArr.getJSONObject(i)
								.getString("linkedReportMsg");
						this.pdfIndicator = radiologicalArr.getJSONObject(i)
								.getString("pdfIndicator");
						this.pdfPath = radiologicalArr.getJSONObject(i)
								.getString("pdfPath");

						// The constructor takes 21 values in its own order: modality comes first
						// and recordKey seventh, unlike the order the keys are read. Any change
						// must follow the constructor's parameter order.
						report = new ReportRecord(this.modality,
								this.instNameEng, this.instNameChi,
								this.regDtm, this.regDtmFormat,
								this.examNames, this.recordKey,
								this.versionNo, this.textReportIndicator,
								this.lastEndorsedDtm,
								this.lastEndorsedDtmFormat,
								this.textReportContent, this.firstEndorsedBy,
								this.firstEndorsedDtm,
								this.firstEndorsedDtmFormat,
								this.secondEndorsedBy, this.secondEndorsedDtm,
								this.secondEndorsedDtmFormat,
								this.linkedReportMsg, this.pdfIndicator,
								this.pdfPath);

						// Each record is first serialised to bytes, then encrypted into the String
						// stored in the list.
						alist.add(encryptionService.encryptBytes(serialize(report)));
					}

				}

			} catch (JSONException e1) {
				AppUtils.logError(e1.toString());
			} catch (IOException e2) {
				// A serialisation failure also ends the loop, with the same partial-list result as
				// a JSON error.
				AppUtils.logError(e2.toString());
			}

		}

		// Stays null if isSuccess is missing. The error is logged and the code still goes on to
		// build the Intent.
		String isSuccess = null;
		try {

			isSuccess = result.getString("isSuccess");
		} catch (JSONException e1) {
			AppUtils.logError(e1.toString());
		}
		// The list goes to ListCache through a static setter, so the receiving activity reads it
		// there, not from the Intent.
		new ListCache();
		ListCache.setItems(alist);

		Intent myIntent = new Intent(this.hostActivity, MyRadiologicalReportsActivity.class);
		myIntent.putExtra("isSuccess", 
				encryptionService.encryptString(isSuccess));
		// The activity is started whatever the value of isSuccess, and it is not started for a
		// result.
		this.hostActivity.startActivity(myIntent);

	}

	/**
	 * {@inheritDoc} <br> <br> This overridden method registers the handlers
	 * that will handle the system response. <br> The handlers are to deal with
	 * various types of exceptions.
	 */
	@Override
	protected void registerHandlers() {
		super.registerHandlers();

		// Enables the same three handlers as the detail task, on top of the base class's own.
		super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
		super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
		super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);

	}

	/**
	 * This method holds the actual task for fetching the Radiological report
	 * summary.
	 * @param cookies the cookies
	 * @return The JSON response
	 */
	
	protected JSONObject fetchSummary(String... cookies) {

		JSONObject result = null;

		// Populate request parameters

		List<BasicNameValuePair> params = this.buildRequestParams(serviceName,
				operationName, this.getContext());

		WebServiceClient client = new WebServiceClient(this.getContext());

		// Passes null instead of the PDF timeout that the detail task uses.
		client.storeValue(null, this.getContext());

		// Uses the generic call type, with only the shared service and operation parameters.
		result = client.request(WebServiceClient.ServiceCall.GENERICCALL,
				params);

		return result;

	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The cast works only if execute received a real String[].
		String[] cookies = (String[]) params;
		return fetchSummary(cookies);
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
		// Resets both login settings, then starts the password screen for request code 200. Its
		// marker extra names the list screen, and no PDF path is sent.
		super.onInvalidSession();
		Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
		PreferenceStore.writeSetting(1,
				new PreferenceEntry(false, "LoginState", false),
				2, hostActivity.getBaseContext());
		PreferenceStore.writeSetting(1,
				new PreferenceEntry(false, "lastAccess", ""),
				1, hostActivity.getBaseContext());
		intent.putExtra("MyRadiologicalReportsActivity",
				"MyRadiologicalReportsActivity");
		hostActivity.startActivityForResult(intent, 200);
	}

}
