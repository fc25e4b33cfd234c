/*
 * Runs one staff-clinic booking request in the background and turns the reply into either the
 * booking screen or a reminder dialog. onPreExecute shows a progress dialog the user cannot
 * cancel. doInBackground sends the start-booking call built by buildRequest, and onPostExecute
 * hands the JSON to handleResult, which dismisses the dialog and passes the reply to the base
 * class. A successful reply's availability data is encrypted into an Intent for
 * StaffClinicBookingActivity. For an error reply, the first errorInfo entry and its key/value
 * details choose among the default-reminder, existing-booking, dependent and notification dialogs,
 * whose buttons can retry the booking without the defaulter check, update the default appointment,
 * or look up the existing appointment and open its detail or the mSHR view. hasDefaultBooking is
 * the one piece of state set while parsing an error and read later by a dialog button.
 */
package app.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import analytics.Analytics;
import analytics.CrashLogger;
import app.analytics.model.Location;
import app.analytics.model.ClinicInfo;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.DialogHandler;
import app.dialogs.StringResources;
import app.callback.JsonCallback;
import org.apache.http.message.BasicNameValuePair;
import app.drarevel.BaseActivity;
import app.model.Appointment;
import app.model.AppointmentDetail;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;
import data.HospitalDataStore;

import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicBookingActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the request inputs given at construction plus the availability values copied from a
 * successful reply; a retry from the default-reminder dialog builds a fresh instance rather than
 * re-running this one.
 */
public class StaffClinicBookingTask extends BaseServiceTask {
	/**
	 * Created in onPreExecute and dismissed in handleResult, so handleResult depends on
	 * onPreExecute having run first on the same instance.
	 */
	ProgressDialog progressDialog;
	/**
	 * Action name that buildRequest passes, together with serviceName, to the base class's
	 * buildRequestParams.
	 */
	String bookingAction = "StartBookingWithDependent";
	String serviceName = "mSHRService";
	
	private final String appIdKey = "IDForApp";
	private final String deviceIdKey = "DeviceID";
	private final String actionTypeKey = "ActionType";
	String pendingErrorMessage = "";

	/**
	 * The next five fields are filled from a successful reply in handleSuccessResult; each keeps
	 * its previous value (initially empty) when the reply lacks the matching key, and each is
	 * encrypted into the booking screen's Intent.
	 */
	String availableDateCount = "";
	String reservedDateTime = "";
	String reservedApptSeq = "";
	String availableDateFormat = "";
	String reservedDateTimeFormat = "";
	/**
	 * "Y" selects the dependent wording, templates and dialogs throughout; any other value takes
	 * the non-dependent paths. It is sent unchanged in the request.
	 */
	String isForDependent = "N"; 
	String encryptedDependentId = "";
	String dependentName = "";
	String defaultApptSeq = "";
	
	/**
	 * Set to true in handleErrorInfo when the error details carry a hospitalCode or clinicCode
	 * key, and never reset in this class; the default-reminder OK button reads it to choose
	 * between showing the existing booking and retrying.
	 */
	Boolean hasDefaultBooking = false;
	private JsonCallback responseCallback = null;

	AppUtils sessionUtil;
	protected Activity hostActivity;
	ClinicInfo staffItem;
	String hospitalCode, clinicCode;
	String screenType;
	/**
	 * Unboxed in buildRequest, so it must not be null; the retry started from the default-reminder
	 * dialog passes false, so that request sends isCheckDefaulter=N.
	 */
	Boolean isCheckDefaulter;
	private int acceptAttemptCount;

	/**
	 * Only stores its arguments and reads one setting; no request starts until the task is
	 * executed, which the code here does with executeOnExecutor and a String array.
	 */
	public StaffClinicBookingTask(Activity activity, String clinicCode, String hospitalCode, ClinicInfo staffItem, String screenType, String isForDependent, String encryptedDependentId, String dependentName, Boolean isCheckDefaulter, String defaultApptSeq ) {

		super(activity);
		sessionUtil = AppUtils.getInstance(activity);
		this.hostActivity = activity;
		this.hospitalCode = hospitalCode;
		this.clinicCode = clinicCode;
		this.staffItem = staffItem;
		this.screenType = screenType;
		this.isForDependent = isForDependent;
		this.encryptedDependentId = encryptedDependentId;
		this.dependentName = dependentName;
		this.isCheckDefaulter = isCheckDefaulter;
		this.defaultApptSeq = defaultApptSeq;
		loadingHelper = new ApiClient(activity);
		
		// Integer.parseInt throws NumberFormatException if the stored setting is not a whole
		// number, so a bad stored value makes construction fail.
		acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, activity).getValue());
	}


	/**
	 * Opens the user's appointment view. With a connection and a login it runs AppointmentListTask
	 * directly; with a connection but no login it opens SecondPwdActivity for result with request
	 * code 200 and the mSHRView extra; without a connection it shows the stored connection-failed
	 * message through DialogHandler.
	 */
	private void launchMshrView() {

		//Launch mSHR View
		if (sessionUtil.isNetworkConnected()) {
			if (sessionUtil.isLoggedIn(this.hostActivity)) {
				new AppointmentListTask(this.hostActivity, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {

				Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
				intent.putExtra("mSHRView", "mSHRView");

				this.hostActivity.startActivityForResult(intent, 200);
			}
		} else {
			String failedMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, hostActivity).getValue();
			// The same stored message is used both as the visible text and inside the
			// ErrorCde/ErrorMsg detail string handed to the error dialog.
			Location errorLocation = new Location("A3001", "00003", failedMessage, "00004", "ErrorCde=E90001;ErrorMsg="+failedMessage);
			new DialogHandler(this.hostActivity).showErrorDialog(errorLocation, "mSHRView");
		}
        

	}
	
	
	/**
	 * Loads the appointment identified by defaultApptSeq at the given hospital and clinic on the
	 * thread pool. When the loader's reply holds exactly one appointment, it opens that
	 * appointment's detail through AppointmentDetailTask, with action passed on as the button
	 * click.
	 */
	private void loadAndConfirmAppointment(final String action, final String defaultApptSeq, final String clinicCode, final String hospitalCode, final String isForDependent, final boolean isDefaultAppt){
		
		AppointmentLoader appointmentLoader = new AppointmentLoader(hostActivity,hospitalCode,clinicCode,defaultApptSeq, isForDependent,action, new JsonCallback() {
			@Override
			public void onResult(final JSONObject result) {
				
				try {
					
					JSONArray appointmentList = result.getJSONArray("appointmentList");
			        // Zero or several appointments fall through with nothing shown, so the user
			        // simply stays on the current screen.
			        if (appointmentList.length()==1){
			        	//Handle Unique One Appt Condition
			        	JSONObject apptInfo = appointmentList.getJSONObject(0);
			        	
			        	//Construct the Appointment Object
			    		SimpleDateFormat sdf;
						// NFKC normalization folds compatibility characters before the comparison
						// with "en"; every other language, Chinese included, formats with
						// Locale.TRADITIONAL_CHINESE.
						String currentLanguage = Normalizer.normalize (  new LanguageSetting(hostActivity).getLanguage(),  Normalizer.Form.NFKC  ); 					
						if ( currentLanguage.equals("en") ){
							sdf = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, hostActivity).getValue(), Locale.ENGLISH);
			
						} else {
							sdf = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, hostActivity).getValue(), Locale.TRADITIONAL_CHINESE);
													
						}  		
						
						Appointment appt = new Appointment(apptInfo,sdf);
			    		// Fall back to the clinic code of the hospital when none is given
			    		String unitCode = appointmentList.getJSONObject(0).getString("clinicCode");
			    		// This local hospitalCode comes from the reply and shadows both the method
			    		// parameter and the field for the rest of the callback.
			    		String hospitalCode = appointmentList.getJSONObject(0).getString("hospitalCd");
			    		List<ClinicInfo> cinicList=null;
			    		// The stored clinic list is only needed for the fallback below. The first
			    		// clinic whose hospital code matches supplies the clinic code; if none
			    		// matches, unitCode stays empty.
			    		cinicList = HospitalDataStore.loadClinicList(hostActivity.getApplicationContext());
			    		if (unitCode.equals("") || unitCode.equals(null)) {
			    			for (int i=0;i<cinicList.size();i++) {

			    				if (cinicList.get(i).getHospitalCode().equals(hospitalCode)) {
			    					unitCode = cinicList.get(i).getClinicCode();
			    					break;
			    				}
			    			}
			    		}
			    		
			    		appt.setClinicCode(unitCode);
			        	
			    		//Proceed to the Next Screen
			    		AppointmentDetailTask apptDetailTask = new AppointmentDetailTask(hostActivity);
			    		apptDetailTask.setAppointmentInfo(appt);
			    		apptDetailTask.setFromActivity("StaffClinicBookingConfirmActivity");
			    		apptDetailTask.setButtonClick(action);
			    		apptDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			        	
			        }
			        

				} catch (JSONException e) {
					// A malformed reply, for example one without appointmentList, is only logged
					// and no screen opens.
					AppUtils.logError(e.toString());
				}			
				
				
			}
		});
		
		appointmentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	    	
	}
	
		
	/**
	 * Pulls apptSeq, hospitalCode and clinicCode out of the key/value entries, then confirms that
	 * appointment or falls back to the mSHR view. The fallback is taken when bookings are not
	 * released, when apptSeq is empty or absent, or when an entry lacks a key and the JSON read
	 * throws.
	 */
	private void checkExistingAppointment(final String buttonClick, final JSONArray entries){
		String defaultApptSeq = "";
		String hospitalCode = "";
		String clinicCode = "";

		try {
			// If a key appears more than once, the last entry wins: entries
			// [{key:apptSeq,value:12},{key:apptSeq,value:34}] yield 34.
			for (int i=0;i<entries.length();i++) {
				
				if (entries.getJSONObject(i).get("key").equals("apptSeq")){ 
					defaultApptSeq = entries.getJSONObject(i).getString("value");
				}
				if (entries.getJSONObject(i).get("key").equals("hospitalCode")){ 
					hospitalCode = entries.getJSONObject(i).getString("value");
				}
				if (entries.getJSONObject(i).get("key").equals("clinicCode")){ 
					clinicCode = entries.getJSONObject(i).getString("value");
				}
			}
	        
			AppUtils.getInstance();
	        if (AppUtils.isBookingReleased(hostActivity)) {
	        	
				if (defaultApptSeq != null ) {
					if (defaultApptSeq.length()>0) {
						// The dependent flag comes from the field, not from the entries; the local
						// codes shadow the fields of the same names.
						loadAndConfirmAppointment(buttonClick, defaultApptSeq, clinicCode, hospitalCode, isForDependent, false);
					} else {
						launchMshrView();
						
					}
				}
	        	
	        } else {
	        	launchMshrView();
	        	
	        }
	        
	        
		} catch (JSONException e) {
			launchMshrView();
			
		}

	}
	
	
	/**
	 * Writes the object with standard Java serialization into an in-memory byte array, which
	 * handleSuccessResult and onInvalidSession then encrypt into Intent extras. The object graph
	 * must be Serializable, otherwise writeObject throws NotSerializableException, an IOException
	 * that both callers log.
	 */
	public static byte[] serialize(Object object) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream stream = new ObjectOutputStream(baos);
	    stream.writeObject(object);
	    return baos.toByteArray();
	}
	
	
	
    
	/**
	 * Not cancellable, so the user cannot dismiss the spinner before handleResult closes it.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(hostActivity);
		String message = StringResources.getString("processing_msg",hostActivity);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	
	
	/**
	 * Shows the reminder for a user with a default record. The unit found by defaultHospitalCode
	 * and defaultClinicCode supplies the short name, the message key and whether booking may
	 * proceed; without a unit the DefaultReminder key is used and proceeding is allowed. dateTime
	 * is parsed with the reply's dateTimeFormat and reformatted for display.
	 */
	private void showDefaultApptDialog(String defaultHospitalCode, String defaultClinicCode, String dateTime, String dateTimeFormat, String isShowDetail, AppointmentDetail defaultAppt, final String hospitalCode, final String clinicCode, final JSONArray entries, String errMsg, final String isShowDefaultDetail, final String isShowFutureDetail, String defaultApptSeq){
		JSONObject unit = HospitalDataStore.findUnitObject(hostActivity, defaultHospitalCode, defaultClinicCode);
		String shortName = "";
		String msgName = "DefaultReminder";
		String currentLanguage = new LanguageSetting(hostActivity).getLanguage(); 
		
		Boolean isDefaultProceedBooking = true;
		
		// All three reads share one try, so if one getString throws, the values read before it are
		// kept and the rest keep their defaults.
		if (unit != null) {
			try {
				shortName = unit.getString("ShortName");
				msgName = unit.getString("DefaultMessage");
				if ( unit.getString("IsDefaultProceedBooking").equals("Y") ){
					isDefaultProceedBooking = true;
				} else {
					isDefaultProceedBooking = false;
				}
				
			} catch (JSONException e1) {
				AppUtils.logError(e1.toString());
			}
	        
		}
        // msgName is a setting key whose stored template holds %@ placeholders; replaceFirst below
        // fills them strictly left to right.
        String dateFormatStr = (String) PreferenceStore.getSetting(2, msgName, 4, hostActivity).getValue();
	    try {
    	    SimpleDateFormat dFormat = new SimpleDateFormat(dateTimeFormat);
    	    // If parsing fails, the ParseException skips every replacement, so the dialog shows
    	    // the unit's template with its %@ placeholders still in it.
    	    Date date = dFormat.parse(dateTime);
            String shortNameText = (String) PreferenceStore.getSetting(2, shortName, 4, hostActivity).getValue();
            String tempS = BaseActivity.formatDate(hostActivity, date, (String) PreferenceStore.getSetting(2, "DateTime_Default_Full_Format", 4, hostActivity).getValue());
            // The languages order the placeholders differently: in English the first %@ takes the
            // clinic short name and the second the date, so "%@ on %@" becomes "<short name> on
            // <date>"; otherwise the date fills the first slot.
            if (!isForDependent.equals("Y") ) {
                if ( currentLanguage.equals("en") ){
                	dateFormatStr = dateFormatStr.replaceFirst("%@", shortNameText);
                	dateFormatStr = dateFormatStr.replaceFirst("%@", tempS);
                } else {
                	dateFormatStr = dateFormatStr.replaceFirst("%@", tempS);
                	dateFormatStr = dateFormatStr.replaceFirst("%@", shortNameText);
                }
            } else {
		    	// For a dependent the unit's template is dropped for one of two dependent
		    	// templates; only the detailed one receives a date, formatted with the dependent
		    	// format setting, after the dependent's name.
		    	if (isShowDefaultDetail.equals("Y")){
		            String tempSDependent = BaseActivity.formatDate(hostActivity, date, (String) PreferenceStore.getSetting(2, "DateTime_Dependent_Default_Full_Format", 4, hostActivity).getValue());
		            dateFormatStr = (String) (PreferenceStore.getSetting(2, "DefaultReminderDependent", 4, hostActivity)).getValue();
		            dateFormatStr = dateFormatStr.replaceFirst("%@", dependentName);
		        	dateFormatStr = dateFormatStr.replaceFirst("%@", tempSDependent);
		    	} else {
		    		dateFormatStr = (String) (PreferenceStore.getSetting(2, "DefaultReminderDependentNotByMSHR", 4, hostActivity)).getValue();
		            dateFormatStr = dateFormatStr.replaceFirst("%@", dependentName);
		    	}
            	
        	} 
		} catch (ParseException e) {
			AppUtils.logError(e.toString());
		}
	    
	    
		// Only the StaffClinic and StaffClinicDetail screens log an event; any other screen type
		// shows the dialog without one.
		if (screenType.equals("StaffClinic")) {
			Analytics.logEvent("A6001","00022", "msg = "+dateFormatStr);
		} else if (screenType.equals("StaffClinicDetail")) {
			Analytics.logEvent("A6002","00022", "msg = "+dateFormatStr);
		}


		// Final copy of isDefaultProceedBooking for the button listener; true lets the OK button
		// continue the booking flow.
		final boolean blockBooking = isDefaultProceedBooking;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        // A title is set only when booking may proceed; a blocking reminder shows the message
        // alone.
        if (isDefaultProceedBooking) {
            builder.setTitle((String) (PreferenceStore.getSetting(2, "FriendlyReminder", 4, hostActivity)).getValue());

        } 
		builder.setMessage(dateFormatStr)
            .setPositiveButton((String) (PreferenceStore.getSetting(2, "OK", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// When proceeding is not allowed, the click does nothing further and the
                	// AlertDialog closes on its own, which ends this booking attempt.
                	if (blockBooking==true) {
                	
	                	// If the error details named an existing booking, that booking's dialog is
	                	// shown instead of a retry; otherwise a new task repeats this request with
	                	// isCheckDefaulter false.
	                	if (hasDefaultBooking) {
	                		if (isForDependent.equals("Y") ) {
	                			showDependentApptDialog(hospitalCode, clinicCode, isShowDefaultDetail, isShowFutureDetail, screenType, entries, errMsg);
	                		} else {
	                			showFutureApptDialog(hospitalCode, clinicCode, entries, errMsg);
	                		}
	        	        	
	
	        	        } else {
	        	            // Argument order is clinicCode then hospitalCode, matching this
	        	            // class's constructor; the outer fields are used because this method's
	        	            // parameters shadow them with codes from the error details.
	        	            new StaffClinicBookingTask(hostActivity, StaffClinicBookingTask.this.clinicCode, StaffClinicBookingTask.this.hospitalCode, staffItem, screenType, isForDependent, encryptedDependentId, dependentName, false, defaultApptSeq).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	        	        }
	        	        
	            		// For both known screens the default appointment is also updated on the
	            		// thread pool, alongside whichever dialog or retry was started above.
	            		if (screenType.equals("StaffClinic")) {
	            			Analytics.logEvent("A6001","00023", "");
	            			new UpdateDefaultAppointmentTask(hostActivity, StaffClinicBookingTask.this.hospitalCode, StaffClinicBookingTask.this.clinicCode, staffItem, screenType, isForDependent, encryptedDependentId, dependentName, false, defaultApptSeq).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	            		} else if (screenType.equals("StaffClinicDetail")) {
	            			Analytics.logEvent("A6002","00023", "");
	            			new UpdateDefaultAppointmentTask(hostActivity, StaffClinicBookingTask.this.hospitalCode, StaffClinicBookingTask.this.clinicCode, staffItem, screenType, isForDependent, encryptedDependentId, dependentName, false, defaultApptSeq).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	            		}    	        
    	        
		            	dialog.dismiss();
                	}
	                
                }
            }).show();
        
	}
	 
	/**
	 * Shows a server-chosen message with an OK button and, when isShowFollowUp is true, a View My
	 * Appointments button that tries to open the existing appointment named in entries.
	 */
	private void showNotificationDialog(String errMsg, final JSONArray entries, boolean isShowFollowUp){
        
        if (screenType.equals("StaffClinic")) {
            Analytics.logEvent("A6001","00005", "msg = "+errMsg);
        } else if (screenType.equals("StaffClinicDetail")) {
            Analytics.logEvent("A6002","00006", "msg = "+errMsg);    
        }
        
    	
		
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(hostActivity)
        .setMessage(errMsg)
        .setNegativeButton((String) (PreferenceStore.getSetting(2, "OK", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	if (screenType.equals("StaffClinic")) {
            		Analytics.logEvent("A6001","00006", "");
            	} else if (screenType.equals("StaffClinicDetail")) {
            		Analytics.logEvent("A6002","00007", "");
            	}
            	
    	        
            	dialog.dismiss();
                
            }
        });
        if (isShowFollowUp) {
	        // The follow-up button exists only when the reply's isShowFutureDetail was "Y", as
	        // decided in handleErrorInfo.
	        alertDialog.setPositiveButton((String) (PreferenceStore.getSetting(2, "ViewMyAppointments", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {
	        	
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if (screenType.equals("StaffClinic")) {
	            		Analytics.logEvent("A6001","00007", "");
	            	} else if (screenType.equals("StaffClinicDetail")) {
	            		Analytics.logEvent("A6002","00008", "");
	            	}
	            	
	            	AppUtils.getInstance();
	           		// Unreleased bookings, an empty apptSeq or a JSON read error all lead to the
	           		// mSHR view; checkExistingAppointment rescans entries and repeats the release
	           		// check itself.
	           		if (AppUtils.isBookingReleased(hostActivity)) {
	            		String defaultApptSeq = "";
	            		try {
	            			for (int i=0;i<entries.length();i++) {
	            				
	            				if (entries.getJSONObject(i).get("key").equals("apptSeq")){ 
	            					defaultApptSeq = entries.getJSONObject(i).getString("value");
	            				}
	            			}
	                        
	            			if (defaultApptSeq != null ) {
	            				if (defaultApptSeq.length()>0) {
	                	        	// An empty button label is passed, so the detail task receives
	                	        	// "" as its button click.
	                	        	checkExistingAppointment("", entries);
	            				} else {
	            					launchMshrView();	            					
	            				}
	            			}
			        	} catch (JSONException e) {
			        		launchMshrView();
			        	}	
	           		} else {
	        	    	launchMshrView();
	           		}
	            	
	            	
	    	        
	            	dialog.dismiss();
	                
	            }
	        });
        }
        
       	alertDialog.show();
        
	}
	
	
	
	
	/**
	 * Tells the user a booking already exists at the given unit. When the unit is found, its
	 * FutureApptMessage key (or SingleBooking if that read fails) replaces the server message,
	 * with the short name in the first %@; when it is not found, the server's errMsg is shown
	 * unchanged.
	 */
	private void showFutureApptDialog(String hospitalCode, String clinicCode, final JSONArray entries, String errMsg){

	 	String shortName = "";
	 	String msgName = "SingleBooking";
	 	
		JSONObject unit = HospitalDataStore.findUnitObject(hostActivity, hospitalCode, clinicCode);
		if (unit != null) {
			try {
				shortName = unit.getString("ShortName");
				msgName = unit.getString("FutureApptMessage");
			} catch (JSONException e1) {
				AppUtils.logError(e1.toString());
			}
			
			String shortNameText = (String) PreferenceStore.getSetting(2, shortName, 4, hostActivity).getValue();		
			
			errMsg = (String) PreferenceStore.getSetting(2, msgName, 4, hostActivity).getValue();
	        errMsg = errMsg.replaceFirst("%@", shortNameText);
		}		

    	
        if (screenType.equals("StaffClinic")) {
            Analytics.logEvent("A6001","00005", "msg = "+errMsg);
        } else if (screenType.equals("StaffClinicDetail")) {
            Analytics.logEvent("A6002","00006", "msg = "+errMsg);    
        }
        
    	
		
        // View My Appointments is the positive button here and OK the negative one, unlike
        // showNotificationDialog, where OK is always present and the view button is optional.
        AlertDialog alertDialog = new AlertDialog.Builder(hostActivity)
        .setMessage(errMsg)
        .setPositiveButton((String) (PreferenceStore.getSetting(2, "ViewMyAppointments", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (screenType.equals("StaffClinic")) {
            		Analytics.logEvent("A6001","00007", "");
            	} else if (screenType.equals("StaffClinicDetail")) {
            		Analytics.logEvent("A6002","00008", "");
            	}
            	
            	AppUtils.getInstance();
           		// The same release, apptSeq and JSON-error checks as the follow-up button in
           		// showNotificationDialog, with the same fallback to the mSHR view.
           		if (AppUtils.isBookingReleased(hostActivity)) {
            		String defaultApptSeq = "";
            		try {
            			for (int i=0;i<entries.length();i++) {
            				
            				if (entries.getJSONObject(i).get("key").equals("apptSeq")){ 
            					defaultApptSeq = entries.getJSONObject(i).getString("value");
            				}
            			}
                        
            			if (defaultApptSeq != null ) {
            				if (defaultApptSeq.length()>0) {
                	        	checkExistingAppointment("", entries);
            				} else {
            					launchMshrView();	            					
            				}
            			}
		        	} catch (JSONException e) {
		        		launchMshrView();
		        	}	
           		} else {
        	    	launchMshrView();
           		}
            	
            	
    	        
            	dialog.dismiss();
                
            }
        }).setNegativeButton((String) (PreferenceStore.getSetting(2, "OK", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {

        	
            // OK only logs the choice; the dialog is then dismissed with no further booking step.
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	if (screenType.equals("StaffClinic")) {
            		Analytics.logEvent("A6001","00006", "");
            	} else if (screenType.equals("StaffClinicDetail")) {
            		Analytics.logEvent("A6002","00007", "");
            	}
            	
    	        
            	dialog.dismiss();
                
            }
        }).show();
        
	}
	
	/**
	 * Shows the existing-booking message for a dependent. isShowFutureDetail "Y" gives a
	 * two-button dialog that can open the booking, with the name and short name filled in; any
	 * other value gives an OK-only dialog with only the name. The screenType parameter shadows the
	 * field, and the listeners read the parameter.
	 */
	private void showDependentApptDialog(String hospitalCode, String clinicCode, String isShowDefaultDetail, String isShowFutureDetail, String screenType, final JSONArray entries, String errMsg){
		JSONObject unit = HospitalDataStore.findUnitObject(hostActivity, hospitalCode, clinicCode);
		if (isShowFutureDetail.equals("Y")){
			String shortName = "";
		 	String msgName = "SingleBookingDependent";
		 	
			if (unit != null) {
				try {
					shortName = unit.getString("ShortName");
					msgName = unit.getString("DepFutureApptMessage");
				} catch (JSONException e1) {
					AppUtils.logError(e1.toString());
				}
		        
			}		
			String shortNameText = (String) PreferenceStore.getSetting(2, shortName, 4, hostActivity).getValue();		
			
			String errMsgDependent = (String) PreferenceStore.getSetting(2, msgName, 4, hostActivity).getValue();
			// Placeholders are filled name first, then short name: "%@ has a booking at %@"
			// becomes "<name> has a booking at <short name>".
			errMsgDependent = errMsgDependent.replaceFirst("%@", dependentName);
			errMsgDependent = errMsgDependent.replaceFirst("%@", shortNameText);
			String currentLanguage = new LanguageSetting(hostActivity).getLanguage(); 			
			AlertDialog alertDialog;
			
			// The languages put each action on a different side: in English, View is the negative
			// button and OK the positive one, and both are then centred.
			if ( currentLanguage.equals("en") ){
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(hostActivity)
				.setMessage(errMsgDependent)
				.setNegativeButton((String) (PreferenceStore.getSetting(2, "ViewMyFamilyMemberAppointment", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {
		        	
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	if (screenType.equals("StaffClinic")) {
		            		Analytics.logEvent("A6001","00021", "");
		            	} else if (screenType.equals("StaffClinicDetail")) {
		            		Analytics.logEvent("A6002","00022", "");
		            	}
		            	
		        	    checkExistingAppointment("", entries);
		    	        
		            	dialog.dismiss();
		                
		            }
		        }).setPositiveButton((String) (PreferenceStore.getSetting(2, "OK", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {

		        	
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            	if (screenType.equals("StaffClinic")) {
		            		Analytics.logEvent("A6001","00019", "");
		            	} else if (screenType.equals("StaffClinicDetail")) {
		            		Analytics.logEvent("A6001","00020", "");
		            	}
		            	
		    	        
		            	dialog.dismiss();
		                
		            }
		        });
				// getButton returns the buttons only once show() has built the dialog, so the
				// centring must come after show(). The casts require the buttons' layout params to
				// be LinearLayout.LayoutParams, otherwise a ClassCastException is thrown.
				alertDialog = alertBuilder.show();
		        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        LinearLayout.LayoutParams positiveParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
		        positiveParams.gravity = Gravity.CENTER;
		        positiveButton.setLayoutParams(positiveParams);
		        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		        LinearLayout.LayoutParams negativeParams = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
		        negativeParams.gravity = Gravity.CENTER;
		        negativeButton.setLayoutParams(negativeParams);
			} else {
				alertDialog = new AlertDialog.Builder(hostActivity)
				.setMessage(errMsgDependent)
				.setPositiveButton((String) (PreferenceStore.getSetting(2, "ViewMyFamilyMemberAppointment", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {
		        	
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	if (screenType.equals("StaffClinic")) {
		            		Analytics.logEvent("A6001","00021", "");
		            	} else if (screenType.equals("StaffClinicDetail")) {
		            		Analytics.logEvent("A6002","00022", "");
		            	}
		            	
		        	    // No release check is made here because checkExistingAppointment applies
		        	    // it before opening anything.
		        	    checkExistingAppointment("", entries);
		    	        
		            	dialog.dismiss();
		                
		            }
		        }).setNegativeButton((String) (PreferenceStore.getSetting(2, "OK", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {

		        	
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            	if (screenType.equals("StaffClinic")) {
		            		Analytics.logEvent("A6001","00019", "");
		            	} else if (screenType.equals("StaffClinicDetail")) {
		            		Analytics.logEvent("A6001","00020", "");
		            	}
		            	
		    	        
		            	dialog.dismiss();
		                
		            }
		        }).show();
			}
			
	        
	    	// The event is logged after the dialog is shown, whichever language built it.
	    	if (screenType.equals("StaffClinic")) {
				Analytics.logEvent("A6001","00018", "msg = "+ errMsgDependent);
			} else if (screenType.equals("StaffClinicDetail")) {
				Analytics.logEvent("A6002","00019", "msg = "+ errMsgDependent);
			}
	    	
			
		} else {
		 	// Without future detail only the dependent's name is inserted; the unit can override
		 	// the message key through DepFutureApptNotMSHRMessage.
		 	String msgName = "SingleBookingNotMSHR";
		 	
			if (unit != null) {
				try {
					msgName = unit.getString("DepFutureApptNotMSHRMessage");
				} catch (JSONException e1) {
					AppUtils.logError(e1.toString());
				}   
			}		
			
			String errMsgDependent = (String) PreferenceStore.getSetting(2, msgName, 4, hostActivity).getValue();
			errMsgDependent = errMsgDependent.replaceFirst("%@", dependentName);

			
			new AlertDialog.Builder(hostActivity)
	        .setMessage(errMsgDependent)

	        .setPositiveButton((String) (PreferenceStore.getSetting(2, "OK", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	if (screenType.equals("StaffClinic")) {
	            		Analytics.logEvent("A6001","00019", "");
	            	} else if (screenType.equals("StaffClinicDetail")) {
	            		Analytics.logEvent("A6001","00020", "");
	            	}
	            	
		        	
		        	dialog.dismiss();
		            
                }
            })
            .show();
			
			
	    	if (screenType.equals("StaffClinic")) {
				Analytics.logEvent("A6001","00018", "msg = " + errMsgDependent);
			} else if (screenType.equals("StaffClinicDetail")) {
				Analytics.logEvent("A6002","00019", "msg = " + errMsgDependent);
			}
		}
	}
	
	/**
	 * super.handleResult runs first, then the spinner is dismissed before dispatchResult passes
	 * the reply on with this task's context class name.
	 */
	@Override
	protected void handleResult(JSONObject result) {
		super.handleResult(result);
		progressDialog.dismiss();
		super.dispatchResult(result, hostActivity, getContext().getClass().getSimpleName());
		
	}
	
	/**
	 * Interprets an error reply. Only the first errorInfo entry is read, its English or Chinese
	 * message is picked by the current language, and its errSuppDetails entries are unpacked into
	 * locals. Codes E00010, E00014 and E00016 to E00022 with generalHandling "N" get
	 * booking-specific dialogs; every other combination, a missing generalHandling included, goes
	 * to the base class.
	 */
	@Override
	public void handleErrorInfo(JSONObject result, String errInfo) {
		try {
			JSONArray errorInfoArray = result.getJSONArray("errorInfo");
			// An empty errorInfo array or a missing errCode, errMsg or errMsgChi throws
			// JSONException, which is only logged, so no dialog appears.
			JSONObject errorInfoFirstMap = errorInfoArray.getJSONObject(0);
			String code = errorInfoFirstMap.getString("errCode");
			String msg = errorInfoFirstMap.getString("errMsg");
			String msgChi = errorInfoFirstMap.getString("errMsgChi");
			CrashLogger.log(errInfo);
			String errMsg = "";
			if (new LanguageSetting(hostActivity).getLanguage().equals("en")){
				errMsg = msg;
			} else {
				errMsg = msgChi;
			}
			// Defaults for keys the details may omit; isDefaulter starts as "N", so a reply
			// without it takes the non-defaulter branches.
			String hospitalCode="",defaultDateTimeFormat="", clinicCode="", defaultApptSeq = "", defaultDateTime = "", errMsgKey = "", isDefaulter = "N", isShowFutureDetail = "";
			String defaultHospitalCode = ""; 
			String defaultClinicCode = "";
			String isShowDefaultDetail = "";
		    AppointmentDetail defaultAppt=null;
			// Stays null when errSuppDetails is absent and is then passed to the dialogs as null.
			JSONArray entries = null;

			if (errorInfoFirstMap.has("errSuppDetails")){
				JSONObject errSuppDetailObject= errorInfoFirstMap.getJSONObject("errSuppDetails");
				entries = errSuppDetailObject.getJSONArray("entry");
				//loop the entry
				for (int i=0;i<entries.length();i++) {
					String key = entries.getJSONObject(i).getString("key");
					if (key.equals("hospitalCode")) {
						hospitalCode = entries.getJSONObject(i).getString("value");
						// Either code key marks the reply as naming an existing booking; the flag
						// lives on the instance for the later dialog click.
						hasDefaultBooking = true;
					} 
					if (key.equals("isDefaulter")){
						isDefaulter = entries.getJSONObject(i).getString("value");
					}
					if (key.equals("defaultHospital")) {
						defaultHospitalCode =  entries.getJSONObject(i).getString("value");
					}
					if (key.equals("defaultDateTime")){
						defaultDateTime =  entries.getJSONObject(i).getString("value");
					}
					if (key.equals("defaultDateTimeFormat")){
						defaultDateTimeFormat = entries.getJSONObject(i).getString("value");
					}
					if (key.equals("isShowDetail")){
						entries.getJSONObject(i).getString("value");
					}
					if (key.equals("isShowDefaultDetail")){
						isShowDefaultDetail = entries.getJSONObject(i).getString("value");
					}
					if (key.equals("isShowFutureDetail")){
						isShowFutureDetail = entries.getJSONObject(i).getString("value");
					}
					if (key.equals("defaultApptSeq")){
						defaultApptSeq = entries.getJSONObject(i).getString("value");
					}
					if (key.equals("clinicCode")) {
						clinicCode = entries.getJSONObject(i).getString("value");
						hasDefaultBooking = true;
					}
					if (key.equals("defaultClinic")) {
						defaultClinicCode = entries.getJSONObject(i).getString("value");
					}
					if (key.equals("messageKey")){
						errMsgKey = entries.getJSONObject(i).getString("value");
					}
				}
			}
			
			String generalHandling = "";
			if (errorInfoFirstMap.has("generalHandling")){
				generalHandling = errorInfoFirstMap.getString("generalHandling");
			}
			
			
			// E00016, E00017 and E00018 are handled alike: a defaulter sees the default reminder,
			// anyone else the existing-booking dialog.
			if ((generalHandling.equals("N") && code.equals("E00016"))) {
        		if (isDefaulter.equals("Y")) {
        			showDefaultApptDialog(defaultHospitalCode,defaultClinicCode, defaultDateTime,defaultDateTimeFormat,  "", defaultAppt, hospitalCode, clinicCode, entries, errMsg, isShowDefaultDetail, isShowFutureDetail, defaultApptSeq);
        		} else {
        			showFutureApptDialog(hospitalCode, clinicCode, entries, errMsg);
        		}
				
			} else if ((generalHandling.equals("N") && code.equals("E00017"))) {
				if (isDefaulter.equals("Y")) {
	    			showDefaultApptDialog(defaultHospitalCode,defaultClinicCode,defaultDateTime,defaultDateTimeFormat, "", defaultAppt, hospitalCode, clinicCode, entries, errMsg, isShowDefaultDetail, isShowFutureDetail, defaultApptSeq);
	    		} else {
					showFutureApptDialog(hospitalCode, clinicCode, entries, errMsg);
	    		}
				
			} else if ((generalHandling.equals("N") && code.equals("E00018"))) {
				if (isDefaulter.equals("Y")) {
	    			showDefaultApptDialog(defaultHospitalCode,defaultClinicCode,defaultDateTime, defaultDateTimeFormat, "", defaultAppt, hospitalCode, clinicCode, entries, errMsg, isShowDefaultDetail, isShowFutureDetail, defaultApptSeq);
	    		} else {
					showFutureApptDialog(hospitalCode, clinicCode, entries, errMsg);
	    		}
				
			} else if ((generalHandling.equals("N") && code.equals("E00019"))) {
				// For E00019 and E00020 a defaulter gets no dialog at all; only isDefaulter "N"
				// shows the dependent dialog.
				if (isDefaulter.equals("N")) {
					showDependentApptDialog(hospitalCode, clinicCode, isShowDefaultDetail, isShowFutureDetail, screenType, entries, errMsg);
	    		}
											
			} else if ((generalHandling.equals("N") && code.equals("E00020"))) {
				if (isDefaulter.equals("N")) {
					showDependentApptDialog(hospitalCode, clinicCode, isShowDefaultDetail, isShowFutureDetail, screenType, entries, errMsg);
	    		}
				
			} else if ((generalHandling.equals("N") && code.equals("E00021"))) {
				// E00021 and E00022 send a defaulter to the default reminder and anyone else to
				// the dependent dialog.
				if (isDefaulter.equals("Y")) {
	    			showDefaultApptDialog(defaultHospitalCode,defaultClinicCode,defaultDateTime, defaultDateTimeFormat, "", defaultAppt, hospitalCode, clinicCode, entries, errMsg, isShowDefaultDetail, isShowFutureDetail, defaultApptSeq);
	    		} else {
	    			showDependentApptDialog(hospitalCode, clinicCode, isShowDefaultDetail, isShowFutureDetail, screenType, entries, errMsg);
	    		}
				
			} else if ((generalHandling.equals("N") && code.equals("E00022"))) {
				if (isDefaulter.equals("Y")) {
	    			showDefaultApptDialog(defaultHospitalCode,defaultClinicCode,defaultDateTime, defaultDateTimeFormat, "", defaultAppt, hospitalCode, clinicCode, entries, errMsg, isShowDefaultDetail, isShowFutureDetail, defaultApptSeq);
	    		} else {
	    			showDependentApptDialog(hospitalCode, clinicCode, isShowDefaultDetail, isShowFutureDetail, screenType, entries, errMsg);
	    		}
			} else if ((generalHandling.equals("N") && code.equals("E00010"))) {
				// With details present, the follow-up button depends on isShowFutureDetail;
				// without them, the generic dialog in the else branch is shown.
				if (errorInfoFirstMap.has("errSuppDetails")) {
					boolean showFollowup = false;
					if (isShowFutureDetail.equals("Y")){
						showFollowup = true;
					}
					
					// A messageKey names a stored message. If it resolves to non-empty text, that
					// text is shown; otherwise handling falls back to the same default or
					// existing-booking choice as E00016.
					if (errMsgKey != null && !errMsgKey.isEmpty()) {
						
						String errMsgFin = (String) PreferenceStore.getSetting(2, errMsgKey, 4, hostActivity).getValue();
						if (errMsgFin != null && !errMsgFin.isEmpty()) {
							showNotificationDialog(errMsgFin, entries, showFollowup );
							
						} else {
							//Have to handle the case of default booking
			    			if (isDefaulter.equals("Y")) {
			        			showDefaultApptDialog(defaultHospitalCode,defaultClinicCode, defaultDateTime,defaultDateTimeFormat,  "", defaultAppt, hospitalCode, clinicCode, entries, errMsg, isShowDefaultDetail, isShowFutureDetail, defaultApptSeq);
			        		} else {
			        			showFutureApptDialog(hospitalCode, clinicCode, entries, errMsg);
			        		}
						}
					} else {
						//Have to handle the case of default booking
		    			if (isDefaulter.equals("Y")) {
		        			showDefaultApptDialog(defaultHospitalCode,defaultClinicCode, defaultDateTime,defaultDateTimeFormat,  "", defaultAppt, hospitalCode, clinicCode, entries, errMsg, isShowDefaultDetail, isShowFutureDetail, defaultApptSeq);
		        		} else {
		        			showFutureApptDialog(hospitalCode, clinicCode, entries, errMsg);
		        		}
					}
					
				} else {
					// This branch takes the language from the UserPref setting rather than
					// LanguageSetting: "zh" gives the Chinese message, any other value the English
					// one.
					String curLang = (String) (PreferenceStore.getSetting(2, "UserPref", 2, hostActivity)).getValue();
					if (curLang.equals("zh")) {
						//Chinese
						errMsg = msgChi;

					} else if (curLang.equals("en")) {
						//English
						errMsg = msg;
					} else {
						errMsg = msg;
					}
					
			        if (screenType.equals("StaffClinic")) {
		        		Analytics.logEvent("A6001","00005", "msg = "+errMsg);		        			
					} else if (screenType.equals("StaffClinicDetail")) {
	        			Analytics.logEvent("A6002","00006", "msg = "+errMsg);
	        		}
					
					new AlertDialog.Builder(hostActivity)
					.setMessage(errMsg)
					.setPositiveButton((String) (PreferenceStore.getSetting(2, "ViewMyAppointments", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener(){
				        public void onClick(DialogInterface dialog, int whichButton){
				        	if (screenType.equals("StaffClinic")) {
			            		Analytics.logEvent("A6001","00007", "");
			            	} else if (screenType.equals("StaffClinicDetail")) {
			            		Analytics.logEvent("A6002","00008", "");
			            	}
				            // The same network and login checks as launchMshrView; no explicit
				            // dismiss is needed because an AlertDialog closes after a button
				            // click.
				            AppUtils au = sessionUtil;
			        	    if (au.isNetworkConnected()) { //Network Connection Established Between Mobile and Service
			        	        if (au.isLoggedIn(hostActivity)) {
	
			        	    	    new AppointmentListTask(hostActivity, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			        	    	} else {

			        	    		Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
			        	    		intent.putExtra("mSHRView", "mSHRView");
			
			        	    		hostActivity.startActivityForResult(intent, 200);
			        	    	}
			        	    } else {
			        	    	String failedMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, hostActivity).getValue();
			        	    	Location errorLocation = new Location("A3001", "00003", failedMessage, "00004", "ErrorCde=E90001;ErrorMsg="+failedMessage);
			
			            		new DialogHandler(hostActivity).showErrorDialog(errorLocation, "mSHRView");
			        	    }
			
				         }
				         
				    
				    }).setNegativeButton((String) (PreferenceStore.getSetting(2, "OK", 4, hostActivity)).getValue(), new DialogInterface.OnClickListener(){
				        public void onClick(DialogInterface dialog, int whichButton){
				        	if (screenType.equals("StaffClinic")) {
			            		Analytics.logEvent("A6001","00006", "");
			            	} else if (screenType.equals("StaffClinicDetail")) {
			            		Analytics.logEvent("A6002","00007", "");
			            	}
				            dialog.dismiss();			
				         }
				        
				    
				    }).show();
				}

											
			} else if ((generalHandling.equals("N") && code.equals("E00014"))) {
				
				// E00014 uses the same UserPref language rule and offers only OK, so the user has
				// no path onward from this dialog.
				String curLang = (String) (PreferenceStore.getSetting(2, "UserPref", 2, hostActivity)).getValue();
				if (curLang.equals("zh")) {
					//Chinese
					errMsg = msgChi;
					
				} else if (curLang.equals("en")) {
					//English
					errMsg = msg;
				} else {
					errMsg = msg;
				}

				if (screenType.equals("StaffClinic")) {
					Analytics.logEvent("A6001","00018", "msg = "+errMsg);		        			
				} else if (screenType.equals("StaffClinicDetail")){
					Analytics.logEvent("A6002","00019", "msg = "+errMsg);
				}
				
				new AlertDialog.Builder(hostActivity).setMessage(errMsg)
				.setPositiveButton((String) (PreferenceStore.getSetting(2, "OK", 4, getContext())).getValue(), new DialogInterface.OnClickListener(){

					    
				    public void onClick(DialogInterface dialog, int whichButton){
				        if (screenType.equals("StaffClinic")) {
				    		Analytics.logEvent("A6001","00019", "");
				    	} else if (screenType.equals("StaffClinicDetail")){
				    		Analytics.logEvent("A6001","00020", "");
				    	}
				         
				     }
				 
				})
				.show();
				
			} else {
				// Unrecognised codes, and any code without generalHandling "N", get the base
				// class's standard error handling.
				super.handleErrorInfo(result, errInfo);
			}	
		} catch (JSONException e) {
			AppUtils.logError(e.toString());
		} catch (WindowManager.BadTokenException e) {
			AppUtils.logError(e.toString());
		}
	}

	/**
	 * Copies the availability data from a successful reply into the fields, then opens
	 * StaffClinicBookingActivity with every value encrypted.
	 */
	@Override
	public void handleSuccessResult(JSONObject result, String action) {
		super.handleSuccessResult(result, action);
		
        try {
        	
        	if (result.has("noOfAvailableDate")) {
        		availableDateCount = result.getString("noOfAvailableDate");
        	}
        	
        	if (result.has("reservedDateTime")) {
        		reservedDateTime = result.getString("reservedDateTime");
        	}
        	
        	if (result.has("availableDateFormat")) {
        		availableDateFormat = result.getString("availableDateFormat");
        	}
        	
        	if (result.has("reservedDateTimeFormat")) {
        		reservedDateTimeFormat = result.getString("reservedDateTimeFormat");
        	}
        	
        	
        	if (result.has("reservedApptSeq")) {
        		reservedApptSeq = result.getString("reservedApptSeq");
        	}
        	
        	
        	
        	ArrayList<String> availableDateList = new ArrayList<String>();
	        // Dates stay as the reply's raw strings; availableDateFormat travels with them in the
	        // Intent.
	        if (result.has("availableDate")) {
	        	JSONArray availableDates= result.getJSONArray("availableDate");
            	//loop the entry
	        	for (int i=0;i<availableDates.length();i++) {             	        		

                    availableDateList.add(availableDates.getString(i));

	        	}
	        }

            Intent myIntent = new Intent(hostActivity, StaffClinicBookingActivity.class);
            
            // One CryptoHelper encrypts every extra. The two serialized values, the date list and
            // staffItem, go through encryptBytes, and all the others through encryptString.
            CryptoHelper ch = new CryptoHelper();
    		
    		// Order matters: name, location, opening hour and appointment phone keep these
    		// positions in the Encrypted_Staff_Item array.
    		String[] staffClinicList = {staffItem.getName(), staffItem.getLocation(),
    										staffItem.getOpeningHour(),
    										staffItem.getAppointmentTel()};
    		
    		myIntent.putExtra("Clinic_Short_Name", ch.encryptString(staffItem.getShortName()));
    		myIntent.putExtra("Encrypted_Staff_Item", new String[] { ch.encryptString(staffClinicList[0]), 
    				                                          ch.encryptString(staffClinicList[1]), 
    				                                          ch.encryptString(staffClinicList[2]), 
    				                                          ch.encryptString(staffClinicList[3])});
    		myIntent.putExtra("Entry",ch.encryptString(screenType));
    		
            myIntent.putExtra("noOfAvailableDate", ch.encryptString(availableDateCount));
            myIntent.putExtra("availableDateList", ch.encryptBytes( serialize(availableDateList)));            
            myIntent.putExtra("availableDateFormat", ch.encryptString(availableDateFormat));
            myIntent.putExtra("reservedDateTime", ch.encryptString(reservedDateTime));
            myIntent.putExtra("reservedDateTimeFormat", ch.encryptString(reservedDateTimeFormat));
            myIntent.putExtra("clinicCode", ch.encryptString(clinicCode));
            myIntent.putExtra("hospitalCode", ch.encryptString(hospitalCode));
            myIntent.putExtra("reservedApptSeq", ch.encryptString(reservedApptSeq));
            myIntent.putExtra("StaffClinicItem",  ch.encryptBytes( serialize( staffItem) ) );
            myIntent.putExtra("IsDependent", ch.encryptString(isForDependent));
            myIntent.putExtra("EncryptedDependentID", ch.encryptString(encryptedDependentId));
            myIntent.putExtra("DependentName", ch.encryptString(dependentName));
            
            // Only StaffClinicDetail starts the booking screen for a result, with request code
            // 202; other screen types start it without expecting one.
            if (screenType.equals("StaffClinicDetail")) {
            	this.hostActivity.startActivityForResult(myIntent, 202);        		
        	} else {
        		this.hostActivity.startActivity(myIntent);
        	}
    		
            
        } catch (JSONException e) {
        	AppUtils.logError(e.toString());
        	
        } catch (IOException e) {
			AppUtils.logError(e.toString());
		}
		
		
	}	


	/**
	 * Adds the invalid-session and no-service handlers to those the base class registers;
	 * onInvalidSession below is this class's response to the first.
	 */
	@Override
	protected void registerHandlers() {
		super.registerHandlers();
		super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
		super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
	}
	
	
	/**
	 * Runs on the background thread. params is not read; every request value comes from fields set
	 * in the constructor. For example, the retry from the default reminder sends amendment=N,
	 * isCheckDefaulter=N and the stored defaultApptSeq.
	 */
	protected JSONObject buildRequest(String... params) {
		List<BasicNameValuePair> requestParams = super.buildRequestParams(serviceName,bookingAction,getContext());
		//Add the Appointment to Book
		requestParams.add(new BasicNameValuePair("hospitalCode", hospitalCode));
		requestParams.add(new BasicNameValuePair("clinicCode", clinicCode));
		// amendment is always sent as N from this task.
		String amendmentFlag = "N";
		requestParams.add(new BasicNameValuePair("amendment", amendmentFlag));
		requestParams.add(new BasicNameValuePair("isForDependent", isForDependent));
		requestParams.add(new BasicNameValuePair("encryptedDependentID", encryptedDependentId));
		
		if ( isCheckDefaulter ){
			requestParams.add(new BasicNameValuePair("isCheckDefaulter", "Y"));
		} else {
			requestParams.add(new BasicNameValuePair("isCheckDefaulter", "N"));
		}
		
		requestParams.add(new BasicNameValuePair("defaultApptSeq", defaultApptSeq));
		
		
		WebServiceClient client = new WebServiceClient(getContext());
		client.storeValue(null,getContext());
		return client.request(WebServiceClient.ServiceCall.GENERICCALL,requestParams);
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		// The cast works because this task is executed with a String array; a different array type
		// would throw ClassCastException.
		return buildRequest((String[])params);
	}

	/**
	 * onPostExecute runs on the UI thread, which the dialogs and Intents started from handleResult
	 * need.
	 */
	@Override
	protected void onPostExecute(Object result) {
		handleResult((JSONObject) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The progress dialog has to exist before the background call because handleResult
		// dismisses it unconditionally.
		showProgressDialog();
	}
	
	/**
	 * Marks the user as logged out in preferences (LoginState false, lastAccess cleared) and
	 * reopens SecondPwdActivity for result with request code 200, carrying the encrypted clinic,
	 * hospital, default appointment and clinic details.
	 */
	@Override
	public void onInvalidSession(){
		super.onInvalidSession();
		Intent pwdIntent = new Intent(hostActivity, SecondPwdActivity.class);
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.FALSE), 2, hostActivity.getBaseContext());
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, hostActivity.getBaseContext());
		
		CryptoHelper ch = new CryptoHelper();
		
		// These codes come from staffItem, not from the clinicCode and hospitalCode fields used in
		// the request.
		pwdIntent.putExtra("Clinic_Code", ch.encryptString(staffItem.getClinicCode()));
		pwdIntent.putExtra("Hospital_Code", ch.encryptString(staffItem.getHospitalCode()));
		pwdIntent.putExtra("defaultApptSeq",  ch.encryptString(defaultApptSeq));
		
		String[] staffClinicList = {staffItem.getName(), staffItem.getLocation(), 
				                                staffItem.getOpeningHour(),
				                                staffItem.getAppointmentTel()
				                                };
		pwdIntent.putExtra("Clinic_Short_Name", ch.encryptString(staffItem.getShortName()));
		pwdIntent.putExtra("Encrypted_Staff_Item", new String[] { ch.encryptString(staffClinicList[0]), 
                								          ch.encryptString(staffClinicList[1]), 
                 				                          ch.encryptString(staffClinicList[2]),			
                 				                          ch.encryptString(staffClinicList[3])});
		
		// If serialization fails, the password screen still opens, only without StaffClinicItem.
		try {
			pwdIntent.putExtra("StaffClinicItem", 			                     
                    ch.encryptBytes( serialize( staffItem) ));
		} catch (IOException e) {
			AppUtils.logError(e.toString());
		}
			                    

		// Every screen type gets the StaffClinic extra; StaffClinicDetail also adds its own extra.
		if (screenType.equals("StaffClinic")) {
			
			pwdIntent.putExtra("StaffClinic", "StaffClinic");
		} else if (screenType.equals("StaffClinicDetail")) {
			pwdIntent.putExtra("StaffClinic", "StaffClinic");
			pwdIntent.putExtra("StaffClinicDetail", "StaffClinicDetail");
		}  else {
			pwdIntent.putExtra("StaffClinic", "StaffClinic");
		}
		
	    hostActivity.startActivityForResult(pwdIntent, 200);
	    
	    
	}
	

}
