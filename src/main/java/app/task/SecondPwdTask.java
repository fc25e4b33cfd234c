/*
 * Sends a second-password validation request to the mSHRService web service on a background
 * thread, with a non-cancelable progress dialog shown while it runs. handleResult then closes the
 * dialog and passes the reply to the base class's result handling and dispatch. The error and
 * success overrides here hold this task's own handling. On failure the code updates the activation
 * fail count, and it may show a lockout alert or send the user to re-register. It also stores the
 * next password position the server returns. On success it stores that position, sets the login
 * state, and picks a branch by substrings of the caller name to return a result code to the
 * calling screen and close it, or to run a callback; the constructor used decides which screen
 * fields are filled, and the later steps depend on them.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.activation.ActivationManager;
import app.callback.ActivityCallback;
import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppDataStore;
import app.core.AppUtils;
import app.core.InstallationId;
import app.core.LanguageSetting;
import app.dialog.AlertCallback;
import app.dialog.AlertInfo;
import app.dialog.ErrorDialog;
import app.dialogs.StringResources;
import analytics.CrashLogger;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.ApiClient;
import app.webservice.ErrorMessages;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.SecondPwdRegisterActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AsyncTask callbacks at the end drive the task: onPreExecute shows the dialog, doInBackground
 * sends the request, and onPostExecute hands the JSON reply to handleResult.
 */
public class SecondPwdTask extends BaseServiceTask {

	private final String deviceIdKey = "DeviceID";
	/**
	 * One key serves both the server reply and the stored setting, so the position written to
	 * preferences carries the same name the server used.
	 */
	private final String next2ndPwdPosKey = "next2NdPwdPOS";
	/**
	 * Form field names appended to each request in sendRequest.
	 */
	private final String pwPositionKey = "PwPosition";
	private final String actionTypeKey = "ActionType";
	private final String usePinKey = "usePin";
	private final String useTouchIdKey = "isUseTouchID";
	/**
	 * Method and service names passed to buildRequestParams to build the base parameters of every
	 * request.
	 */
	String validateMethodName = "Validate2ndPwd";
	String serviceName = "mSHRService";
	/**
	 * Created in onPreExecute and dismissed in handleResult, so handleResult relies on
	 * onPreExecute having run first.
	 */
	ProgressDialog progressDialog;
	AppUtils sessionManager;

	/**
	 * Sent unchanged as the PwPosition field.
	 */
	String pwPosition;
	/**
	 * Unboxed in sendRequest and handleErrorInfo, so it must be non-null; true also makes a failed
	 * attempt count against activation.
	 */
	Boolean usePin;
	/**
	 * Defaults to false, so isUseTouchID goes out as N unless setUseTouchId is called before
	 * execute.
	 */
	Boolean useTouchId = false;
	/**
	 * Assigned by the activity constructors but not by the Context one; the exceeded-failure
	 * branch and onFailManyTimesPin assign it again, while other uses read whatever the
	 * constructor left.
	 */
	MyApplication app;
	/**
	 * Matched by substring in handleSuccessResult but compared exactly with Activation in
	 * sendRequest.
	 */
	String callerName;
	/**
	 * Target of most result, finish and dialog calls; the register-activity constructor leaves it
	 * null.
	 */
	Activity activity6;
	/**
	 * Encrypted into the result intent by the StaffClinic branches.
	 */
	String hospitalCode;
	String clinicCode;
	/**
	 * Written unencrypted into the result intent by the GetAppointmentDetail branch.
	 */
	String appointmentHospitalCode;
	String specialtyCode;
	String subspecialtyCode;
	/**
	 * Returned through setResult; some branches write extras into it, so any caller that reaches
	 * those branches must supply one.
	 */
	Intent resultIntent;
	/**
	 * Set only by its own constructor; the SecondPwdActivity and MyPreferenceActivity success
	 * branches use it to write LoginState.
	 */
	SecondPwdRegisterActivity registerActivity;
	AppDataStore clientHelper;
	private ActivityCallback optOutCallback;
	/**
	 * Last reply seen by handleResult, kept so onFailManyTimesPin can pass it on.
	 */
	private JSONObject response2;
	/**
	 * Stays null unless a callback constructor is used, and the success branches that call it
	 * depend on one.
	 */
	private JsonCallback resultCallback = null;
	
	/**
	 * The cast requires the context to be an Activity; unlike the other constructors, this one
	 * neither registers with MyApplication nor sets app.
	 */
	public SecondPwdTask(Context context, String pwPosition, String callerName,Boolean usePin) {
		super(context);
		this.sessionManager = AppUtils.getInstance(context);
		this.activity6 = (Activity) context;
		this.clientHelper = new AppDataStore(context);
		this.pwPosition = pwPosition;
		this.callerName = callerName;
		this.loadingHelper = new ApiClient(activity6);
		this.usePin = usePin;
	}

	/**
	 * Registers the activity with MyApplication through setSecondPwdActivity before any request
	 * runs.
	 */
	public SecondPwdTask(SecondPwdActivity activity, String pwPosition, String callerName,Boolean usePin) {
		super(activity);
		this.sessionManager = AppUtils.getInstance(activity);
		this.activity6 = activity;
		this.clientHelper = new AppDataStore(activity);
		this.pwPosition = pwPosition;
		this.callerName = callerName;
		app = (MyApplication) this.activity6.getApplication();
		app.setSecondPwdActivity(activity);
		this.loadingHelper = new ApiClient(activity6);
		this.usePin = usePin;
	}

	/**
	 * Adds the intent that the success path returns through setResult.
	 */
	public SecondPwdTask(SecondPwdActivity activity, String pwPosition, String callerName, Intent resultIntent,Boolean usePin) {
		super(activity);

		this.sessionManager = AppUtils.getInstance(activity);
		this.activity6 = activity;
		this.clientHelper = new AppDataStore(activity);
		this.pwPosition = pwPosition;
		this.callerName = callerName;
		app = (MyApplication) this.activity6.getApplication();
		app.setSecondPwdActivity(activity);
		this.loadingHelper = new ApiClient(activity6);
		this.resultIntent = resultIntent;
		this.usePin = usePin;
	}

	/**
	 * Adds a callback that the SecondPwdActivity and MyPreferenceActivity success branches call
	 * with the reply.
	 */
	public SecondPwdTask(SecondPwdActivity activity, String pwPosition, String callerName,
			JsonCallback callback,Boolean usePin) {
		super(activity);

		this.sessionManager = AppUtils.getInstance(activity);
		this.activity6 = activity;
		this.clientHelper = new AppDataStore(activity);
		this.pwPosition = pwPosition;
		this.callerName = callerName;
		app = (MyApplication) this.activity6.getApplication();
		app.setSecondPwdActivity(activity);
		this.loadingHelper = new ApiClient(activity6);
		this.resultCallback =callback;
		this.usePin = usePin;
	}
	
	/**
	 * Binds a SecondPwdRegisterActivity in place of activity6, which stays null, so only paths
	 * that use registerActivity or getContext() work with this constructor.
	 */
	public SecondPwdTask(SecondPwdRegisterActivity registerActivity, String pwPosition, String callerName,
			JsonCallback callback,Boolean usePin) {
		super(registerActivity);

		this.sessionManager = AppUtils.getInstance(registerActivity);
		this.registerActivity = registerActivity;
		this.clientHelper = new AppDataStore(registerActivity);
		this.pwPosition = pwPosition;
		this.callerName = callerName;
		app = (MyApplication) this.registerActivity.getApplication();
		app.setSecondPwdRegisterActivity(registerActivity);
		this.loadingHelper = new ApiClient(registerActivity);
		this.resultCallback =callback;
		this.usePin = usePin;
	}
	

	/**
	 * Carries the appointment codes used by the GetAppointmentDetail branch.
	 */
	public SecondPwdTask(SecondPwdActivity activity, String pwPosition, String callerName,
			String appointmentHospitalCode, String specialtyCode, String subspecialtyCode, Intent resultIntent,Boolean usePin) {
		super(activity);

		this.sessionManager = AppUtils.getInstance(activity);
		this.activity6 = activity;
		this.clientHelper = new AppDataStore(activity);
		this.pwPosition = pwPosition;
		this.callerName = callerName;

		this.appointmentHospitalCode = appointmentHospitalCode;
		this.specialtyCode = specialtyCode;
		this.subspecialtyCode = subspecialtyCode;

		this.resultIntent = resultIntent;

		app = (MyApplication) this.activity6.getApplication();
		app.setSecondPwdActivity(activity);
		this.loadingHelper = new ApiClient(activity6);
		this.usePin = usePin;
	}

	/**
	 * Carries the hospital and clinic codes used by the StaffClinic branches.
	 */
	public SecondPwdTask(SecondPwdActivity activity, String pwPosition, String callerName, String hospitalCode,
			String clinicCode, Intent resultIntent,Boolean usePin) {
		super(activity);

		this.sessionManager = AppUtils.getInstance(activity);
		this.activity6 = activity;
		this.clientHelper = new AppDataStore(activity);
		this.pwPosition = pwPosition;
		this.callerName = callerName;

		this.hospitalCode = hospitalCode;
		this.clinicCode = clinicCode;
		this.resultIntent = resultIntent;

		app = (MyApplication) this.activity6.getApplication();
		app.setSecondPwdActivity(activity);
		this.loadingHelper = new ApiClient(activity6);
		this.usePin = usePin;
	}

	@Override
	protected void handleResult(JSONObject response) {
		// Stored before anything else, so onFailManyTimesPin can read it if the base handling
		// reaches that handler.
		response2 = response;
		super.handleResult(response);
		// Dismissed before dispatch, so the dialog is already gone when the handlers show alerts
		// or finish the screen.
		progressDialog.dismiss();
		// Dispatch is keyed by the simple class name of the context, for example
		// SecondPwdActivity, which arrives in the handlers as activityName.
		super.dispatchResult(response,(Activity)getContext(), getContext().getClass().getSimpleName());

	}
	
	@Override
	public void handleErrorInfo(JSONObject response, String activityName) {
		// Any JSONException, such as a missing errorInfo array or a missing next2NdPwdPOS key, is
		// logged and skips all remaining steps, including the fail count if it occurs first.
		try {
			// Only the first entry of errorInfo is read.
			JSONObject error = response.getJSONArray("errorInfo")
					.getJSONObject(0);
			String errCode = error.getString("errCode");

			
			// fail count +1
			ActivationManager actManger=new ActivationManager(activity6);
			// Only PIN attempts raise the count; a non-PIN failure still checks the limit below
			// but never increases it here.
			if (this.usePin){
				actManger.incrementServerFailCount();
				actManger.extendActivation();
			}

			// Checked on every parsed failure, so a count already past the limit shows the lockout
			// alert whatever errCode says.
			if (actManger.hasExceededFailures()) {
				/**
				 * Max fail count reached: show alert
				 */
				// Set error message
				String errMsg = ErrorMessages.getMessage(6, activity6, 5);
				String errMsgChi = ErrorMessages.getMessage(6, activity6, 6);
				AlertInfo info = new AlertInfo();
				info.setErrorCode(String.valueOf(6));
				// Both branches build the same suffix from the installation id, so the stored
				// deviceID setting only decides which branch runs.
				String deviceID = (String) PreferenceStore.getSetting(2, "deviceID", 1, activity6)
						.getValue();
				if (deviceID.equals("")) {
					deviceID = InstallationId.getInstallationId(activity6);
					// Keeps the last three characters, which requires an id at least three
					// characters long; for example, an id ending in 7fae gives fae, and the
					// message gains " [fae]".
					deviceID = deviceID.substring(deviceID.length() - 3,
							deviceID.length());
					info.setMessage(errMsg + String.format(" [%s]", deviceID));
					info.setMessageChi(errMsgChi
							+ String.format(" [%s]", deviceID));
				} else {
					deviceID = InstallationId.getInstallationId(activity6);
					deviceID = deviceID.substring(deviceID.length() - 3,
							deviceID.length());
					info.setMessage(errMsg + String.format(" [%s]", deviceID));
					info.setMessageChi(errMsgChi
							+ String.format(" [%s]", deviceID));
				}
				// The title is the logging tag derived from the current screen's class name.
				info.setTitle(CrashLogger.getTag(getContext().getClass().getSimpleName()));
				app = (MyApplication) activity6.getApplication();
				app.showAlert(activity6, info);
				
			}else{
				// E00001 is handled here only when login mode is Y; in any other mode it falls
				// through to the base handler.
				if (errCode.equals("E00001")) {

				if (MyApplication.getLoginMode().equals("Y")) {
					String errMsg = error.getString("errMsg");
					String errMsgChi = error.getString("errMsgChi");
					String tag = CrashLogger.getTag(activityName);

					AlertInfo info = new AlertInfo();
					info.setErrorCode(errCode);
					info.setMessage(errMsg);
					info.setMessageChi(errMsgChi);
					info.setTitle(tag);

					// Nothing in the listener runs until the user dismisses the dialog.
					ErrorDialog dialog = new ErrorDialog(activity6, info);
					dialog.setListener(new AlertCallback() {
						@Override
						public void onDismiss(AlertInfo message) {
							/**
							 * Clear Fingerprint item in table
							 */
							PreferenceStore.writeSetting(1,
									new PreferenceEntry(false, "EnableFingerPrint",
											false), 2,
									activity6);
							/**
							 * Clear Encrypt Second Password
							 */
							PreferenceStore.writeSetting(1,
									new PreferenceEntry(false, "EncryptSecondPwd", ""),
									1, activity6);

							/**
							 * Log in Y,E00001 Activity goto second password register.
							 */
							Intent notLoginIntent = new Intent(activity6, SecondPwdRegisterActivity.class);
							notLoginIntent.putExtra("RegisterFingerprintCaller", "SecondPwdActivity");
							// Started for result with request code 200, so the return arrives in
							// activity6's onActivityResult.
							activity6.startActivityForResult(notLoginIntent, 200);
						}

					});

					// Login mode is reset right after show, before the user has dismissed the
					// dialog.
					dialog.createDialog(activityName).show();
					
					/**
					 * Not log in and set the login mode = "N".
					 */
					MyApplication.setLoginMode("N");
				} else {
					super.handleErrorInfo(response, activityName);
				}
			}else if (errCode.equals("E90007")){
				// E90007 goes to app.launchCorpPwd in place of the base handler.
				app.launchCorpPwd(activity6);
			}
			else {
				super.handleErrorInfo(response, activityName);
			}
			
			
			} 
			
			// Runs after whichever branch above was taken, so every E00002 reply clears the login
			// state and the last access value.
			if (errCode.equals("E00002") ){
				PreferenceStore.writeSetting(1,
						new PreferenceEntry(false, "LoginState", false),
						2, getContext());
				PreferenceStore.writeSetting(1,
						new PreferenceEntry(false, "lastAccess", ""),
						1, getContext());
			}
			
			
			/**
			 * Read the new next 2nd pwd position
			 */
			
			JSONObject responseObj = loadingHelper
					.getResponseData(response);
			// getString throws when the key is absent, which ends the method through the catch; an
			// empty value leaves the stored position as it was.
			String next2ndPwPos = responseObj.getString(next2ndPwdPosKey);
			if (next2ndPwPos.length()>0) {
				PreferenceStore.writeSetting(1,
						new PreferenceEntry(false, next2ndPwdPosKey,
								next2ndPwPos),
						2, getContext());
				// The screen that asked opens the fields of the new positions.
				if (activity6 instanceof SecondPwdActivity) ((SecondPwdActivity) activity6).showPositions(next2ndPwPos);
			}
			
		} catch (JSONException e) {
			// Parsing failures are only logged, and no alert is shown for them.
			AppUtils.logError(e.toString());
		}
	}

	@Override
	public void handleSuccessResult(JSONObject response, String activityName) {

		// Base handling runs before any screen is finished or any setting changes here.
		super.handleSuccessResult(response, activityName);

		// get response data
		JSONObject responseObj = loadingHelper.getResponseData(response);

		// Stays null if the key is missing, and that null is still written below.
		String next2ndPwPos = null;
		try {
			next2ndPwPos = responseObj.getString(next2ndPwdPosKey);
		} catch (JSONException e) {
			AppUtils.logError(e.toString());
		}

		// Used by the StaffClinic and MyClinicalAlerts branches to decrypt and re-encrypt intent
		// extras.
		CryptoHelper crypto = new CryptoHelper();
		PreferenceStore.writeSetting(1,
				new PreferenceEntry(false,
						next2ndPwdPosKey, next2ndPwPos),
				2, getContext());

		// Every success that gets this far ends login mode Y, whatever the caller.
		MyApplication.setLoginMode("N");

		// Branches test callerName.contains in order and only the first match runs, so a name
		// holding several tested substrings goes to the earliest branch that accepts it. This
		// branch writes LoginState through registerActivity and calls resultCallback, so it needs
		// the register-activity constructor.
		if (callerName.contains("SecondPwdActivity")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false,
							"LoginState", true),
					2,
					registerActivity.getBaseContext());
			resultCallback.onResult(response);
		} else if (callerName.contains("MyPreferenceActivity")) {
			// With a register activity this case behaves like the SecondPwdActivity branch above.
			if (registerActivity!=null){
				PreferenceStore.writeSetting(1,
					new PreferenceEntry(false,
							"LoginState", true),
					2,
					registerActivity.getBaseContext()); 
				resultCallback.onResult(response);
			}else{
				// Without a register activity, fingerprint login is first switched off on the
				// server (EnableType "N"). Fingerprint and the encrypted second password are
				// cleared, and the screen closes, only when that reports isSuccess "Y". It runs on the thread pool so it is not queued behind
				// other AsyncTasks on the default serial executor.
				RegisterTouchIdTask pref = new RegisterTouchIdTask(
					getContext(), "", "MyPreferenceActivity", "N",
					new JsonCallback() {
						@Override
						public void onResult(JSONObject response) {							
							try {
								// A missing isSuccess key is logged, nothing is cleared, and the
								// screen stays open.
								String isSuccess = response.getString("isSuccess");
								if (isSuccess.equals("Y")) {
									PreferenceStore.writeSetting(1,
											new PreferenceEntry(false, "EnableFingerPrint",
													false), 2,
											getContext());
									PreferenceStore.writeSetting(1,
											new PreferenceEntry(false, "EncryptSecondPwd", ""),
											1, getContext());
									// The preference screen closes only after both settings are
									// cleared.
									activity6.finish();

								}
							} catch (JSONException e) {
								AppUtils.logError(e.toString());
							}
						}
					});
			pref.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}else if (callerName.contains("Setting")) {

			// Most branches from here follow one pattern: set LoginState true, return a result
			// code chosen for that caller with resultIntent, then finish, so the caller resumes in
			// onActivityResult.
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("MyAppointment")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		} 
		
		else if (callerName.contains("mSHRView")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("StaffClinicMasterActivity")) {

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(201, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("StaffClinicBookingConfirmActivity")) {

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());

			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("StaffClinicBooking")) {
			// pressButton arrives encrypted; it is decrypted to choose the branch and written back
			// re-encrypted, so the extra is still encrypted when the caller reads it. Any value
			// other than earliestDate or otherDate leaves searchDateTime untouched.
			String pressedButton = crypto
					.decryptString(resultIntent.getStringExtra("pressButton"));
			resultIntent.putExtra("pressButton",
					crypto.encryptString(pressedButton));

			if (pressedButton.equals("earliestDate")
					|| pressedButton.equals("otherDate")) {

				String searchDateTime = crypto.decryptString(
						resultIntent.getStringExtra("searchDateTime"));
				resultIntent.putExtra("searchDateTime",
						crypto.encryptString(searchDateTime));

			}
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());

			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("StaffClinic")) {

			// The codes from the constructor are encrypted before they go into the intent;
			// resultIntent must be non-null here.
			resultIntent.putExtra("Clinic_Code",
					crypto.encryptString(this.clinicCode));
			resultIntent.putExtra("Hospital_Code",
					crypto.encryptString(this.hospitalCode));

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("StaffClinicDetail")) {
			resultIntent.putExtra("Clinic_Code",
					crypto.encryptString(this.clinicCode));
			resultIntent.putExtra("Hospital_Code",
					crypto.encryptString(this.hospitalCode));

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("MyClinicalAlertsActivity")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());

			// Adds a marker extra holding the encrypted screen name, in the same form as the other
			// encrypted extras.
			resultIntent.putExtra("MyClinicalAlertsActivity",
					crypto.encryptString("MyClinicalAlertsActivity"));
			activity6.setResult(201, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("MyMedicationsActivty")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(203, resultIntent);
			activity6.finish();
		}

        else if (callerName.contains("MyMedicationExpandActivity")) {
            PreferenceStore.writeSetting(1,
                    new PreferenceEntry(false, "LoginState",
                            true), 2,
                    activity6.getBaseContext());
            activity6.setResult(204, resultIntent);
            activity6.finish();
        }

        else if(callerName.contains("MyPrescriptionActivity")) {
            PreferenceStore.writeSetting(1,
                    new PreferenceEntry(false, "LoginState",
                            true), 2,
                    activity6.getBaseContext());
            activity6.setResult(206, resultIntent);
            activity6.finish();
        }

		else if (callerName.contains("MyMedicationsDetailsActivity")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(205,
					resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("MyLabReportListFragment")
				&& !callerName.contains("MyLabReportListFragmentBack")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(204,
					resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("MyLabReportListFragmentBack")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(210,
					resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("MyLabReportPdfPath")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(212, resultIntent);
			activity6.finish();
		}
		else if (callerName.contains("MyLabReportPdfDetail")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(210,
					resultIntent);
			activity6.finish();
		} 
		else if (callerName.contains("MyLabReportAllListFragment")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(213,
					resultIntent);
			activity6.finish();

		}  

		else if (callerName.contains("MyLabReportTrendFragment")) {

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(211,
					resultIntent);
			activity6.finish();

		}

		else if (callerName.contains("MyMedicationsDetailsDialog")) {

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(207,
					resultIntent);
			activity6.finish();

		}

		else if (callerName.contains("MyRadiologicalReportsActivity")) {

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(202,
					resultIntent);
			activity6.finish();

		}

		else if (callerName.contains("MyRadiologicalReportsDetailActivity")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6
					.setResult(200, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("GetAppointmentDetail")) {

			// These codes go in unencrypted, unlike the StaffClinic extras.
			resultIntent.putExtra("hospitalcode", this.appointmentHospitalCode);
			resultIntent.putExtra("localspecode", this.specialtyCode);
			resultIntent.putExtra("localsubspeccode", this.subspecialtyCode);

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK, resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("Check_Alive_Appointment")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());

			// Only RESULT_OK is returned, with no intent.
			activity6.setResult(Activity.RESULT_OK);
			activity6.finish();
		}

		else if (callerName.contains("MyAppointmentsAlertSetup")) {

			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK);
			activity6.finish();
		} else if (callerName.contains("MyAppointmentDetail")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());

			activity6.setResult(200,
					resultIntent);
			activity6.finish();
		}

		else if (callerName.contains("Notification")) {
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());

			activity6.setResult(205, resultIntent);
			activity6.finish();
		}
		else if (callerName.contains("OptOutActivity")) {
			
			// Without a registered callback nothing happens: LoginState is not written and the
			// screen stays open.
			if (this.optOutCallback!=null){
				this.optOutCallback.checkPin();
			}
			
		}
		else if (callerName.contains("Survey")) {
 
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			activity6.setResult(Activity.RESULT_OK);
			activity6.finish();
		}
		
		else {
			// Fallback path after activation: marks the user logged in and activated, then refreshes
			// the static data.
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "LoginState",
							true), 2,
					activity6.getBaseContext());
			
			PreferenceStore.writeSetting(1,
					new PreferenceEntry(false, "IsActiviatedAndlaunched",
							true), 2,
					activity6.getBaseContext());
			
			// The static data refresh is started as its own task and is not awaited before the
			// screen changes.
			new CheckNUpdateStaticDataTask(activity6, "Activation").execute("");
			
			Intent the_intent = new Intent();
			the_intent.setClass(activity6, MSHRViewActivity.class);
			// NEW_TASK together with CLEAR_TASK drops the existing back stack, leaving the main
			// view as the only screen.
			the_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity6.startActivity(the_intent);
			
			// Relies on app being set by an activity constructor and on the application holding an
			// activation activity.
			app.getActivationActivity().finish();
			activity6.finish();
		}
	}

	@Override
	protected void registerHandlers() {
		super.registerHandlers();
		// These two handlers are switched on in addition to the ones the base class registers.
		super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
		super.setHandlerEnabled(HandlerKey.FAIL_MANY_TIMES_PIN, true);
	}

	protected JSONObject sendRequest(String... args) {
		
		// Starts from the base parameters for Validate2ndPwd on mSHRService, then appends this
		// task's fields.
		List<BasicNameValuePair> valuePairs = buildRequestParams(serviceName,
				validateMethodName, getContext());
		valuePairs.add(
				new BasicNameValuePair(pwPositionKey,
						pwPosition
										));
		// Booleans go out as Y or N; for example, usePin true with useTouchId left unset sends
		// usePin=Y and isUseTouchID=N.
		valuePairs.add(new BasicNameValuePair(usePinKey, usePin ? "Y" : "N")); 
		valuePairs.add(new BasicNameValuePair(useTouchIdKey, useTouchId ? "Y" : "N")); 
		
		 
		// Exact match: only a caller named exactly Activation sends ActionType A, and every other
		// caller, even one whose name contains Activation, sends V.
		if  (callerName.equals("Activation")) { 
		valuePairs.add(
				new BasicNameValuePair(actionTypeKey,
						"A"
										));
		}else{
			valuePairs.add(
					new BasicNameValuePair(actionTypeKey, 
							"V"
											)); 	
		}
		 
		WebServiceClient requestHandler = new WebServiceClient(getContext());
		requestHandler.storeValue(null, getContext());
		
		// Returns the parsed reply, which onPostExecute passes to handleResult.
		return requestHandler.request(WebServiceClient.ServiceCall.SECONDPD, valuePairs);
	}

	public void setOptOutCallback(ActivityCallback callback) {
		this.optOutCallback = callback;
		
	}

	public void setUseTouchId(Boolean useTouchId) {
		this.useTouchId = useTouchId;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Runs off the main thread, and any arguments passed to execute are ignored.
		return sendRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread, so the handlers can show dialogs and finish activities.
		handleResult((JSONObject) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(getContext());
		new LanguageSetting(getContext()).getLanguage();
		String pdString = StringResources.getString(
				"processing_msg", getContext());
		progressDialog.setMessage(pdString);
		// Non-cancelable, so the user cannot close it before the reply arrives; only handleResult
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	public void onFailManyTimesPin() {
		app=(MyApplication)activity6.getApplication();
		// Passes the reply stored by handleResult to the application's shared error handling for
		// this screen.
		app.handleErrorResponse(activity6, response2);
	}

}
