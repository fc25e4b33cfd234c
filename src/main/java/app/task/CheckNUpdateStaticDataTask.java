/*
 * Asks the service for static data and, when the reply's needUpdate flag is "Y", rebuilds the
 * local preference stores around the new data. doInBackground sends a CheckNUpdateStaticData
 * request, and onPostExecute hands the reply to handleResult and then to dispatchResult.
 * handleSuccessResult records the unread-notification flag, calls storeStaticData when an update
 * is needed and stamps LastAccessServerTime. storeStaticData saves the listed keys from five
 * preference stores, clears those stores and writes the saved keys back. It then stores the raw
 * reply, reloads localizations and records dataVersion and AppVersion. onInvalidSession opens
 * SecondPwdActivity through the shared intent field.
 */
package app.task;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppDataStore;
import app.core.AppUtils;
import app.core.LocalizationCache;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.ApiClient;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.SecondPwdActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckNUpdateStaticDataTask extends BaseServiceTask {

	protected final String serviceName = "mSHRService";
	protected final String methodName = "CheckNUpdateStaticData";
	protected final String resultKey = "Result";
	protected Activity activity;
	AppUtils helper;
	Intent intent;
	ApiClient connector;
	/**
	 * Read only in handleSuccessResult, where the value "mSHRView" adds an extra timestamp write
	 * when data is refreshed.
	 */
	String callerName;
	AppDataStore staticDataStore;
	

	public CheckNUpdateStaticDataTask(Activity act, String callerName) {
		super(act);
		this.activity = act;
		this.callerName = callerName;
		staticDataStore = new AppDataStore(act);	
		intent = new Intent();
		connector = new ApiClient(act);
		helper = AppUtils.getInstance(act);
	}

	@Override
	protected void handleResult(JSONObject json) {
		super.handleResult(json);
		dispatchResult(json, activity,
				getContext().getClass().getSimpleName());
	}
	
	/**
	 * A reply without needUpdate changes nothing. With it, LastAccessServerTime is written at the
	 * end whether or not data was refreshed. The refresh runs only on an exact, case-sensitive
	 * "Y". Example: needUpdate "N" with hasUnreadNoti "1" stores the flag, refreshes the toolbar
	 * arrow if a view activity is registered and stamps the time, without touching the stores.
	 */
	@Override
	public void handleSuccessResult(JSONObject result, String resultCode){
		super.handleSuccessResult(result, resultCode);

		try{
			if(!result.has("needUpdate"))
				return;

			// getMshrViewActivity may return null, and in that case the toolbar refresh is skipped
			// while the flag is still saved.
			if(result.has("hasUnreadNoti")){
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, "hasUnreadNoti", result.getString("hasUnreadNoti")), 2, activity);
				MyApplication myApp = (MyApplication) activity.getApplication();
				if (myApp.getMshrViewActivity() != null)
				{
					myApp.getMshrViewActivity().updateToolbarArrow();
				}
			}

			if(result.getString("needUpdate").equals("Y")){
				this.storeStaticData(result);

				if (callerName.equals("mSHRView")){
					long ts = Calendar.getInstance().getTimeInMillis();
					PreferenceStore.writeSetting(1,new PreferenceEntry(false, "LastAccessServerTime", ts),2, activity);
				}
			}
			long ts = Calendar.getInstance().getTimeInMillis();
			PreferenceStore.writeSetting(1,new PreferenceEntry(false, "LastAccessServerTime", ts),2, activity);
		} catch(JSONException e){
			AppUtils.logError(e.toString());
		}
	}

	@Override
	protected void registerHandlers() {
		super.registerHandlers();
	}

	/**
	 * Returns true once every step has run. It returns false if a JSONException is thrown, for
	 * example when the reply has no dataVersion. By then the stores have already been cleared,
	 * restored and given the new JsonArray, but dataVersion and AppVersion are left unwritten.
	 */
	protected boolean storeStaticData(JSONObject result) {
		try{
			boolean retVal = true;

			// Each list names the keys to carry across the wipe below; any key in the cleared
			// stores that is not listed is lost.
			List<String> settingKeys = PreferenceStore.getSettingKeys();
			List<String> devicePreferenceKeys = PreferenceStore.getDeviceKeys();
			List<String> timeKeys = PreferenceStore.getTimeKeys();
			List<String> processingKeysAlt = PreferenceStore.getProcessingKeysAlt();
			List<String> processingKeys = PreferenceStore.getProcessingKeys();

			// use hashMap to store the data in local variable for later put it back to preference
			Map<String, String> imPNsettingHashMap = new HashMap<String, String>();
			Map<String, String> imPNDeivcePreferenceHashMap = new HashMap<String, String>();
			Map<String, String> imPNTimeHashMap = new HashMap<String, String>();
			Map<String, String> imPNprocessingAlternativeHashMap = new HashMap<String, String>();
			Map<String, String> imPNprocessingHashMap = new HashMap<String, String>();


			// Saves only keys that are currently present. Each saved value must be a String,
			// because a failed cast throws ClassCastException, and the JSONException catch does
			// not handle that.
			for (int x = 0; x < settingKeys.size(); x++) {
				if (PreferenceStore.hasKey(settingKeys.get(x), 2, activity)) {
					imPNsettingHashMap.put(settingKeys.get(x), (String)PreferenceStore.getSetting(2, settingKeys.get(x), 2, activity).getValue());
				}
			}

			for (int x = 0; x < devicePreferenceKeys.size(); x++) {
				if (PreferenceStore.hasKey(devicePreferenceKeys.get(x), 1, activity)) {
					imPNDeivcePreferenceHashMap.put(devicePreferenceKeys.get(x), (String)PreferenceStore.getSetting(2, devicePreferenceKeys.get(x), 1, activity).getValue());
				}
			}

			for (int x = 0; x < timeKeys.size(); x++) {
				if (PreferenceStore.hasKey(timeKeys.get(x), 4, activity)) {
					imPNTimeHashMap.put(timeKeys.get(x), (String)PreferenceStore.getSetting(2, timeKeys.get(x), 4, activity).getValue());
				}
			}

			for (int x = 0; x < processingKeysAlt.size(); x++) {
				if (PreferenceStore.hasKey(processingKeysAlt.get(x), 6, activity)) {
					imPNprocessingAlternativeHashMap.put(processingKeysAlt.get(x), (String)PreferenceStore.getSetting(2, processingKeysAlt.get(x), 6, activity).getValue());
				}
			}

			for (int x = 0; x < processingKeys.size(); x++) {
				if (PreferenceStore.hasKey(processingKeys.get(x), 5, activity)) {
					imPNprocessingHashMap.put(processingKeys.get(x), (String)PreferenceStore.getSetting(2, processingKeys.get(x), 5, activity).getValue());
				}
			}

			// The five stores are cleared only after all five snapshots are taken; moving this
			// above the loops would lose the values meant to be kept.
			PreferenceStore.clearPreferences(2, activity);
			PreferenceStore.clearPreferences(1, activity);
			PreferenceStore.clearPreferences(4, activity);
			PreferenceStore.clearPreferences(6, activity);
			PreferenceStore.clearPreferences(5, activity);

			// Each snapshot is written back to the same store it was read from; HashMap iteration
			// order is unspecified, so writes within a store follow no fixed order.
			Iterator iterateSetting = imPNsettingHashMap.entrySet().iterator();
			while (iterateSetting.hasNext()) {
				Map.Entry pairs = (Map.Entry)iterateSetting.next();
				String key = (String) pairs.getKey();
				String value = (String) pairs.getValue();
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 2, activity);
			}

			Iterator iterateDevicePreference = imPNDeivcePreferenceHashMap.entrySet().iterator();
			while (iterateDevicePreference.hasNext()){
				Map.Entry pairs = (Map.Entry)iterateDevicePreference.next();
				String key = (String) pairs.getKey();
				String value = (String) pairs.getValue();
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 1, activity);
			}

			Iterator iterateTime = imPNTimeHashMap.entrySet().iterator();
			while (iterateTime.hasNext()){
				Map.Entry pairs = (Map.Entry)iterateTime.next();
				String key = (String) pairs.getKey();
				String value = (String) pairs.getValue();
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 4, activity);
			}

			Iterator iterateProcessingAlternative = imPNprocessingAlternativeHashMap.entrySet().iterator();
			while (iterateProcessingAlternative.hasNext()){
				Map.Entry pairs = (Map.Entry)iterateProcessingAlternative.next();
				String key = (String) pairs.getKey();
				String value = (String) pairs.getValue();
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 6, activity);
			}

			Iterator iterateProcessingHash = imPNprocessingHashMap.entrySet().iterator();
			while (iterateProcessingHash.hasNext()){
				Map.Entry pairs = (Map.Entry)iterateProcessingHash.next();
				String key = (String) pairs.getKey();
				String value = (String) pairs.getValue();
				PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 5, activity);
			}	
			
			// localization
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "JsonArray", result.toString()), 2, activity);
			
			// Runs after the restore and the JsonArray write, so whatever loadJsonObject reads
			// from preferences already reflects this refresh.
			JSONObject jsonDataLink = PreferenceStore.loadJsonObject(activity);
			LocalizationCache.getInstance().loadLocalizations(jsonDataLink);

			// UserPref is read after the wipe, so it is present only if it was among the restored
			// setting keys.
			LocalizationCache.setLanguage(((String)PreferenceStore.getSetting(2, "UserPref", 2, activity).getValue()));

			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CompatibleActionLink_FLAG", "false"), 2, activity);

			String dataVersion = result.getString("dataVersion");
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "dataVersion", dataVersion), 2, activity);
			// If the package lookup fails, AppVersion is stored as an empty string and the refresh
			// still completes.
			String currentAppVersion = "";
			try{
				currentAppVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0 ).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "AppVersion", currentAppVersion), 2, activity);

			return retVal;
		} catch (JSONException e) {
			AppUtils.logError(e.toString());
		}
		
		return false;
	}

	/**
	 * Sends only the base parameter list over the CHECKSTATICDATA call and returns the reply
	 * unchanged.
	 */
	protected JSONObject buildRequest(String... params) {
		List<BasicNameValuePair> nvp = buildRequestParams(serviceName, methodName, this.activity);

		WebServiceClient client = new WebServiceClient(activity);
		client.storeValue(null, activity);

		JSONObject results = client.request(WebServiceClient.ServiceCall.CHECKSTATICDATA, nvp);
		return results;
	}
	
	
	@Override
	protected Object doInBackground(Object... params) {
		// Callers run it as execute(""), which passes an Object[]; buildRequest reads no params.
		return buildRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((JSONObject)result);
	}
	
	/**
	 * Reuses the intent built in the constructor, so extras put on it stay on it across calls;
	 * request code 200 returns the re-login result to the activity's onActivityResult.
	 */
	@Override
	public void onInvalidSession(){
		super.onInvalidSession();
		intent.setClass(this.activity, SecondPwdActivity.class);
		intent.putExtra("CheckNUpdateStaticDataAsyncTask", "CheckNUpdateStaticDataAsyncTask");

		activity.startActivityForResult(intent, 200);
	}

}
