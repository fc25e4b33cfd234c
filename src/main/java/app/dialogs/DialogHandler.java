/*
 * Builds and shows alert dialogs for one owning Activity and logs analytics events when each
 * dialog is shown and when it is dismissed. The constructor stores the Activity, its MyApplication
 * and the UsePin setting, and every dialog builder reuses them. In the error flows, a button on
 * the error alert opens an activation or countdown dialog after ActivationManager marks activation
 * as blocked and extends it. Result dialogs send the user to CorpPwdActivity or to an external
 * viewer, and the fatal message returns to MSHRViewActivity. The show methods and setCallback
 * write to shared fields, so setCallback must run before submitOptOut if the opt-out task is to
 * receive a callback.
 */
package app.dialogs;

import app.activation.ActivationManager;
import analytics.Analytics;
import app.analytics.model.Location;
import app.callback.ActivityCallback;
import app.config.PreferenceStore;
import app.config.StringPassthrough;
import app.core.AdCacheCleaner;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialog.AlertInfo;
import app.model.AppointmentDetail;
import app.model.Booking;
import app.task.LogoutTask;
import app.task.SecondPwdTask;
import app.webservice.ApiClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import hk.org.ha.mshr.CorpPwdActivity;
import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.OptOutActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.Setting.SettingsActivity;
import hk.org.ha.mshr.activation.ActivationActivity;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DialogHandler {
	/**
	 * Used for builders, resources and launches; methods that take their own activity parameter
	 * still read settings and build ActivationManager through this one.
	 */
	Activity activity;
	MyApplication app;
	/**
	 * Read once in the constructor and handed to SecondPwdTask by submitOptOut, so later changes
	 * to the setting are not seen by this instance.
	 */
	Boolean usePin;
	private final String errorTitleKey = "ErrorMessage";
	/**
	 * Holds the OK label most recently chosen by an error method: the stored "OK" setting, or the
	 * ok_button_label resource when that setting is empty.
	 */
	String buttonLabel;
	/**
	 * Written by showResultDialog; the negative button there reads negativeLabel, which equals
	 * noActionButtonText at that moment.
	 */
	String positiveLabel;
	String negativeLabel;
	/**
	 * Replaced by a new ApiClient on each click of the message dialog's button.
	 */
	ApiClient activationHelper;
	/**
	 * Stays null until setCallback runs, and is passed unchanged to the opt-out task.
	 */
	private ActivityCallback callback;

	/**
	 * Get the current time in milliseconds
	 * @param activity : calling Activity
	 */
	private static long getCurrentTime(Activity activity) {
		// Returns the current epoch milliseconds; wrapping the calendar time in a Timestamp and
		// reading getTime() back gives the same value.
		Calendar cal = new GregorianCalendar();
		Timestamp curTS = new Timestamp(cal.getTimeInMillis());
		MyApplication appctx = (MyApplication) activity.getApplication();
		return curTS.getTime();
	}

	/**
	 * Get the expiry time of the countdown, starting from the given time
	 * @param activity : calling Activity
	 * @param currentTime : start time in milliseconds
	 */
	private static long getExpiryTime(Activity activity, long currentTime) {
		//timeout in sec * 1000 for timeout in milliseconds
		long plusMillis = activity.getResources().getInteger(R.integer.auth_PinRetry_timeout) * 1000L;
		Calendar cal = new GregorianCalendar();
		MyApplication appctx = (MyApplication) activity.getApplication();
		// Example: a resource value of 30 seconds gives plusMillis 30000, so a start time of 1000
		// ms expires at 31000 ms; the 1000L literal keeps the multiplication in long arithmetic.
		long expireTime = currentTime + plusMillis;
		cal.setTime(new Timestamp(expireTime));
		return expireTime;
	}

	/**
	 * Method to show Mobile Activation dialog.
	 * @param activity : Activation Activity
	 */
	private void showActivationDialog(ActivationActivity activity) {
		getExpiryTime(activity, getCurrentTime(activity));
		MyApplication botapp = (MyApplication) activity.getApplication();

		// ActivationManager is built on the handler's owning Activity rather than the parameter,
		// and activation is marked blocked and extended before the dialog appears.
		ActivationManager actManager = new ActivationManager(this.activity);
		actManager.setBlocked(true);
		actManager.extendActivation();
		// The ActivationActivity builds the dialog itself and is handed the shown dialog back
		// through setActivationDialog, so it holds the reference.
		Dialog ActDialog = activity.createActivationDialog();
		ActDialog.show();
		activity.setActivationDialog(ActDialog);
	}

	/**
	 * Method to show Count Down Dialog
	 * @param activity : calling Activity
	 */
	private void showPinDialog(Activity activity) {

		Dialog CountDowndialog;

		getExpiryTime(activity, getCurrentTime(activity));

		MyApplication appctx = (MyApplication) activity.getApplication();

		ActivationManager actManager = new ActivationManager(this.activity);
		actManager.setBlocked(true);
		actManager.extendActivation();

		// The MSHRViewActivity registered on the application both builds and stores the countdown
		// dialog; the passed activity is only given to it as an argument.
		CountDowndialog = appctx.getMshrViewActivity().createCountdownDialog(activity);
		CountDowndialog.toString();
		CountDowndialog.show();
		appctx.getMshrViewActivity().setCountdownDialog(CountDowndialog);
	}

	/**
	 * Constructor of DialogHandler class
	 * @param owner - the Activity where the dialog is displayed
	 */
	public DialogHandler (Activity owner)
	{
		activity = owner;
		// The cast requires the owner's Application to be MyApplication, otherwise construction
		// throws ClassCastException; the UsePin setting value is cast to Boolean.
		app = (MyApplication) owner.getApplication();

		//get user profile from config_store
		usePin = (Boolean) PreferenceStore.getSetting (4, "UsePin", 2, owner).getValue();
	}

	/**
	 * Log the message notification triggered to  the  specified location
	 * @param location the location where the message should go trough
	 */
	private void logMessage (Location location){
		// Logs the location's step and open code, with its log data prefixed by "Msg=".
		Analytics.logEvent (String.valueOf(location.getStep ()), String.valueOf(location.getOpenCode ()), "Msg=" + location.getLogData ());
	}

	/**
	 * Log the error message notification triggered to  the specified location
	 * @param location the location where the message should go trough
	 */
	private void logFormatMessage (Location location){
		// Same event shape as logMessage, but the log data carries the "LogFormat=" prefix.
		Analytics.logEvent (String.valueOf(location.getStep ()), String.valueOf(location.getOpenCode ()) , "LogFormat=" + location.getLogData ());
	}

	/**
	 * Log the error message triggered from webService
	 * @param alertInfo
	 */
	private void logError (AlertInfo alertInfo){
		// Only the error code is sent; the English and Chinese texts are not logged.
		Analytics.logEvent (alertInfo.getErrorCode(), "", "");
	}

	//Dialog methods
	//add appointment success
	public void showAddSuccess(final AppointmentDetail appointment, Boolean isDuplicated, long addReturnID)
	{
		new LanguageSetting(activity).getLanguage();
		// scenario is the alert text, and it is also copied into the analytics message below even
		// when the no-alert branch shows different text.
		String scenario = (String)PreferenceStore.getSetting (2, "Alert_AddSuccess", 4, activity).getValue();
		Booking firstBooking = appointment.getFirstBooking();
		Booking secondBooking = appointment.getSecondBooking();
		Dialog dialog;
		String alertAddSuccessWithoutAlert;

		//if alert is set
		if (firstBooking.getCount() > 0 || secondBooking.getCount() > 0){
			// Taken when either booking has a positive count. Example: counts 0 and 2 show the
			// scenario text, while counts 0 and 0 fall to the else branch.
			dialog = (new AlertDialog.Builder(activity))
					.setMessage(scenario)
					.setPositiveButton((String)PreferenceStore.getSetting (2, "OK", 4, activity).getValue(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									// A non-empty dependent ID selects the first event code
									// and an empty one the second. The same rule is used at 200
									// and 211.
									if (appointment.getAppointment().getEncryptedDependentId().length () > 0){
										Analytics.logEvent ("A5005", "00008", "");
									}else{
										Analytics.logEvent ("A5002", "00008", "");
									}
									dialog.dismiss();

								}
							}).show();
			dialog.setCanceledOnTouchOutside(false);
			// Set to empty so that the analytics message in this branch carries only the scenario
			// text.
			alertAddSuccessWithoutAlert = "";
		}else{
			//if no alert is set
			alertAddSuccessWithoutAlert = (String)PreferenceStore.getSetting (2, "Alert_AddSuccessWithoutAlert", 4, activity).getValue();
			// In this branch the analytics message joins scenario and this text with a space.
			dialog = (new AlertDialog.Builder(activity))
					.setMessage(alertAddSuccessWithoutAlert)
					.setPositiveButton((String)PreferenceStore.getSetting (2, "OK", 4, activity).getValue(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									if (appointment.getAppointment().getEncryptedDependentId().length () > 0){
										Analytics.logEvent ("A5005", "00008", "");
									}else{
										Analytics.logEvent ("A5002", "00008", "");
									}
									dialog.dismiss();

								}
							}).show();
		}

		// Logged as soon as the dialog is shown, before any click; the click later logs the same
		// event code with a different second code.
		if (appointment.getAppointment().getEncryptedDependentId().length () > 0){
			Analytics.logEvent("A5005", "00007", "EventID="+addReturnID+"; AlertMessage="+scenario+" "+alertAddSuccessWithoutAlert);
		}else{
			Analytics.logEvent("A5002", "00007", "EventID="+addReturnID+"; AlertMessage="+scenario+" "+alertAddSuccessWithoutAlert);
		}
		// For the no-alert branch this is the only call that stops an outside touch from
		// dismissing the dialog.
		dialog.setCanceledOnTouchOutside(false);

	}

	public void showErrorThenActivate(AlertInfo alertInfo, final ActivationActivity activity)
	{
		//show general error first
		logError (alertInfo);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle (activity.getString (R.string.alert_message));

		  // The language comes from the handler's own activity; any value other than "en" selects
		  // the Chinese message.
		  if (new LanguageSetting(this.activity).getLanguage().equals("en")){
				builder.setMessage(alertInfo.getEnglishMessage());
			}else{
				builder.setMessage(alertInfo.getChineseMessage());
			}

		 // An empty stored "OK" label falls back to the ok_button_label resource; when the setting
		 // is non-empty it is read a second time to fill the label.
		 if (((String)PreferenceStore.getSetting (2, "OK", 4, this.activity).getValue()).isEmpty())
		{
			buttonLabel = this.activity.getString (R.string.ok_button_label);
		}
		else
		{
			buttonLabel = (String)PreferenceStore.getSetting (2, "OK", 4, this.activity).getValue();
		}

	 		// The only button is the negative one. A back press cancels the dialog without running
	 		// this listener, so the activation dialog opens only through this button.
	 		builder.setNegativeButton (buttonLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

						//show activation Dialog
						showActivationDialog(activity);
				}
	 		});

			Dialog dialog = builder.create();
			dialog.show();
			// Applied after show(); touching outside no longer dismisses the dialog, but the back
			// key still can.
			dialog.setCanceledOnTouchOutside(false);
	}


	/**
	 * Method to show Alert dialog and then the count down dialog
	 * @param alertInfo : Error alert message
	 * @param activity : calling Activity
	 */
	public void showErrorThenPrompt(AlertInfo alertInfo, Activity activity)
	{
		//show general error first
		logError (alertInfo);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle (activity.getString (R.string.alert_message));

		  if (new LanguageSetting(this.activity).getLanguage().equals("en")){
				builder.setMessage(alertInfo.getEnglishMessage());
			}else{
				builder.setMessage(alertInfo.getChineseMessage());
			}

		 if (((String)PreferenceStore.getSetting (2, "OK", 4, this.activity).getValue()).isEmpty())
		{
			buttonLabel = this.activity.getString (R.string.ok_button_label);
		}
		else
		{
			buttonLabel = (String)PreferenceStore.getSetting (2, "OK", 4, this.activity).getValue();
		}

			// A final copy lets the listener pass the caller's activity, not this.activity, to
			// showPinDialog.
			final Activity locContext = activity;

	 		builder.setNegativeButton (buttonLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					//show countdown dialog
					showPinDialog(locContext);
				}
	 		});

			Dialog dialog = builder.create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
	}

	public void showConfirmDialog(final Location location, final String title, final String content, String negButton, String posButton, final SettingsActivity context)
	{
		// Built on the handler's activity; the SettingsActivity argument is used only by the
		// logout task.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle (title);
		builder.setMessage (content);

		// The negative button closes the dialog and logs the location's open code, with nothing
		// else.
		builder.setNegativeButton (negButton, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
				dialog.dismiss();
				Analytics.logEvent(location.getStep(), location.getOpenCode(),"");
				}
		});


		// The positive button logs the close code and starts LogoutTask on the thread pool,
		// passing the settings activity as both constructor arguments.
		builder.setPositiveButton (posButton, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{
					Analytics.logEvent(location.getStep(), location.getCloseCode(), "");

					LogoutTask logoutTask = new LogoutTask(context,context);
					logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { });
				}
		});
		Dialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}

		//show fatal message
	public void showFatalMessage(String str)
	{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle (activity.getString (R.string.alert_message));

				// Logged when the dialog is built, before the user has seen it.
				Analytics.logEvent( "A4011", "00006" , "Msg=" + str);

				builder.setMessage (str);

				// The stored "OK" value is used as is here, with no fallback to a resource label.
				builder.setNegativeButton ((String)PreferenceStore.getSetting (2, "OK", 4, activity).getValue(),  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Analytics.logEvent( "A4011", "00007" , "");

							// The ad cache is cleared before the return to MSHRViewActivity.
							AdCacheCleaner adcache = new AdCacheCleaner(activity);
							adcache.clearAdCache();

						//go to mshrview page
						Intent mainIntent=new Intent(activity, MSHRViewActivity.class);
						// A new MSHRViewActivity is started first; after that the current activity
						// and the preference, settings and view activities registered on the
						// application are finished.
						activity.startActivity(mainIntent);
						activity.finish();
						//All activity finish.
						app.getPreferenceActivity().finish();
						app.getSettingsActivity().finish();
						app.getMshrViewActivity().finish();
						dialog.dismiss();
						}
					});

				Dialog dialog = builder.create();
				dialog.show();
				dialog.setCanceledOnTouchOutside(false);
			}



	/**
	 * @param location
	 * @param from :calling activity
	 * @param errorTitle
	 * @param okButtonText
	 * @param noAction
	 * @param noActionButtonText
	 * @param InputParmsDesc
	 * @param isOpenByWebView
	 * @param noActionIcon
	 * @param UrlName
	 * @param noActionContent
	 */
	public void showResultDialog(final Location location, final String from, String errorTitle, String okButtonText, final String noAction, String noActionButtonText, final String InputParmsDesc, final Boolean isOpenByWebView, final String noActionIcon, final String UrlName, final String noActionContent){

		// Only the exact origin "GenericCall" uses the "Msg=" log prefix, and any other origin
		// uses "LogFormat="; a null from throws NullPointerException.
		if (from.equals("GenericCall")){
			logMessage (location);
		}else{
			logFormatMessage (location);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialogStyle);
		builder.setTitle (activity.getString (R.string.alert_message));

		new LanguageSetting(activity).getLanguage();
		String message = "";

		// The message is the location text plus a newline, followed by the extra text when one
		// exists. Example: "Failed" with extra "Retry later" gives "Failed\nRetry later", and a
		// null extra leaves "Failed\n".
		message = location.getMessage() + "\n";

		//set Content(message)
		if (location.getExtra() != null){
			message = message.concat (location.getExtra());
		}else{
			message.concat ("");
		}

		builder.setMessage (message);
		positiveLabel = okButtonText;
		negativeLabel = noActionButtonText;


			builder.setPositiveButton (okButtonText, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{

						if (!from.equals("GenericCall"))
							Analytics.logEvent(String.valueOf(location.getStep ()) , String.valueOf(location.getCloseCode()), "");
						else
							Analytics.logEvent(String.valueOf(location.getStep ()) , String.valueOf(location.getCloseCode()), "");

						// Opens CorpPwdActivity in a new task with fromActivity set to
						// GenericCall; the three strings pass through StringPassthrough and go
						// under the keys noAction, noActionContent and InputParms.
						Intent corpPwdIntent = new Intent();
						new StringPassthrough();


						//Add activity goes CorpPwdActivity
						corpPwdIntent.setClass(activity, CorpPwdActivity.class);
						corpPwdIntent.putExtra("fromActivity", "GenericCall");
						corpPwdIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

							String noAction_s = StringPassthrough.passthrough(noAction);
							String noActionContent_s = StringPassthrough.passthrough(noActionContent);
							String InputParmsDesc_s = StringPassthrough.passthrough(InputParmsDesc);
							corpPwdIntent.putExtra("noAction", noAction_s);
							corpPwdIntent.putExtra("noActionContent", noActionContent_s);
							corpPwdIntent.putExtra("InputParms", InputParmsDesc_s);

						activity.startActivityForResult(corpPwdIntent, 200);
						dialog.cancel();
						// The dialog is cancelled and the current activity finished after the
						// launch call.
						activity.finish();
					}
			});
			builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{

						if (!from.equals("GenericCall"))
							Analytics.logEvent(String.valueOf(location.getStep ()), "00005", "");
						else
							Analytics.logEvent(String.valueOf(location.getStep ()), "00005", "");

						//open the content in the OS browser
						Uri noActionContentUri = Uri.parse(noActionContent);
						// noActionContent is parsed as a URI for ACTION_VIEW, and CLEAR_TASK
						// together with NEW_TASK clears any task that already exists for the
						// target.
						Intent mIntent = new Intent(Intent.ACTION_VIEW, noActionContentUri);
					    mIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					    // Launches only when at least one installed activity can handle the
					    // intent; otherwise a fixed English error goes through showErrorDialog
					    // with the GenericCall origin, and the current activity stays open.
					    if(activity.getPackageManager().queryIntentActivities(mIntent, 0).size() > 0) {
					    	activity.startActivity(mIntent);
					    	activity.finish();
					    }else{
					    	Location tmpLocation = new Location ("A0001", "00100", "The application you attempted to access is not available." , "00101", "ErrorCde="+"E90001"+";ErrorMsg="+"The application you attempted to access is not available.");
					    	showErrorDialog(tmpLocation, "GenericCall");
					    }

					}
			});

			final Dialog dialog = builder.create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
	}


            /**
             * Show error dialog with the default title
             * @param location :Error Location object
             * @param from :calling activity
             */
		public void showErrorDialog(final Location location, final String from) {
			// Delegates with the alert_message resource as the title.
			showErrorDialogWithTitle(location, from, activity.getString (R.string.alert_message));
		}

            /**
             * Show error dialog by calling write log, gen message and popup dialog
             * @param location :Error Location object
             * @param from :calling activity
             * @param title :dialog title
             */
		public void showErrorDialogWithTitle(final Location location, final String from, String title) {

			// The origins "Activation" and "GenericCall" log with the "Msg=" prefix, and every
			// other origin logs with "LogFormat=".
			if (!from.equals("Activation") && !from.equals("GenericCall")){
				logFormatMessage (location);
			}else{
				logMessage (location);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	builder.setTitle (title);

			new LanguageSetting(activity).getLanguage();
			String message = "";

			message = location.getMessage() + "\n";

			if (location.getExtra() != null){
				message = message.concat (location.getExtra());
			}else{
				message.concat ("");
			}

			  builder.setMessage (message);


			   // Same label rule as the other error methods: an empty stored "OK" falls back to
			   // the resource label.
			   if (((String)PreferenceStore.getSetting (2, "OK", 4, activity).getValue()).isEmpty())
			{
				buttonLabel = activity.getString (R.string.ok_button_label);
			}
			else
			{
				buttonLabel = (String)PreferenceStore.getSetting (2, "OK", 4, activity).getValue();
			}

			  		// The button logs the location's close code, then cancels the dialog.
			  		builder.setPositiveButton (buttonLabel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

											if (from.equals("Activation") || from.equals("GenericCall")){
												Analytics.logEvent(String.valueOf(location.getStep ()), String.valueOf(location.getCloseCode ()), "");
											}else{
												Analytics.logEvent(String.valueOf(location.getStep ()), String.valueOf(location.getCloseCode ()), "");
											}

											dialog.cancel();
										}
									});

		   Dialog alert = builder.create();

			// If show() throws a BadTokenException because the owning window can no longer host
			// dialogs, the exception is logged and swallowed so the caller continues.
			try
		    {
			  alert.show();
		    }

		    catch (WindowManager.BadTokenException e) {
		    	AppUtils.logError(e.toString());
		    }

			// Runs even when show() failed, acting on the dialog that was never shown.
			alert.setCanceledOnTouchOutside(false);
		}

		/**
		 * Call Opt Out Task
		 * @param activity : OptOutActivity
		 */
		public void submitOptOut(OptOutActivity activity, String serviceName)
		{
				// With no connection, no task starts; the stored InternetConnectionFailedMessage
				// is shown instead, with the activity's simple class name as origin, so it logs
				// with the "LogFormat=" prefix.
				boolean networkStatus = new AppUtils(activity).isNetworkConnected();

				if(networkStatus == true)
				{

						//Secondary password validation task
						SecondPwdTask pwdValidationTask = new SecondPwdTask(this.activity, serviceName, "OptOutActivity", usePin);

							//this is to register callback interface
							pwdValidationTask.setOptOutCallback(callback);
							// The task receives the handler's activity, the service name, a fixed
							// "OptOutActivity" origin and the cached usePin, and the callback
							// field is set on it before it runs.
							pwdValidationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});

				}
				else
				{
						String errorMessage = (String) PreferenceStore.getSetting (2, "InternetConnectionFailedMessage" ,4, activity.getBaseContext ()).getValue();
						Location tmpLocation=new Location("A4011","00100",errorMessage,"00101","ErrorCde=E90001;ErrorMsg=" + errorMessage);
						showErrorDialog(tmpLocation, activity.getClass().getSimpleName());
				}

		}

		public void setCallback(ActivityCallback callback)
		{
			this.callback = callback;
		}

		//Focus on api rule response
		public Dialog createMessageDialog(String rtnMessage, int rtnCat){

			//Init
			LayoutInflater inflater = activity.getLayoutInflater();
			// Inflated with no parent, because the view becomes the dialog's whole content below.
			final View messageDlgView = inflater.inflate(R.layout.message_dialog, null);

			TextView txt_msgDialog = messageDlgView.findViewById(R.id.txt_msgDialog);
			Button btn_msgDialog = messageDlgView.findViewById(R.id.btn_msgDialog);

			//Check dialog category
			//80~89: no button
			if(rtnCat >=80 && rtnCat <=89){
				// Categories 80 to 89 inclusive hide the button; for example 85 hides it and 90
				// shows it. Because the dialog is not cancelable, a dialog with a hidden button
				// can only be closed from code.
				btn_msgDialog.setVisibility(View.GONE);
			}else{
				btn_msgDialog.setVisibility(View.VISIBLE);
			}

			// rtnMessage is parsed as HTML, so markup in it is rendered rather than shown as text.
			txt_msgDialog.setText(Html.fromHtml(rtnMessage));

			//Set OK btn label
			new LanguageSetting(activity).getLanguage();
			// No fallback applies here: an empty "OK" setting leaves the button text empty.
			String defaultLabel = (String) PreferenceStore.getSetting(2, "OK", 4, activity).getValue();
			btn_msgDialog.setText(defaultLabel);

			Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);

			Window window = dialog.getWindow();
			WindowManager.LayoutParams windowParams = window.getAttributes();
			// Anchored to the bottom of the screen, and FLAG_SECURE is passed to
			// MyApplication.setLayoutFlags on these params before they are applied to the window.
			windowParams.gravity = Gravity.BOTTOM;
			windowParams.verticalWeight = 1;
			MyApplication.setLayoutFlags(windowParams, WindowManager.LayoutParams.FLAG_SECURE);
			window.setAttributes (windowParams);

			dialog.setContentView(messageDlgView);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogNoAnimation;

			// Each click builds a new ApiClient and passes it the category and the dialog, leaving
			// any closing or follow-up action to handleMessageDialog.
			btn_msgDialog.setOnClickListener (new View.OnClickListener() {@Override public void onClick(View v) {
				activationHelper = new ApiClient(activity);
				activationHelper.handleMessageDialog(rtnCat,  dialog);
			}
			});

			// Returned without being shown; the caller must call show().
			return dialog;
		}


}
