/*
 * Base AsyncTask for calls to the app's web service: it builds the common request parameters, then
 * routes each JSON reply by its ReturnCode to overridable handlers and error dialogs. onPreExecute
 * calls registerHandlers to fill enabledHandlers, and dispatchResult calls a handler only when its
 * key there is true. Before routing, dispatchResult normalizes the code and stores
 * CompatibleActionLink and LastAccess values from the reply. For code 0 the Result object goes to
 * handleOutput, which chooses handleSuccessResult or handleErrorInfo from isSuccess.
 * buildErrorInfo turns a reply into an AlertInfo, using the server's messages when present and
 * localized texts tagged with the installation ID's last three characters otherwise.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.WindowManager;

import analytics.AnalyticsTracker;
import analytics.CrashLogger;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AdCacheCleaner;
import app.core.AppDataStore;
import app.core.AppUtils;
import app.core.InstallationId;
import app.core.LanguageSetting;
import app.dialog.AlertCallback;
import app.dialog.AlertInfo;
import app.dialog.ErrorDialog;
import app.dialog.ErrorView;
import app.webservice.ApiClient;
import app.webservice.ErrorMessages;

import mime.body.FileBody;
import mime.body.StringBody;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseServiceTask extends AsyncTask {
	private Context context;
	/**
	 * Set only by dispatchResult; getLastAccess passes it to AppUtils.getInstance.
	 */
	private Activity activity;
	/**
	 * Maps HandlerKey to Boolean; a key absent from the map counts as disabled.
	 */
	private HashMap enabledHandlers;
	/**
	 * The constructor casts context to Activity for this helper, so a non-Activity context throws
	 * ClassCastException.
	 */
	ApiClient loadingHelper;
	AppUtils appHelper;

	public BaseServiceTask(Context context) {
		this.context = context;

		this.loadingHelper = new ApiClient((Activity) context);
		this.enabledHandlers = new HashMap();
	}

	/**
	 * Shows the error dialog and, once it is dismissed, a second ErrorView dialog built from the
	 * AlertInfo handed back. A JSON error or a BadTokenException from a closed window is only
	 * logged.
	 */
	private void showCustomErrorDialog(JSONObject result, String title) {
		try {
			AlertInfo alertInfo = buildErrorInfo(result, title);
			ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);

			errorDialog.setListener(new AlertCallback() {
				@Override
				public void onDismiss(AlertInfo info) {
					ErrorView errorView = new ErrorView(context, info);
					Dialog alertDialog = errorView.createDialog();
					if (alertDialog != null) {
						alertDialog.show();
					}
				}
			});

			Dialog alertDialog = errorDialog.createDialog(title);

			alertDialog.show();

		} catch (JSONException ex) {
			AppUtils.logError(ex.toString());
		} catch (WindowManager.BadTokenException ex) {
			AppUtils.logError(ex.toString());
		}
	}

	/**
	 * An empty CompatibleActionLink sets the flag to "false" and keeps any stored link. A
	 * non-empty one sets the flag to "true" and stores the link. A reply without the key changes
	 * nothing.
	 */
	private void handleCompatibleLink(JSONObject outputObj)
	{
		if (outputObj.has("CompatibleActionLink"))
		{
			try
			{
				String compatibleActionLink = outputObj.getString("CompatibleActionLink");
				if (compatibleActionLink.isEmpty() && compatibleActionLink.length() <= 0) {
					PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CompatibleActionLink_FLAG", "false"), 2, this.context);

				} else {
					PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CompatibleActionLink_FLAG", "true"), 2, this.context);

					PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CompatibleActionLink", compatibleActionLink), 2, this.context);
				}
			}
			catch (JSONException ex)
			{
				AppUtils.logError(ex.toString());
			}
		}
	}

	/**
	 * Same as showCustomErrorDialog but with no dismiss listener, so only one dialog appears.
	 */
	private void showErrorDialog(JSONObject result, String title)
	{
		try
		{
			AlertInfo alertInfo = buildErrorInfo(result, title);

			ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);
			Dialog alertDialog = errorDialog.createDialog(title);

			alertDialog.show();

		}
		catch (JSONException ex)
		{
			AppUtils.logError(ex.toString());
		}
		catch (WindowManager.BadTokenException ex)
		{
			AppUtils.logError(ex.toString());
		}
	}

	private AlertInfo buildErrorInfo(JSONObject result, String title) throws JSONException
	{
		// ReturnCode must parse as an integer; a non-numeric value throws NumberFormatException,
		// which is not a JSONException.
		int errorCode = Integer.valueOf(result.getString("ReturnCode")).intValue();

		// Localized texts for the code. They are used when the reply has no message of its own,
		// and errMsgTC is also used as the Chinese text when only ErrorMessage is present.
		String errMsgEng = ErrorMessages.getMessage(errorCode, this.context, 5);
		String errMsgTC = ErrorMessages.getMessage(errorCode, this.context, 6);

		AlertInfo alertInfo = new AlertInfo();
		alertInfo.setReturnCode(String.valueOf(errorCode));

		alertInfo.setTitle(CrashLogger.getTag(title));
		// The localized texts are used only when neither message key is present, each with the
		// last three installation ID characters appended; for an ID ending in "a1f" the text
		// becomes "<message> [a1f]".
		if ((!result.has("ErrorMessage")) && (!result.has("ErrorMessageChi")))
		{
			// Both branches append the same suffix; the empty deviceID check changes only the
			// local variable names used.
			if (PreferenceStore.getSetting(2, "deviceID", 1, this.context).getValue().equals("") == true)
			{
				String errorMsgEngPending = errMsgEng;
				String errorMsgTCPending = errMsgTC;
				//Pending Request
				String installationId = InstallationId.getInstallationId(this.context);

				// The installation ID must have at least three characters, or substring throws
				// StringIndexOutOfBoundsException.
				String last3 = installationId.substring(installationId.length() - 3, installationId.length());

				errMsgEng = errorMsgEngPending + String.format(" [%s]", new Object[] { last3 });
				errMsgTC = errorMsgTCPending + String.format(" [%s]", new Object[] { last3 });
			} else {
				//Normal
				String installationId = InstallationId.getInstallationId(this.context);

				String last3 = installationId.substring(installationId.length() - 3, installationId.length());
				errMsgEng = errMsgEng + String.format(" [%s]", new Object[] { last3 });
				errMsgTC = errMsgTC + String.format(" [%s]", new Object[] { last3 });
			}

			alertInfo.setMessage(errMsgEng);
			alertInfo.setMessageChi(errMsgTC);
		}
		else
		{
			if (result.has("ErrorMessage"))
			{
				String errMsg = result.getString("ErrorMessage");

				alertInfo.setMessage(errMsg);

				Pattern.compile("\\[\\w{3}\\]").matcher(result
						.getString("ErrorMessage"));

				alertInfo.setMessageChi(errMsgTC);

				// For code 1004 the server's English message is replaced by the localized one,
				// while a server Chinese message is still applied below.
				if (errorCode == 1004) {
					alertInfo.setMessage(ErrorMessages.getMessage(errorCode, this.context, 5));
				}

			}

			if (result.has("ErrorMessageChi"))
			{
				alertInfo.setMessageChi(result.getString("ErrorMessageChi"));

				Pattern.compile("\\[\\w{3}\\]").matcher(result
						.getString("ErrorMessageChi"));
			}
			// The HTML variants are copied whether or not the plain messages were present.
			if (result.has("ErrorHtml"))
				alertInfo.setHtml(result.getString("ErrorHtml"));
			if (result.has("ErrorHtmlChi")) {
				alertInfo.setHtmlChi(result.getString("ErrorHtmlChi"));
			}
		}
		return alertInfo;
	}

	private boolean isHandlerEnabled(HandlerKey key) {
		if (this.enabledHandlers.get(key) != null) {
			return ((Boolean) this.enabledHandlers.get(key)).booleanValue();
		}

		return false;
	}

	/**
	 * Passes straight to AsyncTask.onPostExecute, which does nothing by default;
	 * AmendBookingWithDependentTask overrides this method to call dispatchResult.
	 */
	protected void handleResult(JSONObject result) {
		super.onPostExecute(result);
	}

	/**
	 * Expects an Output object inside the reply. An isSuccess of "Y" goes to handleSuccessResult
	 * and any other value to handleErrorInfo; a missing isSuccess calls neither, and a missing
	 * Output throws JSONException, which is logged.
	 */
	public void handleOutput(JSONObject output, String requestSource) {
		try {
			JSONObject outputObj = output.getJSONObject("Output");
			if (outputObj.has("isSuccess")) {
				String isSuccess = outputObj.getString("isSuccess");
				if (isSuccess.equals("Y"))
					handleSuccessResult(outputObj, requestSource);
				else {
					handleErrorInfo(outputObj, requestSource);
				}
			}

			if (outputObj.has("CompatibleActionLink"));


			// An empty Output object shows a dialog with the stored DataRetrievalFailed text.
			if (outputObj.length() == 0)
			{
				AlertInfo alertInfo = new AlertInfo();
				alertInfo.setMessage((String)PreferenceStore.getSetting(2, "DataRetrievalFailed", 4, this.context).getValue());

				ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);
				Dialog alertDialog = errorDialog.createDialog(requestSource);

				alertDialog.show();
			}
		}
		catch (JSONException ex)
		{
			AppUtils.logError(ex.toString());
		}
	}

	/**
	 * Shows a dialog with the code and messages from the first errorInfo entry; missing fields
	 * throw JSONException, which is logged.
	 */
	public void handleErrorInfo(JSONObject result, String requestSource)
	{
		try {
			JSONArray errorList = result.getJSONArray("errorInfo");
			JSONObject errorInfo = errorList.getJSONObject(0);
			String errorId = errorInfo.getString("errCode");
			String errorMsgEng = errorInfo.getString("errMsg");
			String errorMsgTC = errorInfo.getString("errMsgChi");

			String crashTitle = CrashLogger.getTag(requestSource);
			AlertInfo alertInfo = new AlertInfo();
			alertInfo.setErrorCode(errorId);
			alertInfo.setMessage(errorMsgEng);
			alertInfo.setMessageChi(errorMsgTC);
			alertInfo.setTitle(crashTitle);

			ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);

			// For E90005 and E90006, dismissing the dialog clears the ad cache, opens
			// MSHRViewActivity and finishes the current activity, which requires context to be an
			// Activity.
			if (errorId.equals("E90005") || errorId.equals("E90006"))
			{
				errorDialog.setListener(new AlertCallback()
				{
					@Override
					public void onDismiss(AlertInfo alertInfo) {
						new AdCacheCleaner(BaseServiceTask.this.context).clearAdCache();

						Intent intent = new Intent(BaseServiceTask.this.context, MSHRViewActivity.class);
						BaseServiceTask.this.context.startActivity(intent);
						((Activity)BaseServiceTask.this.context).finish();
					}
				});
			}

			errorDialog.createDialog(requestSource).show();
			return;
		}
		catch (JSONException ex) {
			AppUtils.logError(ex.toString());
		}
		catch (WindowManager.BadTokenException ex) {
			AppUtils.logError(ex.toString());
		}
	}

	/**
	 * Empty default; subclasses override it to act on a successful Output object.
	 */
	public void handleSuccessResult(JSONObject outputObj, String requestSource) {
	}

	/**
	 * Returns the normalized code, or -1 when reading the reply throws JSONException. The
	 * preference writes run before the switch, so they apply even when no handler is enabled.
	 */
	public final int dispatchResult(JSONObject result,
			Activity activity, String methodName) {
		this.activity = activity;
		int resultCode = -1;

		try {
			// Codes 70 to 99 collapse to 70, 80 or 90 first, so a reply with 85 is handled as 80.
			resultCode = normalizeReturnCode(Integer.valueOf(result
					.getString("ReturnCode")).intValue());

			handleCompatibleLink(result);
			if (result.has("LastAccess")) {
				String lastAccess = result.getString("LastAccess");
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", lastAccess), 1,
						activity);
			}


			// A code with no case, or a case whose key is disabled, takes no action but is still
			// returned.
			switch (resultCode) {
			case 70:

				if (isHandlerEnabled(HandlerKey.ALERT_VIEW))
					onAlertView();
				break;
			case 80:
				if (isHandlerEnabled(HandlerKey.GENERAL_ERROR_MSG_VIEW_WITHOUT_OK)) {
					onGeneralErrorWithoutOk();
					showCustomErrorDialog(result, methodName);
				}
				break;
			case 90:
				if (isHandlerEnabled(HandlerKey.GENERAL_ERROR_MSG_VIEW_WITH_OK)) {
					onGeneralErrorWithOk();
					showCustomErrorDialog(result, methodName);
				}
				break;
			case 1000:
				if (isHandlerEnabled(HandlerKey.NO_NEED_UPDATE))
					onNoNeedUpdate();
				break;
			case 4:
				if (isHandlerEnabled(HandlerKey.INVALID_ACCESS))
					onInvalidAccess(result, methodName);
				break;
			case 5:
				if (isHandlerEnabled(HandlerKey.FAIL_MANY_TIMES))
					onFailManyTimes();
				break;
			case 6:
				if (isHandlerEnabled(HandlerKey.FAIL_MANY_TIMES_PIN))
					onFailManyTimesPin();
				break;
			case 7:
				if (isHandlerEnabled(HandlerKey.INVALID_LOGIN_TOKEN))
					onInvalidLoginToken(result, methodName);
				break;
			case 3:
				if (isHandlerEnabled(HandlerKey.INVALID_ACTIVATION_CODE)) {
					onInvalidActivationCode();
					showErrorDialog(result, methodName);
				}
				break;
			case 2:
				// Code 2 clears LoginState and lastAccess even when INVALID_SESSION is disabled.
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, this.context);

				PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, this.context);

				if (isHandlerEnabled(HandlerKey.INVALID_SESSION)) {
					onInvalidSession();
				}
				break;
			case 1004:
				if (isHandlerEnabled(HandlerKey.NO_SERVICE))
					onNoService(result, methodName);
				break;
			case 1003:
				if (isHandlerEnabled(HandlerKey.NO_NETWORK)) {
					onNoNetwork();
				}
				break;
			case 1:
				if (isHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP)) {
					onFailToInvokeSoap();
					showErrorDialog(result, methodName);
				}
				break;
			case 1002:
				if (isHandlerEnabled(HandlerKey.NO_APPOINTMENT_FOUND))
					onNoAppointmentFound();
				break;
			case 0:
				if (isHandlerEnabled(HandlerKey.SUCCESS)) {
					// Result may be an object or a string; a string is wrapped as {"Result":
					// value} before being passed on.
					JSONObject resultObj;
					try {
						resultObj = (result.getJSONObject("Result"));
					} catch (JSONException ex) {
						String resultStr = result.getString("Result");
						resultObj = new JSONObject();
						resultObj.put("Result", resultStr);
					}

					handleOutput(resultObj, methodName);
				}
				break;
			}
		}
		catch (JSONException ex) {
			AppUtils.logError(ex.toString());
			resultCode = -1;
		}

		return resultCode;
	}

	/**
	 * Enables five of the fifteen keys, and the rest stay disabled unless a subclass enables them.
	 * Overrides call super first, as AmendBookingWithDependentTask does, then add their own keys.
	 */
	protected void registerHandlers() {
		setHandlerEnabled(HandlerKey.SUCCESS, Boolean.valueOf(true));
		setHandlerEnabled(HandlerKey.GENERAL_ERROR_MSG_VIEW_WITHOUT_OK, Boolean.valueOf(true));

		setHandlerEnabled(HandlerKey.GENERAL_ERROR_MSG_VIEW_WITH_OK, Boolean.valueOf(true));

		setHandlerEnabled(HandlerKey.INVALID_ACCESS, Boolean.valueOf(true));

		setHandlerEnabled(HandlerKey.INVALID_LOGIN_TOKEN, Boolean.valueOf(true));
	}

	/**
	 * A later call for the same key replaces the earlier value, so a subclass can also switch off
	 * a base handler.
	 */
	protected final void setHandlerEnabled(HandlerKey key, Boolean enabled) {
		if (this.enabledHandlers.containsKey(key)) {
			this.enabledHandlers.remove(key);
		}

		this.enabledHandlers.put(key, enabled);
	}

	// Codes 70-79, 80-89 and 90-99 are handled as their base code
	public int normalizeReturnCode(int originCode) {
		if ((originCode >= 70) && (originCode <= 79)) {
			return 70;
		}
		if ((originCode >= 80) && (originCode <= 89)) {
			return 80;
		}
		if ((originCode >= 90) && (originCode <= 99)) {
			return 90;
		}

		// Every other code, including negatives and values of 100 and above, passes through
		// unchanged.
		return originCode;
	}

	/**
	 * Builds a multipart form with the installation ID and the stored deviceID as text parts, plus
	 * the analytics log file when AnalyticsTracker returns a path.
	 */
	protected MultipartEntityBuilder buildMultipartParams(Context context) {
		MultipartEntityBuilder clientLogData = MultipartEntityBuilder.create();
		clientLogData.addPart("IDForApp", new StringBody(InstallationId.getInstallationId(context), ContentType.DEFAULT_TEXT));
		
		String deviceID = (String)PreferenceStore.getSetting(2, "deviceID", 1, context).getValue();

		clientLogData.addPart("DeviceID", new StringBody(deviceID, ContentType.DEFAULT_TEXT));

		if (AnalyticsTracker.getLogPath(context) != null) {
			clientLogData.addPart("file", new FileBody(
                    new File(AnalyticsTracker.getLogPath(context))));
		}

		return clientLogData;
	}

	/**
	 * The order is ws and method, then the identifying fields, then JB, PCEnabled, DataVersion and
	 * Lang. The returned list is mutable, and subclasses append their service pairs to it.
	 */
	protected List buildRequestParams(String serviceName, String serviceMethod, Context context)
	{
		List nameValuePairs = new ArrayList();
		BasicNameValuePair ws = new BasicNameValuePair("ws", serviceName);
		BasicNameValuePair method = new BasicNameValuePair("method", serviceMethod);
		BasicNameValuePair idForApp = new BasicNameValuePair("IDForApp", InstallationId.getInstallationId(context));
		BasicNameValuePair deviceID = new BasicNameValuePair("DeviceID", (String)PreferenceStore.getSetting(2, "deviceID", 1, context).getValue());
		BasicNameValuePair appVersion = new BasicNameValuePair("AppVersion", MyApplication.getAppVersion(context));

		BasicNameValuePair iosVersion = new BasicNameValuePair("IOSVersion",  MyApplication.getOsVersion());
		BasicNameValuePair lastAccess = new BasicNameValuePair("lastAccess", getLastAccess(context));

		nameValuePairs.add(ws);
		nameValuePairs.add(method);
		nameValuePairs.add(idForApp);
		nameValuePairs.add(deviceID);
		nameValuePairs.add(appVersion);
		nameValuePairs.add(iosVersion);
		nameValuePairs.add(lastAccess);

		AppDataStore appDataStore = new AppDataStore(context);

		// JB is "Y" when AppDataStore reports a rooted device, otherwise "N".
		if (AppDataStore.isRooted()) {
			nameValuePairs.add(new BasicNameValuePair("JB", "Y"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("JB", "N"));
		}

		if (appDataStore.isPasscodeEnabled()) {
			nameValuePairs.add(new BasicNameValuePair("PCEnabled", "Y"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("PCEnabled", "N"));
		}

		nameValuePairs.add(new BasicNameValuePair("DataVersion", (String)PreferenceStore.getSetting(2, "dataVersion", 2, context).getValue()));

		String language = new LanguageSetting(context).getLanguage();
		nameValuePairs.add(new BasicNameValuePair("Lang", language));

		return nameValuePairs;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Returns the stored lastAccess only when the user is logged in and the key exists; otherwise
	 * it returns an empty string.
	 */
	public String getLastAccess(Context context) {
		String lastAccess = "";
		this.appHelper = AppUtils.getInstance(this.activity);

		if ((this.appHelper.isLoggedIn(context)) && (PreferenceStore.hasKey("lastAccess", 1, context))) {
			lastAccess = (String)PreferenceStore.getSetting(2, "lastAccess", 1, context).getValue();
		}
		return lastAccess;
	}

	/**
	 * Same fields as buildRequestParams but without ws, method and lastAccess, and with
	 * DataVersion placed first.
	 */
	protected List buildBasicParams(Context context) {
		List nameValuePairs = new ArrayList();

		BasicNameValuePair idForApp = new BasicNameValuePair("IDForApp", InstallationId.getInstallationId(context));
		BasicNameValuePair deviceID = new BasicNameValuePair("DeviceID", (String)PreferenceStore.getSetting(2, "deviceID", 1, context).getValue());
		BasicNameValuePair appVersion = new BasicNameValuePair("AppVersion", MyApplication.getAppVersion(context));

		BasicNameValuePair iosVersion = new BasicNameValuePair("IOSVersion",
				MyApplication.getOsVersion());


		nameValuePairs.add(new BasicNameValuePair("DataVersion", (String)PreferenceStore.getSetting(2, "dataVersion", 2, context).getValue()));

		String language = new LanguageSetting(context).getLanguage();

		nameValuePairs.add(idForApp);
		nameValuePairs.add(deviceID);
		nameValuePairs.add(appVersion);
		nameValuePairs.add(iosVersion);

		AppDataStore appDataStore = new AppDataStore(context);

		if (AppDataStore.isRooted()) {
			nameValuePairs.add(new BasicNameValuePair("JB", "Y"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("JB", "N"));
		}

		if (appDataStore.isPasscodeEnabled()) {
			nameValuePairs.add(new BasicNameValuePair("PCEnabled", "Y"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("PCEnabled", "N"));
		}

		nameValuePairs.add(new BasicNameValuePair("Lang", language));

		return nameValuePairs;
	}

	public void onAlertView() {
	}

	public void onGeneralErrorWithoutOk()
	{
	}

	public void onGeneralErrorWithOk()
	{
	}

	@Override
	protected void onPreExecute()
	{
		// Handlers are registered on the UI thread before doInBackground, so dispatchResult later
		// sees the full set.
		registerHandlers();

		super.onPreExecute();
	}

	public void onFailToInvokeSoap()
	{
	}

	public void onFailManyTimes()
	{
	}

	public void onFailManyTimesPin()
	{
	}

	/**
	 * Shows the built error dialog; the listener then clears the ad cache, opens MSHRViewActivity
	 * and finishes the current Activity on dismissal.
	 */
	public void onInvalidAccess(JSONObject result, String requestSource)
	{
		try
		{
			AlertInfo alertInfo = buildErrorInfo(result, requestSource);
			ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);
			Dialog alertDialog = errorDialog.createDialog(requestSource);
			alertDialog.show();

			errorDialog.setListener(new AlertCallback() {
				@Override
				public void onDismiss(AlertInfo info) {
					new AdCacheCleaner(BaseServiceTask.this.getContext()).clearAdCache();

					Intent intent = new Intent(BaseServiceTask.this.context, MSHRViewActivity.class);
					BaseServiceTask.this.context.startActivity(intent);

					((Activity) BaseServiceTask.this.context).finish();
				}
			});
		}
		catch (JSONException ex) {
			AppUtils.logError(ex.toString());
		}
		catch (WindowManager.BadTokenException ex) {
			AppUtils.logError(ex.toString());
		}
	}

	public void onInvalidActivationCode()
	{
	}

	/**
	 * Same dialog and dismissal flow as onInvalidAccess, reached for return code 7.
	 */
	public void onInvalidLoginToken(JSONObject result, String requestSource)
	{
		try
		{
			AlertInfo alertInfo = buildErrorInfo(result, requestSource);
			ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);
			Dialog alertDialog = errorDialog.createDialog(requestSource);

			alertDialog.show();

			errorDialog.setListener(new AlertCallback() {
				@Override
				public void onDismiss(AlertInfo info) {
					new AdCacheCleaner(BaseServiceTask.this.getContext()).clearAdCache();

					Intent intent = new Intent(BaseServiceTask.this.context, MSHRViewActivity.class);
					BaseServiceTask.this.context.startActivity(intent);

					((Activity) BaseServiceTask.this.context).finish();
				}
			});
		}
		catch (JSONException ex)
		{
			AppUtils.logError(ex.toString());
		}
		catch (WindowManager.BadTokenException ex)
		{
			AppUtils.logError(ex.toString());
		}
	}

	public void onInvalidSession()
	{
	}

	public void onNoAppointmentFound()
	{
	}

	public void onNoNeedUpdate()
	{
	}

	public void onNoNetwork()
	{
	}

	/**
	 * If buildErrorInfo throws, an empty AlertInfo is used. The ID suffix is appended here only
	 * when the reply carries a server message, since buildErrorInfo adds it otherwise.
	 */
	public void onNoService(JSONObject result, String requestSource)
	{
		AlertInfo alertInfo = new AlertInfo();
		try {
			alertInfo = buildErrorInfo(result, requestSource);
		}
		catch (JSONException ex)
		{
			AppUtils.logError(ex.toString());
		}
		String errMsgEng = alertInfo.getMessage();
		String errMsgChi = alertInfo.getMessageChi();

		// The suffix is added only when the reply carried its own message, because buildErrorInfo
		// has already suffixed the localized texts.
		if (result.has("ErrorMessage") || result.has("ErrorMessageChi")) {
		if (PreferenceStore.getSetting(2, "deviceID", 1, this.context).getValue().equals("") == true)
		{
			String errorMsgEngPending = errMsgEng;
			String errorMsgChiPending = errMsgChi;
			//Pending Request
			String installationId = InstallationId.getInstallationId(this.context);

			String last3 = installationId.substring(installationId.length() - 3, installationId.length());

			errMsgEng = errorMsgEngPending + String.format(" [%s]", new Object[] { last3 });
			errMsgChi = errorMsgChiPending + String.format(" [%s]", new Object[] { last3 });
		} else {
			// Normal
			String installationId = InstallationId.getInstallationId(this.context);

			String last3 = installationId.substring(installationId.length() - 3, installationId.length());
			errMsgEng = errMsgEng + String.format(" [%s]", new Object[] { last3 });
			errMsgChi = errMsgChi + String.format(" [%s]", new Object[] { last3 });
		}
		}

		try
		{
			alertInfo.setMessage(errMsgEng);
			alertInfo.setMessageChi(errMsgChi);

			ErrorDialog errorDialog = new ErrorDialog(this.context, alertInfo);
			Dialog alertDialog = errorDialog.createDialog(requestSource);

			// A BadTokenException from a window that has closed is logged instead of propagating.
			alertDialog.show();
		}
		catch (WindowManager.BadTokenException ex) {
			AppUtils.logError(ex.toString());
		}
	}

	/**
	 * Each key gates exactly one return code case in dispatchResult.
	 */
	public static enum HandlerKey
	{
		SUCCESS, FAIL_TO_INVOKE_SOAP, INVALID_SESSION, INVALID_ACTIVATION_CODE, INVALID_ACCESS, FAIL_MANY_TIMES, FAIL_MANY_TIMES_PIN, INVALID_LOGIN_TOKEN, ALERT_VIEW, GENERAL_ERROR_MSG_VIEW_WITHOUT_OK, GENERAL_ERROR_MSG_VIEW_WITH_OK, NO_NEED_UPDATE, NO_APPOINTMENT_FOUND, NO_NETWORK, NO_SERVICE;
	}
}
