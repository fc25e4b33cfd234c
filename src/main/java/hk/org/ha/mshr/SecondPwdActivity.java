/*
 * Shows a second-password screen and sends what the user enters to verification. The user types
 * either a whole PIN or three characters whose positions come from a position string. onCreate
 * reads the launching Intent's caller extras into string fields, picks callerView from them,
 * builds the views through initViews, and wires the submit, cancel and forgot buttons. Submit
 * checks the input and starts a SecondPwdTask, or a GenericCallTask, for each caller extra
 * present; onFingerprintResult feeds a stored password into the same dispatch. The position string
 * is parsed into pinIndexes, which pick fields from the shared MyApplication.keyedMap, and
 * serialize/deserialize carry the clinic item between screens.
 */
package hk.org.ha.mshr;

import app.activation.ActivationManager;
import analytics.Analytics;
import app.analytics.model.ClinicInfo;
import app.analytics.model.Location;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.config.StringPassthrough;
import app.core.AppUtils;
import app.core.FieldFocusWatcher;
import app.core.InstallationId;
import app.core.IntentWrapper;
import app.dialogs.DialogHandler;
import app.drarevel.BaseActivity;
import app.callback.JsonCallback;
import app.reminder.LoginState;
import app.task.CheckNUpdateStaticDataTask;
import app.task.DecryptPasswordTask;
import app.task.GenericCallTask;
import app.task.RegisterTouchIdTask;
import app.task.SecondPwdTask;
import ui.biometric.BiometricDialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.Setting.MyPreferenceActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicDetailActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicMasterActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.text.Normalizer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondPwdActivity extends BaseActivity{

	/**
	 * Whole-PIN field, visible only when usePin is true; verifyPinInput and registerTouchIdWithPin
	 * read the same input back through a numeric view id.
	 */
	EditText pinInput;
	Analytics analyticsLogger;
	
	LinearLayout pinLayout;

	MyApplication app;
	Context context;
	/**
	 * Eight position fields. At most three of them, the ones named by pinIndexes, are enabled at
	 * once. registerPinInputs keys them "1" to "6", "-2" and "-1" in MyApplication.keyedMap.
	 */
	EditText firstDigitInput, secondDigitInput, thirdDigitInput, fourthDigitInput, fifthDigitInput, sixthDigitInput, lastTwoDigitsInput, lastDigitInput;
	TextView firstDigitLabel, secondDigitLabel, thirdDigitLabel, fourthDigitLabel, fifthDigitLabel, sixthDigitLabel, lastTwoDigitsLabel, lastDigitLabel;	
	Button submitButton, cancelButton, forgotButton; 
	TextView subtitleText, copyrightText, remarkView;	
	ClinicInfo staffClinicItem;
	Location errorInfo;
	/**
	 * Screen density in dpi, read in onCreate and passed to applyTextSize for the title and both
	 * buttons; it is static, so every instance of the class shares it.
	 */
	private static int displayDensity ;
	
	/**
	 * Each caller field holds one Intent extra. A non-null value marks that caller as present, and
	 * the value is also copied into callerView when the submit or fingerprint path dispatches for
	 * it.
	 */
	String clinicShortName, preferenceExtra,staffClinicExtra, staffClinicMasterExtra, getAppointmentDetailExtra, sharedTextExtra, appointmentAlertSetupExtra, notificationExtra, myNotificationExtra, surveyExtra, genericCallExtra,appointmentExtra = null,staffClinicMasterActivityExtra;
	String radiologyReportsExtra, radiologyDetailExtra, medicationsExtra, medicationExpandExtra, prescriptionExtra, medicationDetailsExtra, medicationDetailsDialogExtra, labReportListExtra, labReportListBackExtra, labReportTrendExtra, labReportPdfPath, labReportAllListExtra, labReportPdfDetail, clinicalAlertsExtra;
	String mshrViewExtra, callerView, activationExtra, myAppointmentExtra, myAppointmentDetailExtra,settingExtra;
	/**
	 * nextPosition is the position string, for example "1@3@-1", that the parse methods split into
	 * pinIndexes. noAction and noActionContent steer the cancel path, and inputParms is the query
	 * prefix for GenericCallTask.
	 */
	String inputParms, noAction, noActionContent, nextPosition, defaultPosition;
	
	String staffClinicDetailExtra, staffClinicBookingExtra,staffClinicBookingConfirmExtra;
	
	/**
	 * Three position tokens, each "1" to "6" or "-2"/"-1". They are keys into keyedMap and
	 * valueMap, and verifyPinInput also uses them as 1-based or from-the-end character offsets.
	 */
	String[] pinIndexes = new String[3];
	/**
	 * watchedFields and pinWatchers remember which listener sits on which field, so
	 * attachPinWatchers can remove old listeners before adding new ones. Without this, each
	 * showPositions call would stack another watcher on the same EditText.
	 */
	private EditText[] watchedFields = new EditText[3];
	private FieldFocusWatcher[] pinWatchers = new FieldFocusWatcher[3];
	/**
	 * Passed back out unchanged to the staff clinic screens by the cancel and back paths.
	 */
	String[] encryptedStaffItem;
	String deviceId;
	
	Boolean usePin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_second_pwd);
		context = SecondPwdActivity.this;
		// The PIN-versus-positions mode comes from the preference store; initViews, the submit
		// handler and the fingerprint path all branch on it.
		usePin = (Boolean) PreferenceStore.getSetting(4, "UsePin", 2,this).getValue();

		// Falls back to PIN mode when position mode is set but there is no position string,
		// neither in the Intent nor stored. Otherwise parseFirstIndex would call charAt(0) on an
		// empty string and throw StringIndexOutOfBoundsException.
		if(!usePin && getIntent().getStringExtra("next2ndPwdPOS")==null
				&& ((String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2,this).getValue()).isEmpty())
			usePin = true;
		
		LoginState ls=LoginState.getInstance();
		// Clears the logged-in flag on the shared LoginState singleton as soon as this screen
		// opens.
		ls.setLoggedIn(false);

		ScrollView layout = (ScrollView)findViewById(R.id.second_pwd_view_layout);

		layout.setBackgroundColor(getResources().getColor(R.color.red_003058));
		layout.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.red_003058));

		// densityDpi is an integer bucket such as 320 or 480, not a scale factor.
		displayDensity = this.getResources().getDisplayMetrics().densityDpi;
		TextView activityName = (TextView)findViewById(R.id.second_pwd_label_title);
		
		applyTextSize(activityName, displayDensity,ListItemType.activationAndSwdText);
		Button txtCancel = (Button)findViewById(R.id.second_pwd_button_cancel);

		applyTextSize(txtCancel, displayDensity,ListItemType.activationAndSwdText);
		Button txtSubmit = (Button)findViewById(R.id.second_pwd_button_submit);

		applyTextSize(txtSubmit, displayDensity,ListItemType.activationAndSwdText);
		app = (MyApplication) getApplication();
		// readIntentExtras must run first because it chooses callerView, which the analytics call
		// below logs. The blocks after it then overwrite many of the same fields with
		// NFKC-normalized copies, but callerView keeps the raw value chosen earlier.
		readIntentExtras();
		new StringPassthrough();
		analyticsLogger = new Analytics(this);
		analyticsLogger.logEvent("A9000","00000", "CallerView=" + callerView, callerView);
		// NFKC folds compatibility characters, for example full-width letters and digits, into
		// their standard forms, so later string comparisons see one spelling.
		if(getIntent().getStringExtra("MyPreferenceActivity") != null){
			preferenceExtra = Normalizer.normalize(getIntent().getStringExtra("MyPreferenceActivity"),
					Normalizer.Form.NFKC);
		} else {
			preferenceExtra = null;
		}

		if(getIntent().getStringExtra("MyRadiologicalReportsDetailActivity") != null){
			radiologyDetailExtra = Normalizer.normalize(getIntent().getStringExtra("MyRadiologicalReportsDetailActivity"),
					Normalizer.Form.NFKC);
		} else {
			radiologyDetailExtra = null;
		}

		if(getIntent().getStringExtra("MyMedicationsActivty") != null){
			medicationsExtra = Normalizer.normalize(getIntent().getStringExtra("MyMedicationsActivty"),
					Normalizer.Form.NFKC);
		} else {
			medicationsExtra = null;
		}

		if(getIntent().getStringExtra("MyLabReportListFragment") != null){
			labReportListExtra = Normalizer.normalize(getIntent().getStringExtra("MyLabReportListFragment"),
					Normalizer.Form.NFKC);
		} else {
			labReportListExtra = null;
		}

		if(getIntent().getStringExtra("MyLabReportPdfPath") != null){
			labReportPdfPath = Normalizer.normalize(getIntent().getStringExtra("MyLabReportPdfPath"),
					Normalizer.Form.NFKC);
		} else {
			labReportPdfPath = null;
		}

		if(getIntent().getStringExtra("MyLabReportPdfDetail") != null){
			labReportPdfDetail= Normalizer.normalize(getIntent().getStringExtra("MyLabReportPdfDetail"),
					Normalizer.Form.NFKC);
		} else {
			labReportPdfDetail = null;
		}

		if(getIntent().getStringExtra("MyLabReportListFragmentBack") != null){
			labReportListBackExtra= Normalizer.normalize(getIntent().getStringExtra("MyLabReportListFragmentBack"),
					Normalizer.Form.NFKC);
		} else {
			labReportListBackExtra = null;
		}

		if(getIntent().getStringExtra("MyLabReportAllListFragment") != null){
			labReportAllListExtra= Normalizer.normalize(getIntent().getStringExtra("MyLabReportAllListFragment"),
					Normalizer.Form.NFKC);
		} else {
			labReportAllListExtra = null;
		}

		if(getIntent().getStringExtra("MyLabReportTrendFragment") != null){
			labReportTrendExtra= Normalizer.normalize(getIntent().getStringExtra("MyLabReportTrendFragment"),
					Normalizer.Form.NFKC);
		} else {
			labReportTrendExtra = null;
		}

		if(getIntent().getStringExtra("MyMedicationExpandActivity") != null){
			medicationExpandExtra= Normalizer.normalize(getIntent().getStringExtra("MyMedicationExpandActivity"),
					Normalizer.Form.NFKC);
		} else {
			medicationExpandExtra = null;
		}

		if(getIntent().getStringExtra("MyPrescriptionActivity") != null){
			prescriptionExtra= Normalizer.normalize(getIntent().getStringExtra("MyPrescriptionActivity"),
					Normalizer.Form.NFKC);
		} else {
			prescriptionExtra = null;
		}

		if(getIntent().getStringExtra("MyMedicationsDetailsActivity") != null){
			medicationDetailsExtra= Normalizer.normalize(getIntent().getStringExtra("MyMedicationsDetailsActivity"),
					Normalizer.Form.NFKC);
		} else {
			medicationDetailsExtra = null;
		}

		if(getIntent().getStringExtra("MyMedicationsDetailsDialog") != null){
			medicationDetailsDialogExtra= Normalizer.normalize(getIntent().getStringExtra("MyMedicationsDetailsDialog"),
					Normalizer.Form.NFKC);
		} else {
			medicationDetailsDialogExtra = null;
		}

		if(getIntent().getStringExtra("MyRadiologicalReportsActivity") != null){
			radiologyReportsExtra= Normalizer.normalize(getIntent().getStringExtra("MyRadiologicalReportsActivity"),
					Normalizer.Form.NFKC);
		} else {
			radiologyReportsExtra = null;
		}
		
		if(getIntent().getStringExtra("MyClinicalAlertsActivity") != null){
			clinicalAlertsExtra= Normalizer.normalize(getIntent().getStringExtra("MyClinicalAlertsActivity"),
					Normalizer.Form.NFKC);
		} else {
			clinicalAlertsExtra = null;
		}
		
		if(getIntent().getStringExtra("StaffClinic") != null){
			staffClinicExtra = Normalizer.normalize(getIntent().getStringExtra("StaffClinic"),
					Normalizer.Form.NFKC);
		} else {
			staffClinicExtra = null;
		}
		
		if(getIntent().getStringExtra("StaffClinicMaster") != null){
			staffClinicMasterExtra = Normalizer.normalize(getIntent().getStringExtra("StaffClinicMaster"),
					Normalizer.Form.NFKC);
		} else {
			staffClinicMasterExtra = null;
		}
		
		// The staff clinic detail caller also brings the encrypted staff item array, an encrypted
		// clinic short name and an encrypted serialized ClinicInfo; all three are kept so the
		// cancel and back paths can hand them on again.
		if(getIntent().getStringExtra("StaffClinicDetail") != null) {
			staffClinicDetailExtra = Normalizer.normalize(getIntent().getStringExtra("StaffClinicDetail"),
					Normalizer.Form.NFKC);

			this.encryptedStaffItem = getIntent().getStringArrayExtra("Encrypted_Staff_Item");
			CryptoHelper crypto = new CryptoHelper();

			// Only this branch reads Clinic_Short_Name, so clinicShortName stays null for every
			// other caller; onBackPressed checks for that null before rebuilding the master screen
			// extras.
			this.clinicShortName = crypto.decryptString(getIntent().getExtras().getString("Clinic_Short_Name"));
			try {
				if(getIntent().hasExtra("StaffClinicItem")) {
					IntentWrapper wrapper = new IntentWrapper(getIntent());
					wrapper.setWrappedIntent(getIntent());

					// The extra is normalized, decrypted to bytes and passed to deserialize, which
					// refuses classes outside its allowed packages. Any IOException, including
					// that refusal, or a ClassNotFoundException is logged, and staffClinicItem
					// stays null.
					this.staffClinicItem = (ClinicInfo) SecondPwdActivity.deserialize(
							crypto.decryptBytes(Normalizer.normalize((CharSequence) wrapper.requireExtra("StaffClinicItem")
									.getExtras()
									.get("StaffClinicItem"),
									Normalizer.Form.NFKC)));
				}
			} catch (IOException e1) {
				AppUtils.logError(e1.toString());
			} catch (ClassNotFoundException e1) {
				AppUtils.logError(e1.toString());
			}

		} else {
			staffClinicDetailExtra = null;
		}
		
		// Unlike the blocks above, the booking and appointment extras are stored as they arrive,
		// without normalization.
		if(getIntent().getStringExtra("StaffClinicBooking") != null){
			staffClinicBookingExtra = getIntent().getStringExtra("StaffClinicBooking");
		} else {
			staffClinicBookingExtra = null;
		}
		
		if(getIntent().getStringExtra("MyAppointment") != null){
			appointmentExtra = getIntent().getStringExtra("MyAppointment");
		} else {
			appointmentExtra = null;
		}
		
		// These two keys are only assigned when present, so a value set earlier by
		// readIntentExtras is never cleared here.
		if(getIntent().getStringExtra("StaffClinicMasterActivity") != null){
			staffClinicMasterActivityExtra = getIntent().getStringExtra("StaffClinicMasterActivity");
		}
		if(getIntent().getStringExtra("Survey") != null){
			surveyExtra = getIntent().getStringExtra("Survey");
		}
		// An explicit position string in the Intent wins; otherwise the stored default is used,
		// the same value that the usePin fallback above tested for emptiness.
		if(getIntent().getStringExtra("next2ndPwdPOS") != null){
			nextPosition = getIntent().getStringExtra("next2ndPwdPOS");
		} else {
			defaultPosition = (String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2,this).getValue();
			nextPosition=defaultPosition;
		}

		if(getIntent().getStringExtra("DeviceID") != null){
			deviceId = getIntent().getStringExtra("DeviceID");
		} else {
			deviceId = (String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2,getBaseContext()).getValue();
		}

		// noAction "1" or "2" selects a cancel behaviour; with "2", noActionContent carries a URI
		// string that the cancel handler parses.
		if(getIntent().hasExtra("noAction")){
			if(getIntent().getStringExtra("noAction")!= null){
				noAction = Normalizer.normalize(getIntent().getStringExtra("noAction"),Normalizer.Form.NFKC);
				noAction = StringPassthrough.identity(noAction);
				if(noAction.equals("2")&& getIntent().hasExtra("noActionContent")){
					noActionContent= Normalizer.normalize(getIntent().getStringExtra("noActionContent"),Normalizer.Form.NFKC);
					noActionContent = StringPassthrough.identity(noActionContent);
				}
			}
		}

		// Kept for the generic-call path, which appends "&Pw=" and the entered password to it.
		if( getIntent().hasExtra("InputParms")){
			inputParms  = StringPassthrough.identity(getIntent().getStringExtra("InputParms"));
		}

		// Must run before the listeners below are attached, because it binds submitButton,
		// cancelButton and forgotButton; in position mode it also parses nextPosition and enables
		// the three fields.
		initViews();

		// Setup Button Listeners
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String pin;
				// When the activation has expired, the failure counters are reset before this
				// attempt is counted.
				ActivationManager activationMgr = new ActivationManager(SecondPwdActivity.this);
				if(activationMgr.isActivationExpired()) {
					activationMgr.resetFailCounts();
				}

				Intent intent=null;
				if(getIntent()!=null)
					intent = getIntent();

				String mobSpecSvrURL = callerView;

				// Different analytics codes for PIN mode and position mode; position mode also
				// logs which positions were asked for.
				if(usePin) {
					analyticsLogger.logEvent("A9000","00017", "", callerView);
				}else{
					analyticsLogger.logEvent("A9000","00002", "OpenField="+ nextPosition, callerView);
				}
				
				if(usePin){
					// An empty PIN stops the submit with an error dialog. The message is the
					// stored text with HTML markup removed by Html.fromHtml, or a default string
					// resource when the stored text is empty.
					if(pinInput.getText().toString().isEmpty()){
						String errMsg;
						if(PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, SecondPwdActivity.this.getBaseContext()).getValue().equals(""))
							errMsg =getResources().getString(R.string.Invalid_Pin_Re_Enter_default); 
						else
							errMsg = Html.fromHtml((String) PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, SecondPwdActivity.this.getBaseContext()).getValue()).toString();
						
						errorInfo = new Location("A9000", "00003", errMsg, "00004", "ErrorMsg=" + errMsg);

						DialogHandler DH = new DialogHandler(SecondPwdActivity.this);
						DH.showErrorDialog(errorInfo, callerView);
						return;
					}
				}else{
					Map<String, EditText> keyedMap = MyApplication.keyedMap;
				
					// Every one of the three selected fields must be non-empty. keyedMap is looked
					// up by the tokens in pinIndexes, so the check covers exactly the fields that
					// initViews enabled.
					if(keyedMap.get(pinIndexes[0]).getText().toString().equals("") ||
							keyedMap.get(pinIndexes[1]).getText().toString().equals("") ||
							keyedMap.get(pinIndexes[2]).getText().toString().equals("")){
						String deviceKeyString="";
						String errMsg;
						if(PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, SecondPwdActivity.this.getBaseContext()).getValue().equals(""))
							errMsg =getResources().getString(R.string.Invalid_2ndPw_Re_Enter_default); 
						else
							errMsg = Html.fromHtml((String) PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, SecondPwdActivity.this.getBaseContext()).getValue()).toString();
						
						// Both branches append the last three characters of the installation id in
						// brackets, for example id "…c9f41a" gives "message [41a]". substring
						// needs the id to be at least three characters long.
						if(PreferenceStore.getSetting(2, "deviceID", 1, SecondPwdActivity.this.getBaseContext()).getValue().equals(""))
						{
							//getDeviceKey
							deviceKeyString=InstallationId.getInstallationId(getBaseContext());

							errMsg = errMsg + String.format(" [%s]", (deviceKeyString).substring(deviceKeyString.length() - 3, deviceKeyString.length()));
						}
						else
						{
							//getDeviceKey
							deviceKeyString=InstallationId.getInstallationId(getBaseContext());

							errMsg = errMsg + String.format(" [%s]", (deviceKeyString).substring(deviceKeyString.length() - 3, deviceKeyString.length()));

						}

						errorInfo = new Location("A9000", "00003", errMsg, "00004", "ErrorMsg=" + errMsg);

						DialogHandler DH = new DialogHandler(SecondPwdActivity.this);
						DH.showErrorDialog(errorInfo, callerView);
						return;
					}
				}
				if(usePin) {
					pin = pinInput.getText().toString();

				}else{
					Map<String, EditText> keyedMap = MyApplication.keyedMap;
					// The password is the three fields joined in pinIndexes order, for example
					// tokens "1","3","-1" with fields holding "a","b","c" give "abc".
					pin = keyedMap.get(pinIndexes[0]).getText().toString()
							+ keyedMap.get(pinIndexes[1]).getText().toString()
							+ keyedMap.get(pinIndexes[2]).getText().toString(); }

				// Used only by the staff clinic branches, which decrypt the Hospital_Code and
				// Clinic_Code extras before passing them to the task.
				CryptoHelper crypto = new CryptoHelper();

				// Dispatch happens only while online; otherwise the stored connection-failed
				// message is shown in an error dialog.
				if(session.isNetworkConnected()){
					// Each caller check is a separate if, not an else-if. An Intent carrying
					// several caller extras starts one task per extra, and callerView ends up
					// holding the last one matched.
					if(preferenceExtra!=null){
						callerView=preferenceExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					if(staffClinicExtra != null){
						callerView=staffClinicExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView, 
								crypto.decryptString(intent.getStringExtra("Hospital_Code")), 
								crypto.decryptString(intent.getStringExtra("Clinic_Code")),intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(staffClinicMasterExtra != null){
						callerView=staffClinicMasterExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView, 
								crypto.decryptString(intent.getStringExtra("Hospital_Code")), 
								crypto.decryptString(intent.getStringExtra("Clinic_Code")),intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(radiologyDetailExtra != null){
						callerView=radiologyDetailExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(medicationsExtra != null){
						callerView=medicationsExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(labReportListExtra != null){
						callerView=labReportListExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(labReportPdfPath != null){
						callerView=labReportPdfPath;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(labReportPdfDetail != null){
						callerView=labReportPdfDetail;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(labReportListBackExtra != null){
						callerView=labReportListBackExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(labReportAllListExtra != null){
						callerView=labReportAllListExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(labReportTrendExtra != null){
						callerView=labReportTrendExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(medicationExpandExtra != null){
						callerView=medicationExpandExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(prescriptionExtra != null){
						callerView=prescriptionExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(medicationDetailsExtra != null){
						callerView=medicationDetailsExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(medicationDetailsDialogExtra != null){
						callerView=medicationDetailsDialogExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					if(radiologyReportsExtra != null){
						callerView=radiologyReportsExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(clinicalAlertsExtra != null){
						callerView=clinicalAlertsExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(staffClinicBookingExtra != null){
						callerView=staffClinicBookingExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					// These callers use the SecondPwdTask constructor without the Intent, so the
					// task gets only the password, callerView and mode.
					if(staffClinicBookingConfirmExtra != null){
						callerView=staffClinicBookingConfirmExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(settingExtra != null){
						callerView=settingExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(myAppointmentExtra != null){
						callerView=myAppointmentExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(mshrViewExtra != null){
						callerView=mshrViewExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(activationExtra != null){
						callerView=activationExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(getAppointmentDetailExtra != null){
						callerView=getAppointmentDetailExtra;
						// The appointment detail caller forwards three raw Intent extras to the
						// task, with no decryption or normalization.
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent.getStringExtra("getHospitalCode"),intent.getStringExtra("getLocalSpec"),intent.getStringExtra("getLocalspecode"),intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(myAppointmentDetailExtra != null){
						callerView=myAppointmentDetailExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(sharedTextExtra != null){
						callerView=sharedTextExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(appointmentAlertSetupExtra != null){
						callerView=appointmentAlertSetupExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(staffClinicMasterActivityExtra != null){
						callerView=staffClinicMasterActivityExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(notificationExtra != null){
						callerView=notificationExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(myNotificationExtra != null){
						callerView=myNotificationExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(surveyExtra != null){
						callerView=surveyExtra;
						new SecondPwdTask(SecondPwdActivity.this, pin, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
					if(genericCallExtra != null){

						// The query is inputParms followed by "&Pw=" and the password, for example
						// "a=1" and "xyz" give "a=1&Pw=xyz". If inputParms was never set, Java
						// string concatenation writes "null" in its place.
						String callParms = inputParms+"&Pw="+pin;
						Boolean useWs = true;
						new GenericCallTask(SecondPwdActivity.this,callParms,useWs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}
					
				}else{

					String errMsg = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, SecondPwdActivity.this.getBaseContext()).getValue();

					// The dialog is shown with "mSHRView" as its caller rather than callerView.
					Location errorInfo = new Location("A9000", "00003", errMsg, "00004", "ErrorCde=E90001;ErrorMsg=" + errMsg);

					DialogHandler DH = new DialogHandler(SecondPwdActivity.this);
					DH.showErrorDialog(errorInfo, "mSHRView");
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Logs the cancel, closes this screen and hides the soft keyboard for whatever
				// view still has focus.
				analyticsLogger.logEvent("A9000","00001", "", callerView);
				
				finish();
				hideKeyboard();

				// The intents built in this block are never started
				if(noAction != null && !noAction.isEmpty()){
					if(noAction.equals("1")){
						new Intent(SecondPwdActivity.this, MSHRViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					} else if(noAction.equals("2")){
						Uri webpage = Uri.parse(noActionContent);
						new Intent(Intent.ACTION_VIEW, webpage).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
				} else {
					// The staff clinic branch is taken only when a detail extra came with the
					// staff clinic extra; with the master extra alone, the second inner branch
					// builds a master screen Intent instead.
					if(staffClinicExtra == null || staffClinicDetailExtra != null){
						if(staffClinicExtra != null && staffClinicDetailExtra != null){
							Intent detailIntent = new Intent(SecondPwdActivity.this, StaffClinicDetailActivity.class);
							detailIntent.putExtra("Encrypted_Staff_Item", encryptedStaffItem);
							CryptoHelper crypto = new CryptoHelper();
							detailIntent.putExtra("Clinic_Short_Name", crypto.encryptString(clinicShortName));
							try {
								detailIntent.putExtra("StaffClinicItem", crypto.encryptBytes(serialize(staffClinicItem)));
							} catch (IOException e1) {
								AppUtils.logError(e1.toString());
							}
						}
						else if (staffClinicMasterExtra != null){
							Intent masterIntent = new Intent(SecondPwdActivity.this, StaffClinicMasterActivity.class);
							masterIntent.putExtra("Encrypted_Staff_Item", encryptedStaffItem);
							CryptoHelper crypto = new CryptoHelper();
							try {
								masterIntent.putExtra("StaffClinicItem", crypto.encryptBytes(serialize(staffClinicItem)));
							} catch (IOException e1) {
								AppUtils.logError(e1.toString());
							}
						}
					}
				}

				Intent intent;
				// Chooses where cancel returns to. The settings caller only finishes; the
				// preference and staff-master-activity callers reopen their screens; every other
				// caller opens the main view with NEW_TASK and CLEAR_TASK, which empties the
				// task's back stack.
				if(settingExtra  != null){
					finish();
					intent = null;
				}
				
				else if (preferenceExtra != null ){
					intent = new Intent(SecondPwdActivity.this, MyPreferenceActivity.class);
				}

				else if (staffClinicMasterActivityExtra != null ){
					intent = new Intent(SecondPwdActivity.this, StaffClinicMasterActivity.class);
				}

				else {
					intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}

				if(intent != null){

					startActivity(intent);
					// finishAffinity also closes the activities below this one in the task that
					// share its affinity, so back does not return to them.
					finishAffinity();
				}
			}
		});
		forgotButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View v ){

				Dialog dialog;

				// The logged code depends on the mode: one code for PIN mode, another for position
				// mode.
				analyticsLogger.logEvent("A9000",usePin?"00019":"00018", "", callerView);

				final Context mContext = SecondPwdActivity.this;
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);

				String Warning = (String) PreferenceStore.getSetting(2, "Warning", 4, mContext).getValue();
				builder.setTitle(Warning);
				
				builder.setMessage((String) PreferenceStore.getSetting(2, "CorpPwWarningMsg", 4, mContext).getValue());
				
				// The OK label falls back to a string resource when the stored text is empty; the
				// Cancel label below has no such fallback.
				String strOK = ((String) PreferenceStore.getSetting(2, "OK", 4, mContext).getValue()).isEmpty() ? mContext.getString(R.string.OK_default) : 
					(String) PreferenceStore.getSetting(2, "OK", 4, mContext).getValue();
				builder.setPositiveButton(strOK,
						new DialogInterface.OnClickListener() {                    
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// Confirming logs the choice and opens the corporate password screen for a
						// result; onActivityResult closes this screen when that screen returns
						// RESULT_OK.
						submitRequest("A9000","00021","");
						launchCorpPwdActivity();

						dialog.cancel();
					}
				});
				String strCancel = (String) PreferenceStore.getSetting(2, "Cancel", 4, mContext).getValue();
				builder.setNegativeButton(strCancel,
						new DialogInterface.OnClickListener() {                    
					@Override
					public void onClick(DialogInterface dialog, int id) {

						submitRequest("A9000","00022","");
						dialog.cancel();
					}
				});

				dialog = builder.create();
				// show can throw BadTokenException when the activity window is no longer valid. It
				// is caught and logged, and the outside-touch setting below is still applied to
				// the unshown dialog.
				try{
					dialog.show();
					analyticsLogger.logEvent("A9000",usePin?"00020":"00018", "", callerView);
				}catch( WindowManager.BadTokenException e ){
					AppUtils.logError(e.toString());
				}

				dialog.setCanceledOnTouchOutside(false);
			}
		});
		
		String name = MyApplication.getUserPref(context);
		ImageView flagImage = (ImageView)findViewById(R.id.flag) ;

		// "zh" selects the Chinese flag; "en" and any other preference show the UK flag.
		if(name.equals("zh")){
			//set image chinese
			flagImage.setImageResource(R.drawable.flag_china);
		}else if (name.equals("en")){
			//set image english
			flagImage.setImageResource(R.drawable.flag_uk);
		}else{
			flagImage.setImageResource(R.drawable.flag_uk);
		}
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		RelativeLayout biometricBox = (RelativeLayout)findViewById(R.id.biometric_box);
		ImageButton fingerPrintButton = (ImageButton)findViewById(R.id.fingerprintToggleLeft);

		// The biometric box shows only when fingerprint login is enabled in preferences and the
		// API level is at least 23. Its button opens the biometric dialog on demand; when enabled
		// on a lower API level, the box keeps its layout visibility.
		if((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2,context).getValue()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				biometricBox.setVisibility(View.VISIBLE);
				fingerPrintButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						analyticsLogger.logEvent("A9000", "00005", "", callerView);
						
						BiometricDialogFragment biometricDialogFragment = new BiometricDialogFragment();
						biometricDialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
						biometricDialogFragment.show(getSupportFragmentManager(), "myFragment");
					}
				});
			}
		}
		else {
			biometricBox.setVisibility(View.GONE);
		}

		// Setup finger print authentication
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				boolean isFingerPrintAllowed = false;
				
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
					BiometricManager.from(this);
					isFingerPrintAllowed =  (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS ? true:false);
				} else {
				FingerprintManager fingerprintManager = (FingerprintManager)this.getSystemService(Context.FINGERPRINT_SERVICE);
				isFingerPrintAllowed = (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints());
				}
				
				if ((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2,context).getValue()) {
					if (isFingerPrintAllowed) {
						//获得系统服务
						if (getCurrentFocus() != null) {
							final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
							imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}

						// onResume runs every time the screen returns to the foreground, so the
						// prompt reappears on each resume while fingerprint login is enabled and
						// allowed.
						BiometricDialogFragment biometricDialogFragment = new BiometricDialogFragment();
						biometricDialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
						biometricDialogFragment.show(getSupportFragmentManager(), "myFragment");

						// Log initial touch id request
						Analytics.logEvent("A9000","00012", "");

					}
					else {
						biometricBox.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				// Hide fingerprint button
				biometricBox.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Callback for the biometric dialog. On success the stored encrypted second password is
	 * decrypted by DecryptPasswordTask for the current nextPosition; a failure shows the
	 * fingerprint overlay instead.
	 */
	public void onFingerprintResult(boolean isSuccess, BiometricPrompt.CryptoObject result) {
		if (isSuccess){
			// Initiate finger print authenticated workflow

			String prevPin = (String) PreferenceStore.getSetting(2, "EncryptSecondPwd", 1, context).getValue();

			new DecryptPasswordTask(this, nextPosition, prevPin, callerView, usePin, new JsonCallback() {
				@Override
				public void onResult(JSONObject responseObj) {
					try {
						// Only an isSuccess of "Y" continues; any other value does nothing, and a
						// missing key throws JSONException, which is logged.
						if (responseObj.getString("isSuccess").equals("Y")) {
							Intent intent = null;
							if(getIntent()!=null)
								intent = getIntent();

							String password;
							if(usePin){
								// PIN mode uses the whole decrypted PIN; position mode joins the
								// three returned characters in first, second, third order,
								// matching what submit builds from the fields.
								password = responseObj.getString("epw");
							}else{
								password = responseObj.getString("pw1StPosition")+responseObj.getString("pw2NdPosition")+responseObj.getString("pw3RdPosition");
							}
							CryptoHelper crypto = new CryptoHelper();

							// Sets the application's login mode flag to "Y" before any
							// verification task is started.
							MyApplication.setLoginMode("Y");

							// Mirrors the submit dispatch, one independent if per caller extra,
							// but with the decrypted password. Only the preference caller's task
							// is marked as a touch-ID login.
							if(preferenceExtra!=null){
								callerView=preferenceExtra;
								SecondPwdTask task = new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin);
								task.setUseTouchId(true);
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
							if(staffClinicExtra != null){
								callerView=staffClinicExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,
										crypto.decryptString(intent.getStringExtra("Hospital_Code")),
										crypto.decryptString(intent.getStringExtra("Clinic_Code")),intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(staffClinicMasterExtra != null){
								callerView=staffClinicMasterExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,
										crypto.decryptString(intent.getStringExtra("Hospital_Code")),
										crypto.decryptString(intent.getStringExtra("Clinic_Code")),intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(radiologyDetailExtra != null){
								callerView=radiologyDetailExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(medicationsExtra != null){
								callerView=medicationsExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(labReportListExtra != null){
								callerView=labReportListExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(labReportPdfPath != null){
								callerView=labReportPdfPath;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(labReportPdfDetail != null){
								callerView=labReportPdfDetail;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(labReportListBackExtra != null){
								callerView=labReportListBackExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(labReportAllListExtra != null){
								callerView=labReportAllListExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(labReportTrendExtra != null){
								callerView=labReportTrendExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(medicationExpandExtra != null){
								callerView=medicationExpandExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(prescriptionExtra != null){
								callerView=prescriptionExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(medicationDetailsExtra != null){
								callerView=medicationDetailsExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(medicationDetailsDialogExtra != null){
								callerView=medicationDetailsDialogExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}

							if(radiologyReportsExtra != null){
								callerView=radiologyReportsExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(clinicalAlertsExtra != null){
								callerView=clinicalAlertsExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(staffClinicBookingExtra != null){
								callerView=staffClinicBookingExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(staffClinicBookingConfirmExtra != null){
								callerView=staffClinicBookingConfirmExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(settingExtra != null){
								callerView=settingExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(myAppointmentExtra != null){
								callerView=myAppointmentExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(mshrViewExtra != null){
								callerView=mshrViewExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(activationExtra != null){
								callerView=activationExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(getAppointmentDetailExtra != null){
								callerView=getAppointmentDetailExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent.getStringExtra("getHospitalCode"),intent.getStringExtra("getLocalSpec"),intent.getStringExtra("getLocalspecode"),intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(myAppointmentDetailExtra != null){
								callerView=myAppointmentDetailExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,intent,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(sharedTextExtra != null){
								callerView=sharedTextExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(appointmentAlertSetupExtra != null){
								callerView=appointmentAlertSetupExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(staffClinicMasterActivityExtra != null){
								callerView=staffClinicMasterActivityExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(notificationExtra != null){
								callerView=notificationExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(myNotificationExtra != null){
								callerView=myNotificationExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(surveyExtra != null){
								callerView=surveyExtra;
								new SecondPwdTask(SecondPwdActivity.this, password, callerView,usePin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
							
							if(genericCallExtra != null){

								String callParms = inputParms+"&Pw="+password;
								Boolean useWs = true;
								new GenericCallTask(SecondPwdActivity.this,callParms,useWs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							}
						}
					} catch (JSONException e) {
						AppUtils.logError(e.toString());
					}

				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			// A failed or cancelled fingerprint only shows the overlay and leaves the typed-entry
			// path available.
			showFingerprintOverlay(null);
		}
	}

	/**
	 * Registers fingerprint login from a whole typed PIN, but first verifies only the three
	 * characters at pinIndexes. A positive token n takes the n-th character, and a negative token
	 * -k takes the k-th from the end. For example "123456" with "1","3","-1" gives "136".
	 */
	public void verifyPinInput(boolean isSuccess){
		if (isSuccess){
			// Obtain the 2nd pwd that user is manually input via PIN
			final String pin = ((EditText) findViewById(2131296525)).getText().toString();
			String password = "";

			// The first token is used only as a positive 1-based offset; the from-the-end handling
			// applies to the second and third tokens alone.
			String theOne = pin.substring(Integer.parseInt(pinIndexes[0]) - 1, Integer.parseInt(pinIndexes[0]));

			if (Integer.parseInt(pinIndexes[1]) < 0) {
				theOne += pin.substring(pin.length() - Math.abs(Integer.parseInt(pinIndexes[1])), pin.length() - Math.abs(Integer.parseInt(pinIndexes[1])) + 1);
			} else {
				theOne += pin.substring(Integer.parseInt(pinIndexes[1]) - 1, Integer.parseInt(pinIndexes[1]));
			}

			if (Integer.parseInt(pinIndexes[2]) < 0) {
				theOne += pin.substring(pin.length() - Math.abs(Integer.parseInt(pinIndexes[2])), pin.length() - Math.abs(Integer.parseInt(pinIndexes[2])) + 1);
			} else {
				theOne += pin.substring(Integer.parseInt(pinIndexes[2]) - 1, Integer.parseInt(pinIndexes[2]));
			}

			password = theOne;


			// The outer callback starts touch-ID registration whatever the verification response
			// contains; only the registration result is checked for "Y".
			SecondPwdTask task = new SecondPwdTask(this, password, callerView, new JsonCallback() {
				@Override
				public void onResult(JSONObject responseObj) {
					// After the second password check, register touch ID with the entered PIN
					RegisterTouchIdTask task = new RegisterTouchIdTask(context, pin, "MyPreferenceActivity","Y", new JsonCallback() {
						@Override
						public void onResult(JSONObject responseObj) {

									try {
										if (responseObj.getString("isSuccess").equals("Y")) {
											String pw = responseObj.getString("epw");

											// Save the registered encrypted password and enable fingerprint
											PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", true), 2,context);
											PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EncryptSecondPwd", pw), 1,context);
											finish();
										}
									} catch (JSONException e) {
										AppUtils.logError(e.toString());
									}
							}
					});
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			},usePin);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


		}
		else {
			showFingerprintOverlay(null);
		}
	}

	/** After a wrong try: the positions the answer asks for next. */
	public void showPositions(String positions) {
		// initViews disables every field, re-parses the new string, enables the three new fields
		// and moves the watchers, so the old positions cannot stay editable.
		nextPosition = positions;
		initViews();
	}

	public void reattachPinWatchers() {
		// Watchers exist only in position mode; in PIN mode there are no selected fields to chain.
		if(!usePin){
			attachPinWatchers();
		}
	}


	/**
	 * Fills the caller fields from the Intent extras; only the preference key is normalized here.
	 * It then picks a single callerView by fixed priority, and does nothing when the Intent has no
	 * extras.
	 */
	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if(extras.getString("MyPreferenceActivity") != null){
				preferenceExtra = Normalizer.normalize(extras.getString("MyPreferenceActivity"),
						Normalizer.Form.NFKC);
			} else {
				preferenceExtra = null;
			}

			if(extras.getString("MyRadiologicalReportsDetailActivity") != null){
				radiologyDetailExtra = extras.getString("MyRadiologicalReportsDetailActivity");
			} else {
				radiologyDetailExtra = null;
			}

			if(extras.getString("MyMedicationsActivty") != null){
				medicationsExtra = extras.getString("MyMedicationsActivty");
			} else {
				medicationsExtra = null;
			}

			if(extras.getString("MyLabReportListFragment") != null){
				labReportListExtra = extras.getString("MyLabReportListFragment");
			} else {
				labReportListExtra = null;
			}

			if(extras.getString("MyLabReportPdfPath") != null){
				labReportPdfPath = extras.getString("MyLabReportPdfPath");
			} else {
				labReportPdfPath = null;
			}

			if(extras.getString("MyLabReportPdfDetail") != null){
				labReportPdfDetail= extras.getString("MyLabReportPdfDetail");
			} else {
				labReportPdfDetail = null;
			}

			if(extras.getString("MyLabReportListFragmentBack") != null){
				labReportListBackExtra= extras.getString("MyLabReportListFragmentBack");
			} else {
				labReportListBackExtra = null;
			}

			if(extras.getString("MyLabReportAllListFragment") != null){
				labReportAllListExtra= extras.getString("MyLabReportAllListFragment");
			} else {
				labReportAllListExtra = null;
			}

			if(extras.getString("MyLabReportTrendFragment") != null){
				labReportTrendExtra= extras.getString("MyLabReportTrendFragment");
			} else {
				labReportTrendExtra = null;
			}

			if(extras.getString("MyMedicationExpandActivity") != null){
				medicationExpandExtra= extras.getString("MyMedicationExpandActivity");
			} else {
				medicationExpandExtra = null;
			}

			if(extras.getString("MyPrescriptionActivity") != null){
				prescriptionExtra= extras.getString("MyPrescriptionActivity");
			} else {
				prescriptionExtra = null;
			}

			if(extras.getString("MyMedicationsDetailsActivity") != null){
				medicationDetailsExtra= extras.getString("MyMedicationsDetailsActivity");
			} else {
				medicationDetailsExtra = null;
			}

			if(extras.getString("MyMedicationsDetailsDialog") != null){
				medicationDetailsDialogExtra= extras.getString("MyMedicationsDetailsDialog");
			} else {
				medicationDetailsDialogExtra = null;
			}

			if(extras.getString("MyRadiologicalReportsActivity") != null){
				radiologyReportsExtra= extras.getString("MyRadiologicalReportsActivity");
			} else {
				radiologyReportsExtra = null;
			}
			
			if(extras.getString("MyClinicalAlertsActivity") != null){
				clinicalAlertsExtra= extras.getString("MyClinicalAlertsActivity");
			} else {
				clinicalAlertsExtra = null;
			}
			
			if(extras.getString("StaffClinic") != null){
				staffClinicExtra = extras.getString("StaffClinic");
			} else {
				staffClinicExtra = null;
			}
			
			if(extras.getString("StaffClinicMaster") != null){
				staffClinicMasterExtra = extras.getString("StaffClinicMaster");
			} else {
				staffClinicMasterExtra = null;
			}
			
			if(extras.getString("StaffClinicBooking") != null){
				staffClinicBookingExtra = extras.getString("StaffClinicBooking");
			} else {
				staffClinicBookingExtra = null;
			}
			
			if(extras.getString("StaffClinicBookingConfirmActivity") != null){
				staffClinicBookingConfirmExtra = extras.getString("StaffClinicBookingConfirmActivity");
			} else {
				staffClinicBookingConfirmExtra = null;
			}
			
			if(extras.getString("Setting") != null){
				settingExtra = extras.getString("Setting");
			} else {
				settingExtra = null;
			}
			
			if(extras.getString("MyAppointment") != null){
				myAppointmentExtra = extras.getString("MyAppointment");
			} else {
				myAppointmentExtra = null;
			}
			
			if(extras.getString("mSHRView") != null){
				mshrViewExtra = extras.getString("mSHRView");
			} else {
				mshrViewExtra = null;
			}
			
			if(extras.getString("Activation") != null){
				activationExtra = extras.getString("Activation");
			} else {
				activationExtra = null;
			}
			
			if(extras.getString("GetAppointmentDetail") != null){
				getAppointmentDetailExtra = extras.getString("GetAppointmentDetail");
			} else {
				getAppointmentDetailExtra = null;
			}
			
			if(extras.getString("MyAppointmentDetail") != null){
				myAppointmentDetailExtra = extras.getString("MyAppointmentDetail");
			} else {
				myAppointmentDetailExtra = null;
			}
			
			// Text shared from another app arrives under the standard EXTRA_TEXT key, so any share
			// into this screen counts as a caller.
			if(extras.getString(Intent.EXTRA_TEXT) != null){
				sharedTextExtra = extras.getString(Intent.EXTRA_TEXT);
			} else {
				sharedTextExtra = null;
			}
			
			if(extras.getString("MyAppointmentsAlertSetup") != null){
				appointmentAlertSetupExtra = extras.getString("MyAppointmentsAlertSetup");
			} else {
				appointmentAlertSetupExtra = null;
			}
			
			if(extras.getString("Notification") != null){
				notificationExtra = extras.getString("Notification");
			} else {
				notificationExtra = null;
			}
			
			if(extras.getString("MyNotification") != null){
				myNotificationExtra =extras.getString("MyNotification");
			} else {
				myNotificationExtra = null;
			}
			
			if(extras.getString("Survey") != null){
				surveyExtra = extras.getString("Survey");
			} else {
				surveyExtra = null;
			}
			
			if(extras.getString("GenericCall") != null){
				genericCallExtra = extras.getString("GenericCall");
			} else {
				genericCallExtra = null;
			}

			// Only assigned when present, so a value from an earlier read is kept.
			if(extras.getString("StaffClinicMasterActivity") != null){
				staffClinicMasterActivityExtra = extras.getString("StaffClinicMasterActivity");
			}
			
			// First non-null field wins, in this order; for example, an Intent with both the
			// preference and the medications extras gets the medications value, because
			// preferenceExtra is near the end of the chain.
			if(radiologyDetailExtra != null){
				callerView = radiologyDetailExtra;
			}

			else if(medicationsExtra != null){
				callerView = medicationsExtra;
			}

			else if(labReportListExtra != null){
				callerView = labReportListExtra;
			}

			else if(labReportPdfPath != null){
				callerView = labReportPdfPath;
			}

			else if(labReportPdfDetail != null){
				callerView = labReportPdfDetail;
			}

			else if(labReportListBackExtra != null){
				callerView = labReportListBackExtra;
			}

			else if(labReportAllListExtra != null){
				callerView = labReportAllListExtra;
			}

			else if(labReportTrendExtra != null){
				callerView = labReportTrendExtra;
			}

			else if(medicationExpandExtra != null){
				callerView = medicationExpandExtra;
			}

			else if(prescriptionExtra != null){
				callerView = prescriptionExtra;
			}

			else if(medicationDetailsExtra != null){
				callerView = medicationDetailsExtra;
			}

			else if(medicationDetailsDialogExtra != null){
				callerView = medicationDetailsDialogExtra;
			}

			else if(radiologyReportsExtra != null){
				callerView = radiologyReportsExtra;
			}
			
			else if(clinicalAlertsExtra != null){
				callerView = clinicalAlertsExtra;
			}
			
			else if(staffClinicExtra != null){
				callerView = staffClinicExtra;
			}
			
			else if(staffClinicMasterExtra != null){
				callerView = staffClinicMasterExtra;
			}
			
			else if(staffClinicBookingExtra != null){
				callerView = staffClinicBookingExtra;
			}
			
			else if(staffClinicBookingConfirmExtra != null){
				callerView = staffClinicBookingConfirmExtra;
			}
			
			else if(settingExtra != null){
				callerView = settingExtra;
			}
			
			else if(myAppointmentExtra != null){
				callerView = myAppointmentExtra;
			}
			
			else if(mshrViewExtra != null){
				callerView = mshrViewExtra;
			}
			
			else if(activationExtra != null){
				callerView = activationExtra;
			}
			
			else if(getAppointmentDetailExtra != null){
				callerView = getAppointmentDetailExtra;
			}
			
			else if(myAppointmentDetailExtra != null){
				callerView = myAppointmentDetailExtra;
			}
			
			else if(sharedTextExtra != null){
				callerView = sharedTextExtra;
			}
			
			else if(appointmentAlertSetupExtra != null){
				callerView = appointmentAlertSetupExtra;
			}
			
			else if(genericCallExtra != null){
				callerView = genericCallExtra;
			}
			
			else if(preferenceExtra != null){
				callerView = preferenceExtra;
			}

			else if(staffClinicMasterActivityExtra != null){
				callerView = staffClinicMasterActivityExtra;
			}
			
			else if(notificationExtra != null){
				callerView = notificationExtra;
			}
			
			else if(myNotificationExtra != null){
				callerView = myNotificationExtra;
			}
			
			else if(surveyExtra != null){
				callerView = surveyExtra;
			}

			// When the Intent has extras but none of these keys, callerView is still null here,
			// and stripLineBreaks calls replace on it.
			callerView = stripLineBreaks(callerView);
		}
	}

	private void parseFirstIndex() {
		//Parse the first index from the position string: one character, or two if a minus sign is present
		nextPosition = Normalizer.normalize(nextPosition, Normalizer.Form.NFKC);
		// The first token is two characters when it starts with '-' and one otherwise, for example
		// "-2@1@5" gives "-2" and "3@1@-1" gives "3".
		if (Character.toString(nextPosition.charAt(0)).contains("-"))
		{
			pinIndexes[0] = Character.toString(nextPosition.charAt(0)) + Character.toString(nextPosition.charAt(1));
		}
		else {
			pinIndexes[0] = Character.toString(nextPosition.charAt(0));
		}
	}

	private void parseSecondIndex() {
		//Parse the second index, which follows the first '@' separator at position 2 or 1
		nextPosition = Normalizer.normalize(nextPosition, Normalizer.Form.NFKC);
		// The first '@' is at index 2 after a negative first token and at index 1 after a positive
		// one. For example, "-2@1@5" reads index 3 and gets "1", while "1@-2@-1" reads index 2
		// and, seeing '-', takes "-2".
		if (Character.toString(nextPosition.charAt(2)).contains("@")) {
			if (Character.toString(nextPosition.charAt(3)).contains("-")) {
				pinIndexes[1] = Character.toString(nextPosition.charAt(3)) + Character.toString(nextPosition.charAt(4));
			} else {
				pinIndexes[1] = Character.toString(nextPosition.charAt(3));
			}
		} else if (Character.toString(nextPosition.charAt(1)).contains("@")){
			if (Character.toString(nextPosition.charAt(2)).contains("-")) {
				pinIndexes[1] = Character.toString(nextPosition.charAt(2)) + Character.toString(nextPosition.charAt(3));
			} else {
				pinIndexes[1] = Character.toString(nextPosition.charAt(2));
			}
		}
	}

	private void parseThirdIndex() {
		//Parse the third index, which follows the second '@' separator at position 3, 4 or 5
		nextPosition = Normalizer.normalize(nextPosition, Normalizer.Form.NFKC);
		// The second '@' can sit at index 3, 4 or 5, depending on how many of the earlier tokens
		// were negative. For example, "1@3@-1" has it at 3 and yields "-1", "-2@1@5" has it at 4
		// and yields "5", and "-2@-1@3" has it at 5 and yields "3".
		if (Character.toString(nextPosition.charAt(3)).contains("@")) {
			if (Character.toString(nextPosition.charAt(4)).contains("-")) {
				pinIndexes[2] = Character.toString(nextPosition.charAt(4)) + Character.toString(nextPosition.charAt(5));
			} else if (Character.toString(nextPosition.charAt(4)).contains("@")) {
				pinIndexes[2] = Character.toString(nextPosition.charAt(5));
			} else {
				pinIndexes[2] = Character.toString(nextPosition.charAt(4));
			}
		} else if (Character.toString(nextPosition.charAt(4)).contains("@")) {
			if (Character.toString(nextPosition.charAt(5)).contains("-")) {
				pinIndexes[2] = Character.toString(nextPosition.charAt(5)) + Character.toString(nextPosition.charAt(6));
			} else {
				pinIndexes[2] = Character.toString(nextPosition.charAt(5));
			}
		} else if (Character.toString(nextPosition.charAt(5)).contains("@")){
			pinIndexes[2] = Character.toString(nextPosition.charAt(6));
		}
	}

	/**
	 * Replaces each carriage return and line feed with '_', for example "a\r\nb" becomes "a__b",
	 * so a multi-line caller value stays on one line in the analytics log.
	 */
	public String stripLineBreaks(String input) {
		String output = input.replace('\n', '_')
				.replace('\r', '_');

		return output;
	}

	private void disablePinInputs(){
		LinearLayout pinField = (LinearLayout)findViewById(R.id.second_password_pin_container);
		// Disables every EditText that getTouchables reports inside the position container;
		// enablePinField then re-enables just the three selected fields.
		for (View view : pinField.getTouchables()){
			if (view instanceof EditText)
				((EditText) view).setEnabled(false);
		}
	}

	private void enablePinField(String index){
		// Tokens outside the eight known keys fall through the switch and leave every field
		// disabled.
		switch (index){
			case "1":
				enableEditText(firstDigitInput);
				break;
			case "2":
				enableEditText(secondDigitInput);
				break;
			case "3":
				enableEditText(thirdDigitInput);
				break;
			case "4":
				enableEditText(fourthDigitInput);
				break;
			case "5":
				enableEditText(fifthDigitInput);
				break;
			case "6":
				enableEditText(sixthDigitInput);
				break;
			case "-2":
				enableEditText(lastTwoDigitsInput);
				break;
			case "-1":
				enableEditText(lastDigitInput);
				break;
		}
	}
	
	/**
	 * Makes the biometric overlay view visible; the byte array parameter is not read.
	 */
	private void showFingerprintOverlay( byte[] encryptedInfo )
	{
		View biometricOverlay = findViewById(R.id.biometric_overlay);
		biometricOverlay.setVisibility(View.VISIBLE);
	}

	private void showLabel(TextView textView){
		textView.setVisibility(View.VISIBLE);
	}

	private void hideLabel(TextView textView){
		// INVISIBLE keeps each label's space in the layout, so the fields do not shift when only
		// three labels are shown.
		textView.setVisibility(View.INVISIBLE);
	}

	private void showPinLabel(String index){
		switch (index){
			case "1":
				showLabel(firstDigitLabel);
				break;
			case "2":
				showLabel(secondDigitLabel);
				break;
			case "3":
				showLabel(thirdDigitLabel);
				break;
			case "4":
				showLabel(fourthDigitLabel);
				break;
			case "5":
				showLabel(fifthDigitLabel);
				break;
			case "6":
				showLabel(sixthDigitLabel);
				break;
			case "-2":
				showLabel(lastTwoDigitsLabel);
				break;
			case "-1":
				showLabel(lastDigitLabel);
				break;
		}
	}

	private void enableEditText(EditText editText){
		editText.setEnabled(true);
	}

	private void applyMainLabels(){

        // The remark text is filled in here even though initViews hides the remark view right
        // after.
        String state = (String) PreferenceStore.getSetting(2, "PwPositionRemarkMsg", 4, this).getValue();
        remarkView.setText(state);

        // Subtitle and forgot-button texts depend on usePin; the remaining labels are the same in
        // both modes.
        state = usePin
                ? (String) PreferenceStore.getSetting(2, "EnterMSHRPin", 4, this).getValue()
                : (String) PreferenceStore.getSetting(2, "EnterESHRPwPosition", 4, this).getValue();
        subtitleText.setText(state);

        state = (String) PreferenceStore.getSetting(2, "Submit", 4, this).getValue();
        submitButton.setText(state);

        state = (String) PreferenceStore.getSetting(2, "Cancel", 4, this).getValue();
        cancelButton.setText(state);

        state = usePin
                ? (String) PreferenceStore.getSetting(2, "ForgotmSHRPin", 4, this).getValue()
                : (String) PreferenceStore.getSetting(2, "ForgoteSHRPassword", 4, this).getValue();
        forgotButton.setText(state);

        String copyRight1 = (String) PreferenceStore.getSetting(2, "CopyRight1", 4, this).getValue();
        String copyRight2 = (String) PreferenceStore.getSetting(2, "CopyRight2", 4, this).getValue();
        copyrightText.setText(copyRight1 + "\n" + copyRight2);
	}

    private void applyDigitLabels(){

        // All eight position labels get their text here, even though initViews shows only three of
        // them.
        firstDigitLabel.setText((String) PreferenceStore.getSetting(2, "First", 4, this).getValue());
        secondDigitLabel.setText((String) PreferenceStore.getSetting(2, "Second", 4, this).getValue());
        thirdDigitLabel.setText((String) PreferenceStore.getSetting(2, "Third", 4, this).getValue());

        //4-6th digit labels
        fourthDigitLabel.setText((String) PreferenceStore.getSetting(2, "Fourth", 4, this).getValue());
        fifthDigitLabel.setText((String) PreferenceStore.getSetting(2, "Fifth", 4, this).getValue());
        sixthDigitLabel.setText((String) PreferenceStore.getSetting(2, "Sixth", 4, this).getValue());

        //2nd last digit label and last digit label
        lastTwoDigitsLabel.setText((String) PreferenceStore.getSetting(2, "LastTwo", 4, this).getValue());
        lastDigitLabel.setText((String) PreferenceStore.getSetting(2, "Last", 4, this).getValue());
    }

	private void initViews()
	{
		submitButton = (Button)findViewById(R.id.second_pwd_button_submit);
		cancelButton = (Button)findViewById(R.id.second_pwd_button_cancel);
		forgotButton = (Button)findViewById(R.id.second_pwd_button_forgotpw);
		remarkView = (TextView) findViewById(R.id.second_pwd_label_remark);
		subtitleText = (TextView)findViewById(R.id.second_pwd_label_title);
		firstDigitLabel = (TextView)findViewById(R.id.firstDigitLabel);
		secondDigitLabel = (TextView)findViewById(R.id.secondDigitLabel);
		thirdDigitLabel = (TextView)findViewById(R.id.thirdDigitLabel);

		//Additional digit label
		fourthDigitLabel = (TextView) findViewById(R.id.fourthDigitLabel);
		fifthDigitLabel = (TextView) findViewById(R.id.fifthDigitLabel);
		sixthDigitLabel = (TextView) findViewById(R.id.sixthDigitLabel);
		//Add last digit/second last digit label
		lastTwoDigitsLabel = (TextView) findViewById(R.id.lastDigitLabel);
		lastDigitLabel = (TextView) findViewById(R.id.lastDigitLabel2);

		firstDigitInput = (EditText)findViewById(R.id.pw1);
		secondDigitInput = (EditText)findViewById(R.id.pw2);
		thirdDigitInput = (EditText)findViewById(R.id.pw3);

		//Additional digit entry
		fourthDigitInput = (EditText) findViewById(R.id.pw4);
		fifthDigitInput = (EditText) findViewById(R.id.pw5);
		sixthDigitInput = (EditText) findViewById(R.id.pw6);
		//Add last digit/second last digit input
		lastTwoDigitsInput = (EditText) findViewById(R.id.pwx2);
		lastDigitInput = (EditText) findViewById(R.id.pwx);

		copyrightText = (TextView)findViewById(R.id.copy_right_text);

        pinInput = (EditText)findViewById(R.id.pin_input);
        pinLayout = (LinearLayout)findViewById(R.id.second_password_pin_container);
        // The single PIN field and the position container are mutually exclusive: PIN mode shows
        // only the field, position mode only the container.
        pinInput.setVisibility(usePin ? View.VISIBLE : View.GONE);
        pinLayout.setVisibility(usePin ? View.GONE : View.VISIBLE);
        remarkView.setVisibility(View.GONE);

        applyMainLabels();
        applyDigitLabels();

		// Order matters here. Fields are disabled and the maps filled before parsing, and
		// attachPinWatchers needs both keyedMap and pinIndexes in place, so it has to follow
		// registerPinInputs and the three parse calls.
		if(!usePin){
			disablePinInputs();
			registerPinInputs();
			registerPinLabels();
			parseFirstIndex();
			parseSecondIndex();
			parseThirdIndex();

			// Hide all labels
			hideLabel(firstDigitLabel);
			hideLabel(secondDigitLabel);
			hideLabel(thirdDigitLabel);

			//Additional pin labels
			hideLabel(fourthDigitLabel);
			hideLabel(fifthDigitLabel);
			hideLabel(sixthDigitLabel);
			//Additional Digit/ last two digits
			hideLabel(lastTwoDigitsLabel);
			hideLabel(lastDigitLabel);

			// Enable and show pin inputs
			for (String pinIndex : pinIndexes) {
				enablePinField(pinIndex);
			}
			attachPinWatchers();
			for (String pinIndex : pinIndexes) {
				showPinLabel(pinIndex);
			}
		}
	}

	private void registerPinInputs(){
		// The map is a static on MyApplication and is overwritten on each call. Its keys match the
		// position tokens, so pinIndexes can look fields up directly.
		Map<String, EditText> keyedMap = MyApplication.keyedMap;
		keyedMap.put("1", firstDigitInput);
		keyedMap.put("2", secondDigitInput);
		keyedMap.put("3", thirdDigitInput);
		//Additional digit mapping
		keyedMap.put("4", fourthDigitInput);
		keyedMap.put("5", fifthDigitInput);
		keyedMap.put("6", sixthDigitInput);
		//2nd last digit and last digit mapping
		keyedMap.put("-2", lastTwoDigitsInput);
		keyedMap.put("-1", lastDigitInput);
	}

	private void registerPinLabels(){
		// Labels are keyed by the same tokens as the fields in keyedMap.
		Map<String, TextView> valueMap = MyApplication.valueMap;
		valueMap.put("1", firstDigitLabel);
		valueMap.put("2", secondDigitLabel);
		valueMap.put("3", thirdDigitLabel);
		//Additional digit mapping
		valueMap.put("4", fourthDigitLabel);
		valueMap.put("5", fifthDigitLabel);
		valueMap.put("6", sixthDigitLabel);
		//2nd last digit and last digit mapping
		valueMap.put("-2", lastTwoDigitsLabel);
		valueMap.put("-1", lastDigitLabel);
	}

	public void hideKeyboard(){
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

    public void attachPinWatchers(){
        final Map<String, EditText> keyedMap = MyApplication.keyedMap;

        // Removes the listeners added by the previous call, so repeated calls from showPositions
        // or reattachPinWatchers leave one watcher per field.
        for (int i = 0; i < watchedFields.length; i++) {
            if (watchedFields[i] != null && pinWatchers[i] != null) {
                watchedFields[i].removeTextChangedListener(pinWatchers[i]);
            }
        }

        // Setup focus handling
        keyedMap.get(pinIndexes[0]).requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        // Each watcher gets its own field first. The first also gets the second field, the middle
        // one gets the third and the first, and the last gets no other field.
        pinWatchers[0] = new FieldFocusWatcher(keyedMap.get(pinIndexes[0]),keyedMap.get(pinIndexes[1]));
        pinWatchers[1] = new FieldFocusWatcher(keyedMap.get(pinIndexes[1]),
                keyedMap.get(pinIndexes[2]), keyedMap.get(pinIndexes[0]));
        pinWatchers[2] = new FieldFocusWatcher(keyedMap.get(pinIndexes[2]));
        for (int i = 0; i < watchedFields.length; i++) {
            // Recorded so the next call can find these exact listeners and remove them.
            watchedFields[i] = keyedMap.get(pinIndexes[i]);
            watchedFields[i].addTextChangedListener(pinWatchers[i]);
        }
    }

	public void launchCorpPwdActivity()
	{
		Intent intent = new Intent(this, CorpPwdActivity.class);
		// Tells the corporate password screen which screen opened it; CorpPwdActivity.requestCode
		// lets onActivityResult recognise the reply.
		intent.putExtra("fromActivity", "SecondPwdActivity");
		startActivityForResult(intent, CorpPwdActivity.requestCode);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Close this screen once the corporate password screen reports success
		if ( requestCode == CorpPwdActivity.requestCode && resultCode == RESULT_OK )
		{
			finish();
		}
	}

	/**
	 * Reads one object from the bytes. Every class descriptor in the stream is checked with
	 * isPermittedClassName before it is loaded, and proxy classes are always refused; either
	 * refusal surfaces as InvalidClassException, which is an IOException.
	 */
	public static Object deserialize(byte[] data)
			throws IOException, ClassNotFoundException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ObjectInputStream is = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!isPermittedClassName(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class");
			}
		};
		return is.readObject();
	}

	/**
	 * Strips the leading '[' of array names; a single remaining character such as "I" from "[I" is
	 * a primitive type and passes. "[Ljava.lang.String;" loses its L and ; and is judged as
	 * "java.lang.String". Names with no package fail.
	 */
	private static boolean isPermittedClassName(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		int dot = n.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String pkg = n.substring(0, dot);
		String modelName = ClinicInfo.class.getName();
		String modelPkg = modelName.substring(0, modelName.lastIndexOf('.'));
		// Only exact package matches pass, so subpackages are refused. For example
		// "java.util.HashMap" passes, but "java.util.concurrent.ConcurrentHashMap" gives package
		// "java.util.concurrent" and fails.
		return pkg.equals(modelPkg) || pkg.equals("java.lang")
				|| pkg.equals("java.util") || pkg.equals("java.math");
	}

	/**
	 * Writes one object with standard Java serialization; the cancel and back paths encrypt these
	 * bytes before putting them in an Intent.
	 */
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(obj);
		return out.toByteArray();
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();

		// super.onBackPressed has already started finishing this screen. Each caller check below
		// is a separate if, so an Intent with several caller extras starts several activities,
		// while callers not listed, such as the prescription caller, only finish.
		analyticsLogger.logEvent("A9000","00001", "", callerView);
		finish();
		if(radiologyDetailExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(medicationsExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(labReportListExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(labReportPdfPath != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(labReportPdfDetail != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(labReportListBackExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(labReportAllListExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(labReportTrendExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(medicationExpandExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(radiologyReportsExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(clinicalAlertsExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		// The staff clinic caller without a detail extra returns to the clinic list. With a
		// booking extra it returns to the detail screen, carrying the re-encrypted name and item.
		if(staffClinicExtra != null && staffClinicDetailExtra == null){
			Intent intent = new Intent(SecondPwdActivity.this, StaffClinicActivity.class);
			startActivity(intent);
			finish();
		}
		if(staffClinicExtra != null && staffClinicBookingExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, StaffClinicDetailActivity.class);
			intent.putExtra("Encrypted_Staff_Item", encryptedStaffItem);
			CryptoHelper crypto = new CryptoHelper();
			intent.putExtra("Clinic_Short_Name", crypto.encryptString(clinicShortName));
			try {
				intent.putExtra("StaffClinicItem", crypto.encryptBytes(serialize(staffClinicItem)));
			} catch (IOException e1) {
				AppUtils.logError(e1.toString());
			}
			startActivity(intent);
			finish();
		}
		if(staffClinicMasterExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, StaffClinicMasterActivity.class);
			// The master screen gets the staff item extras only when a clinic short name was
			// decrypted in onCreate; otherwise it is opened with no extras.
			if(clinicShortName != null){
				intent.putExtra("Encrypted_Staff_Item", encryptedStaffItem);
				CryptoHelper crypto = new CryptoHelper();
				intent.putExtra("Clinic_Short_Name", crypto.encryptString(clinicShortName));
				try {
					intent.putExtra("StaffClinicItem", crypto.encryptBytes(serialize(staffClinicItem)));
				} catch (IOException e1) {
					AppUtils.logError(e1.toString());
				}
			}
			startActivity(intent);
			finish();
		}

		// The activation caller reopens the main view with NEW_TASK and CLEAR_TASK, so back cannot
		// return into the activation flow.
		if(activationExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

		if(myAppointmentDetailExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(sharedTextExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(appointmentAlertSetupExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}
		if(genericCallExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MSHRViewActivity.class);
			startActivity(intent);
			finish();
		}

		if(preferenceExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, MyPreferenceActivity.class);
			startActivity(intent);	
			finish();			
		}

		if(staffClinicMasterActivityExtra != null){
			Intent intent = new Intent(SecondPwdActivity.this, StaffClinicActivity.class);
			startActivity(intent);	
			finish();
		}
	}

	/**
	 * Registers fingerprint login straight from the whole typed PIN, with no separate
	 * SecondPwdTask check first. On success it stores the encrypted password and login flags,
	 * refreshes static data, opens the main view on a cleared task, and closes both the activation
	 * screen and this one.
	 */
	public void registerTouchIdWithPin(boolean isSuccess) {

		if (isSuccess){
			// Obtain the 2nd pwd that user is manually input via PIN
			final String pin = ((EditText) findViewById(2131296525)).getText().toString();

			RegisterTouchIdTask task = new RegisterTouchIdTask(context, pin, "MyPreferenceActivity", "Y", new JsonCallback() {
				@Override
				public void onResult(JSONObject responseObj) {
					try {
						if (responseObj.getString("isSuccess").equals("Y")) {
							String encryptedPwd = responseObj.getString("epw");

							// Save the encrypted password & enable fingerprint
							PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", true), 2,context);
							PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EncryptSecondPwd", encryptedPwd), 1,context);

							//Update login state
							PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", true), 2,context);
							// Login state and the activated-and-launched flag are written together
							// with the fingerprint settings, before the static-data refresh
							// starts.
							PreferenceStore.writeSetting(1, new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2,context);

							// Update static data
							CheckNUpdateStaticDataTask task = new CheckNUpdateStaticDataTask(SecondPwdActivity.this, "Activation");
							task.execute(new String[]{""});

							Intent mainIntent = new Intent();
							mainIntent.setClass(SecondPwdActivity.this, MSHRViewActivity.class);
							mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mainIntent);

							// Close the activation screen
							app.getActivationActivity().finish();
							finish();
						}
					} catch (JSONException e) {
						AppUtils.logError(e.toString());
					}
				}
			});
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			showFingerprintOverlay(null);
		}
	}
}
