/*
 * Fetches the appointment list on a background thread and turns each entry into two models. An
 * analytics Appointment goes into MyApplication.resultList, and an app.model.Appointment goes into
 * an array sent by intent to MyApptFragActivity. One constructor serves the MyAppointment screen
 * and supplies a loading bar, recycler view, adapter and listener. The others serve any other
 * activity, take a mode string instead and show a progress dialog. Exactly one of
 * appointmentScreen and hostActivity is set, and most methods use whichever is non-null. The mode
 * decides whether the appointment screen opens on success and which second-password flow runs on
 * an invalid session.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AppointmentListAdapter;
import app.analytics.model.Appointment;
import app.analytics.model.ClinicInfo;
import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import listener.AppointmentListener;
import app.model.ParcelHelper;
import app.webservice.ApiClient;
import app.webservice.ErrorMessages;
import app.webservice.WebServiceClient;

import data.HospitalDataStore;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.MyAppointment.MyAppointment;
import hk.org.ha.mshr.MyAppointment.MyAppointmentDetail2;
import hk.org.ha.mshr.MyAppointment.MyApptFragActivity;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicBookingConfirmActivity;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentListTask extends BaseServiceTask {

	private final String serviceKey = "mSHRService";

	private final String getListMethod = "GetAppointmentsList";
	private final String idForAppKey = "IDForApp";
	private final String deviceIdKey = "DeviceID";

	private final String hospitalCdKey = "hospitalCd";

	private final String caseNoKey = "caseNo";

	private final String applicationCdKey = "applicationCd";

	private final String recordKeyKey = "recordKey";

	private final String clinicCodeKey = "clinicCode";

	private final String serviceLocationDescKey = "serviceLocationDesc";

	private final String detailKey = "detail";

	private final String apptStatusKey = "apptStatus";

	private final String apptDtmKey = "apptDtm";
	private final String apptDtmFormatKey = "apptDtmFormat";
	private final String apptSeqKey = "apptSeq";

	private final String eisServiceTypeKey = "eisServiceType";
	private final String serviceTypeDescKey = "serviceTypeDesc";
	private final String specCdKey = "specCd";
	private final String subSpecCdKey = "subSpecCd";
	private final String localSpecCdKey = "localSpecCd";
	private final String localSubSpecCdKey = "localSubSpecCd";
	private final String appointmentListKey = "appointmentList";
	private final String hasDependentAppointmentKey = "hasDependentAppointment";
	private final String failCountKey = "failCount";

	/**
	 * The MyAppointment constructor keeps this default. It matches neither "mSHRView" nor
	 * "next2NdPwdPOS", so that caller never launches MyApptFragActivity or takes the mSHRView
	 * branch of onInvalidSession.
	 */
	String mode = "HAHA";

	/**
	 * sourceScreen is the caller's MySource for the MyAppointment constructor and "tag" for the
	 * others, so only the first constructor can reach the MyAppointment branch of
	 * onInvalidSession.
	 */
	String sourceScreen, blank = "";
	Activity hostActivity;
	AppUtils hospitalInfo;
	LanguageSetting languageHelper;

	private int acceptAttemptCount;
	/**
	 * Set only by the first constructor, while hostActivity is set only by the others.
	 */
	MyAppointment appointmentScreen;
	List clinicList;

	List requestParams;
	List appointments;
	AppointmentListAdapter adapter;
	RecyclerView recyclerView;
	ProgressBar loadingBar;
	ProgressDialog progressDialog;
	AppointmentListener listener;

 
 /**
  * loadingBar must be non-null because showProgress uses it unchecked, and recyclerView must be
  * non-null whenever adapter is. hostActivity stays null for this caller.
  */
 public AppointmentListTask(MyAppointment context, List appointments, AppointmentListAdapter adapter, ProgressBar loadingBar,RecyclerView recyclerView,
						   String MySource, AppointmentListener listener) {
	 
	 super(context);
	 this.sourceScreen = MySource;
	 appointmentScreen = context;
	 this.appointments = appointments;
	 this.adapter = adapter;
	 this.loadingBar = loadingBar;
	 this.recyclerView = recyclerView;
	 this.listener = listener;
	 loadingHelper = new ApiClient(context);
	 languageHelper = new LanguageSetting(context);
	 acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, context).getValue());
	}

	/**
	 * Chooses the indicator by caller: the inline loading bar for the MyAppointment screen,
	 * otherwise a blocking indeterminate dialog showing the localized processing message.
	 */
	private void showProgress() {

	 if (appointmentScreen != null) {
		loadingBar.setVisibility(View.VISIBLE);
		loadingBar.setIndeterminate(true);
	 } else if (hostActivity != null) {
		progressDialog = new ProgressDialog(hostActivity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		String processingMsg = StringResources.getString("processing_msg", hostActivity);
		progressDialog.setMessage(processingMsg);
		progressDialog.show();
	 }
	}

	@Override
	protected void handleResult(JSONObject result) {

		super.handleResult(result);
		Activity callerScreen = appointmentScreen != null ? appointmentScreen : hostActivity;
		// loadingBar is non-null only for the MyAppointment constructor, so the other callers
		// reach the dialog branch.
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
			loadingBar.setIndeterminate(false);
		} else if (progressDialog != null) {
			progressDialog.setIndeterminate(false);
			progressDialog.dismiss();
		}
		// dispatchResult receives callerScreen, as hostActivity is null for the MyAppointment
		// constructor.
		super.dispatchResult(result, callerScreen, callerScreen.getClass().getName());
	}

	@Override
	public void handleSuccessResult(JSONObject result, String serviceName) {
 	 // Cleared first so that index i in the loop below refers to the entry added in the same
 	 // iteration.
 	 MyApplication.resultList.clear();

	 // Loaded once per reply and used only to fill in missing clinic codes.
	 clinicList = HospitalDataStore.loadClinicList((appointmentScreen != null ? appointmentScreen : hostActivity).getApplicationContext());

	 List apptBasicList = new ArrayList();

	 app.model.Appointment[] AppointmentBasicArr;

	 String hasDependentAppt = "";

	 try {
		// Both keys are read from the top level of the reply. An absent key leaves an empty array
		// or an empty hasDependentAppt instead of throwing.
		JSONArray appointmentList = new JSONArray();
		if (result.has(hasDependentAppointmentKey)) {
		 hasDependentAppt = result.getString(hasDependentAppointmentKey);
		}
		if(result.has(appointmentListKey)){
		 appointmentList = result.getJSONArray(appointmentListKey);
		}

		if (appointmentList.length() > 0) {

		 for (int i = 0; i < appointmentList.length(); i++) {

			JSONObject apptBasic = appointmentList.getJSONObject(i);

			// Most fields use getString, which throws JSONException when a key is missing. That
			// ends the loop, keeps the entries added so far, and processing continues after the
			// catch with the partial list.
			String hospitalCd = appointmentList.getJSONObject(i).getString(hospitalCdKey);
			String caseNo = appointmentList.getJSONObject(i).getString(caseNoKey);
			String applicationCd = appointmentList.getJSONObject(i).getString(applicationCdKey);
			String recordKey = appointmentList.getJSONObject(i).getString(recordKeyKey);
			String clinicCode = appointmentList.getJSONObject(i).getString(clinicCodeKey);
			// Fall back to the clinic code stored for the appointment's hospital
			if (clinicCode.equals("") || clinicCode.equals(null)) {

			 // The scan does not stop at the first hit, so the last matching clinic wins. With
			 // entries for hospital H giving codes A and then B, clinicCode becomes B; if nothing
			 // matches, it stays empty.
			 for (int j = 0; j < clinicList.size(); j++) {
				if(((ClinicInfo) this.clinicList.get(j)).getHospitalCode().equals(hospitalCd)){
				 clinicCode = ((ClinicInfo) clinicList.get(j)).getClinicCode();
				}
			 }

			}
			String serviceLocationDesc = appointmentList.getJSONObject(i).getString(serviceLocationDescKey);
			String detail = appointmentList.getJSONObject(i).getString(detailKey);
			String apptStatus = appointmentList.getJSONObject(i).getString(apptStatusKey);
			String apptDtm = appointmentList.getJSONObject(i).getString(apptDtmKey);
			String apptDtmFormat = appointmentList.getJSONObject(i).getString(apptDtmFormatKey);
			// apptSeq and eisServiceType are optional and default to empty strings.
			String apptSeq = appointmentList.getJSONObject(i).has(apptSeqKey) == true ? appointmentList.getJSONObject(i).getString(apptSeqKey) : "";

			String eisType = appointmentList.getJSONObject(i).has(eisServiceTypeKey) == true ? appointmentList.getJSONObject(i).getString(eisServiceTypeKey)
				: "";

			String eisServiceType = eisType;
			String serviceTypeDesc = appointmentList.getJSONObject(i).getString(serviceTypeDescKey);
			String specCd = appointmentList.getJSONObject(i).getString(specCdKey);
			String subSpecCd = appointmentList.getJSONObject(i).getString(subSpecCdKey);
			String localSpecCd = appointmentList.getJSONObject(i).getString(localSpecCdKey);
			String localSubSpecCd = appointmentList.getJSONObject(i).getString(localSubSpecCdKey);

			Appointment test = new Appointment(hospitalCd, caseNo, applicationCd, recordKey, clinicCode, serviceLocationDesc, detail, apptStatus, apptDtm, apptDtmFormat,
				apptSeq, eisServiceType, serviceTypeDesc, specCd, subSpecCd, localSpecCd, localSubSpecCd);

			SimpleDateFormat appointmentDateFormat;
			// The pattern comes from the ApptDtm_DateTime_Format setting. The language is
			// NFKC-normalized before the comparison, and only "en" gets the English locale; every
			// other value gets Traditional Chinese.
			String language = Normalizer.normalize(new LanguageSetting(appointmentScreen != null ? appointmentScreen : hostActivity).getLanguage(), Normalizer.Form.NFKC);
			if (language.equals("en")) {
			 appointmentDateFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, appointmentScreen != null ? appointmentScreen : hostActivity).getValue(),
				Locale.ENGLISH);
			} else {
			 appointmentDateFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, appointmentScreen != null ? appointmentScreen : hostActivity).getValue(),
				Locale.TRADITIONAL_CHINESE);
			}
			// Built from the raw JSON. Its clinic code, sequence and service type are then
			// overwritten with the values resolved above, including the clinic-code fallback.
			app.model.Appointment appointmentObject = new app.model.Appointment(apptBasic, appointmentDateFormat);
			appointmentObject.setClinicCode(clinicCode);
			appointmentObject.setApptSeq(apptSeq);
			appointmentObject.setEisServiceType(eisServiceType);
			apptBasicList.add(appointmentObject);

			test.setDateFormat(appointmentDateFormat);
			// get(i) on the next line returns this entry because the list was cleared at the start
			// and gains one item per iteration.
			MyApplication.resultList.add(test);
			((Appointment) MyApplication.resultList.get(i)).setAlertEnabled(false);

		 }
		} else {

			// An empty list reports message 1002 through the listener, or opens MyAppointment when
			// there is no listener. Execution still continues after the try block.
			Activity callerScreen = appointmentScreen != null ? appointmentScreen : hostActivity;
			String errorMessage = ErrorMessages.getMessage(1002, callerScreen);
			if (listener != null) {
			 listener.showMessage(errorMessage);
			} else {
			 Intent myAppointment = new Intent(callerScreen, MyAppointment.class);
			 callerScreen.startActivity(myAppointment);
			}


		}
	 } catch (JSONException e) {

		AppUtils.logError(e.toString());
	 }

	 // Passing a presized array to toArray gives a typed array, which is empty when no entries
	 // were parsed.
	 AppointmentBasicArr = (app.model.Appointment[]) apptBasicList.toArray(new app.model.Appointment[apptBasicList.size()]);

	 // The base success handling runs only after parsing, by which point resultList is already
	 // filled.
	 super.handleSuccessResult(result, serviceName);

	 Activity callerScreen = appointmentScreen != null ? appointmentScreen : hostActivity;
	 Intent apptPage = new Intent(callerScreen, MyApptFragActivity.class);
	 CryptoHelper crypto = new CryptoHelper();
	 apptPage.putExtra("AppointmentBasic", ParcelHelper.identityArray(AppointmentBasicArr));

	 // The dependent-appointment flag is sent encrypted; when the reply lacked the key, an empty
	 // string is encrypted.
	 apptPage.putExtra("HasDependentAppt", crypto.encryptString(hasDependentAppt));
	 // Only these two modes launch the appointment screen, and they do so even when the list was
	 // empty.
	 if (mode.equals("mSHRView") || mode.equals("next2NdPwdPOS")) {
		callerScreen.startActivity(apptPage);
	 }
	 // adapter is non-null only through the MyAppointment constructor. A new adapter over
	 // resultList replaces it and is attached to the recycler view.
	 if (adapter != null) {
		adapter = new AppointmentListAdapter(appointmentScreen, MyApplication.resultList);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	 }
	}

	@Override
	protected void registerHandlers() {

		super.registerHandlers();
		// Both the invalid-session and the no-service handlers are enabled on top of the base set.
		super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
		super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
	}

	protected JSONObject requestAppointments(String... args) {

		Activity callerScreen = appointmentScreen != null ? appointmentScreen : hostActivity;
		requestParams = buildRequestParams(serviceKey, getListMethod, callerScreen);
		
		// onInvalidSession resets this stored last-access setting to an empty string before
		// sending the user to re-authenticate.
		String LastAccess = getLastAccess(callerScreen.getBaseContext());
		requestParams.add(new BasicNameValuePair("lastAccess",LastAccess));

		WebServiceClient client = new WebServiceClient(callerScreen);
		client.storeValue(null, callerScreen);
		JSONObject response = client.request(WebServiceClient.ServiceCall.APPOINTMENTLIST, requestParams);
		return response;
	}

	@Override
	protected Object doInBackground(Object[] params) {

		// Arrays.copyOf throws ArrayStoreException if any argument is not a String;
		// requestAppointments ignores the copied arguments.
		return requestAppointments(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		this.handleResult((JSONObject) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgress();
	}

	@Override
	public void onInvalidSession() {

		super.onInvalidSession();
		// sourceScreen must be non-null or equals throws. Callers of the mode-taking constructors
		// have "tag" here, so for them only the mode check below can match.
		if (sourceScreen.equals("MyAppointment")) {
			Intent intent = new Intent(appointmentScreen, SecondPwdActivity.class);
			intent.putExtra("MyAppointment", "MyAppointment");
			((MyApplication) appointmentScreen.getApplication()).setAppointmentScreen(appointmentScreen);
			// hostActivity is always null in this branch, so both settings are written through
			// appointmentScreen's base context: LoginState becomes FALSE and lastAccess is
			// cleared.
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.FALSE), 2,
				hostActivity == null ? appointmentScreen.getBaseContext() : hostActivity.getBaseContext());
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess",""), 1,
				hostActivity == null ? appointmentScreen.getBaseContext() : hostActivity.getBaseContext());
			// Request code 100 separates this flow from the mSHRView one, which uses 200.
			appointmentScreen.startActivityForResult(intent, 100);
		} else if (mode.equals("mSHRView")) {
			// Reached only from the mode-taking constructors with mode "mSHRView". Any other mode
			// gets nothing beyond the base handling.
			Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.FALSE), 2,
				hostActivity == null ? appointmentScreen.getBaseContext() : hostActivity.getBaseContext());
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess",""), 1,
				hostActivity == null ? appointmentScreen.getBaseContext() : hostActivity.getBaseContext());
			intent.putExtra("mSHRView", "mSHRView");
			hostActivity.startActivityForResult(intent, 200);
		}
	}

	/**
	 * The four mode-taking constructors set identical state, and Java picks the most specific
	 * overload for the caller's type. Each leaves appointmentScreen, loadingBar, adapter and
	 * listener null.
	 */
	public AppointmentListTask(MSHRViewActivity context, String mode) {

		super(context);
		sourceScreen = "tag";
		hostActivity = context;
		hospitalInfo = AppUtils.getInstance(context);
		this.mode = mode;
		loadingHelper = new ApiClient(hostActivity);
		languageHelper = new LanguageSetting(hostActivity);
		// parseInt throws NumberFormatException if the stored attempt-count setting is not a
		// decimal integer.
		acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, hostActivity).getValue());

	}
	public AppointmentListTask(StaffClinicBookingConfirmActivity context, String mode) {

		super(context);
		sourceScreen = "tag";
		hostActivity = context;
		hospitalInfo = AppUtils.getInstance(context);
		this.mode = mode;
		loadingHelper = new ApiClient(hostActivity);
		languageHelper = new LanguageSetting(hostActivity);
		acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, hostActivity).getValue());

	}
	/**
	 * Serves any other activity type, with the same initialization as the neighboring overloads.
	 */
	public AppointmentListTask(Activity context, String mode) {

		super(context);
		sourceScreen = "tag";
		hostActivity = context;
		hospitalInfo = AppUtils.getInstance(context);
		this.mode = mode;
		loadingHelper = new ApiClient(hostActivity);
		languageHelper = new LanguageSetting(hostActivity);
		acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, hostActivity).getValue());

	}
	public AppointmentListTask(MyAppointmentDetail2 context, String mode) {

		super(context);

		sourceScreen = "tag";
		hostActivity = context;
		hospitalInfo = AppUtils.getInstance(context);
		this.mode = mode;
		loadingHelper = new ApiClient(hostActivity);
		languageHelper = new LanguageSetting(hostActivity);

		acceptAttemptCount = Integer.parseInt((String) PreferenceStore.getSetting(2, "ACCEPT_ATTEPT_COUNT_REAL", 3, hostActivity).getValue());

	}
}
