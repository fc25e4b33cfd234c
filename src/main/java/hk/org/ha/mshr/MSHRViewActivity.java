/*
 * Serves as the app's home screen. On creation it refreshes stored configuration when the
 * installed version changes, and reads its launch extras. Those extras are either a plain input
 * parameter or an encrypted notification, which is decrypted and routed to a feature. If the
 * device is not activated it hands off to activation; otherwise it logs the install source and may
 * offer biometric setup. An advertisement WebView reads a downloaded JSON file, filters entries by
 * date into banner and list arrays, and passes them to a bundled page. It also animates the panel
 * height, sharing panelState, tapClosed and the two heights with the JavaScript bridge. Each
 * resume rebuilds the six-item menu, whose taps check the network and login state before starting
 * a loader task or a second-password screen. Results from that screen come back through
 * onActivityResult, and a Timer-driven countdown dialog covers the screen while the app is
 * blocked.
 */
package hk.org.ha.mshr;

import app.adapters.MshrListAdapter;

import app.analytics.model.FeatureFlags;
import app.analytics.model.IconItem;
import app.analytics.model.Location;
import app.analytics.model.SessionState;

import app.drarevel.BaseActivity;

import app.task.AdvertisementDetailTask;
import app.task.AppointmentListTask;
import app.task.ClinicalAlertLoader;
import app.task.DecryptedDataLoader;
import app.task.DeviceTokenTask;
import app.task.GenericCallTask;
import app.task.GetPrescriptionTask;
import app.task.LabReportSummaryTask;
import app.task.RadiologicalReportsTask;
import app.task.StaffServiceListTask;
import app.task.UploadLogTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.ActivationLoader;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.core.ResponseKey;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.config.StringPassthrough;

import app.dialogs.DialogHandler;
import app.dialogs.StringResources;

import app.activation.ActivationManager;

import app.labreport.LabReportState;

import app.reminder.SharedValueHolder;

import ui.biometric.BiometricFlags;

import appointment.AppointmentManager;

import analytics.Analytics;
import analytics.AnalyticsTracker;

import listener.AppointmentListener;

import app.callback.ResultCallback;

import app.callback.JsonCallback;

import animation.AdvAnimationUtil;
import animation.ArrowAnimation;

import com.google.android.gms.common.GooglePlayServicesUtil;

import hk.org.ha.mshr.Advertisement.AdvertisementPdfActivity;
import hk.org.ha.mshr.MyAppointment.MyApptFragActivity;
import hk.org.ha.mshr.Setting.SettingsActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicMasterActivity;
import hk.org.ha.mshr.activation.ActivationActivity;
import hk.org.ha.service.UpdateStaticDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AppointmentListener so that showMessage can refresh the toolbar marker when an
 * appointment event arrives.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class MSHRViewActivity extends BaseActivity implements AppointmentListener {

	/**
	 * Created in createCountdownDialog on the calling thread. It hands only messages whose what
	 * equals mCounter to updateCountdown, so countdown UI updates run on that thread rather than
	 * the timer thread.
	 */
	Handler cHandler;
	/**
	 * Runs the current CountdownTask. It is cancelled before a new countdown starts, when the
	 * countdown reaches zero, and in onDestroy.
	 */
	Timer cTimer;
	GridView gridview;
	/**
	 * Holds IconItem entries rebuilt on every resume by buildMenuItems. Their order is the
	 * position that the grid click switch in setupMenuGrid relies on.
	 */
	List listItem;
	/**
	 * Set asynchronously by the Firebase token callbacks. onResume can only send it at once if an
	 * earlier callback has already filled it.
	 */
	String fcmToken;
	/**
	 * Built in initApp and started in onResume whenever the network is connected.
	 */
	Intent updateServiceIntent;
	TextView cTextView;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	/**
	 * serverTimeoutDialog warns that the last server contact is too old; cDialog is the countdown
	 * dialog shown while the app is blocked.
	 */
	Dialog serverTimeoutDialog, cDialog;
	private WebView webView;
	private RelativeLayout advContainer;
	private int defaultCounter = 0;
	/**
	 * Pixel heights of the collapsed and the expanded advertisement panel. They stay 0 until the
	 * page reports its button height through the bridge and computeWebSizes runs.
	 */
	private int minWebHeight, maxWebHeight;
	/**
	 * Delay in milliseconds before the panel's first sizing and between auto toggles;
	 * scheduleArrowToggle recomputes it on each round.
	 */
	private int arrowClickDelay = 1000;
	/**
	 * Set by the bridge's tapClose to stop the auto-toggle loop for good; onResume clears it
	 * again.
	 */
	private boolean tapClosed = false;
	CountdownTask cTask;
	/**
	 * Message code the countdown handler accepts. It equals CountdownTask.messageWhat, which is
	 * also 100.
	 */
	private int mCounter = 100;
	/**
	 * Assigned in onCreate before any loader is built, because callbacks and
	 * handleEncryptedNotification read it.
	 */
	private Context context;
	/**
	 * Y position of the last ACTION_DOWN in the WebView, reused to pin later touch events to the
	 * same height.
	 */
	private float lastTouchY;

	/**
	 * Copied from the "InputParm" extra. When non-empty it triggers runActivationCheck, and
	 * goToActivation forwards it to initView.
	 */
	String inputParm = null;
	Boolean withSecondPwd = false;
	MshrListAdapter adapter;
	MyApplication myApp;
	private boolean isLoaded = false;

	/**
	 * Filled by setupAdvWebView from the advertisement file. The indexes sent back by the page's
	 * click callbacks point into these arrays, so their order must match what was passed to
	 * getDataFromNative.
	 */
	private JSONArray bannerList, advList;

	/**
	 * Request code for the second-password screens. onActivityResult dispatches on the result code
	 * that comes back with it.
	 */
	static final int SECOND_PASSWORD_LOGIN_CODE = 200;

	/**
	 * Static, so it outlives this activity instance; when true, onResume skips the Play services
	 * check and the token upload tied to it.
	 */
	private static boolean skipPlayServicesCheck = false;

	// webview panel state: up-0, down-1, full-2
	private int panelState = 0;
	private Toolbar myToolbar;
	private TextView remarkText;
	/**
	 * Last argument passed to the page's getDataFromNative; it is reread from settings at each
	 * page load so a language change is picked up.
	 */
	private String usefulInfo = "";
	/**
	 * After handleIntentExtras it holds the decrypted "encryptedData" extra, which
	 * handleEncryptedNotification sends on to DecryptedDataLoader.
	 */
	private String encryptedData = "";
	private String lastAlertText = "";
	private String lastNotiText = "";
	private String lastTypeText = "";
	private String lastStatusText = "";

	//------------------------------------------------------------
	private void handleIntentExtras() {
		// An "InputParm" extra takes priority: when present, any notification payload in the same
		// bundle is ignored.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("InputParm") != null) {
				inputParm = bundle.getString("InputParm");
				// Launches through an input parameter always start without the second-password
				// flag.
				withSecondPwd = false;
				Analytics.logEvent("A0001", "00001", "");
			} else {
				if (bundle.getString("encryptedData") != null) {
					CryptoHelper cryptoHelper = new CryptoHelper();
					String alertString = bundle.getString("alertString");
					// NFKC normalization turns compatibility characters into their canonical forms
					// before the string is decrypted.
					alertString = Normalizer.normalize(alertString, Form.NFKC);

					String decryptedString = cryptoHelper.decryptString(alertString);

					String msgTag = "msg = ";

					// Logs the decrypted alert text under step A0002 with a "msg = " prefix.
					Analytics.logEvent("A0002", "00001", msgTag + decryptedString);

					encryptedData = bundle.getString("encryptedData");
					// The payload gets the same normalization as the alert before decryption.
					encryptedData = Normalizer.normalize(encryptedData, Form.NFKC);
					encryptedData = cryptoHelper.decryptString(encryptedData);

					// Routing to the feature happens later, in the loader callback, not within
					// this call.
					handleEncryptedNotification();
				}
			}
		}
	}
	private void runActivationCheck(String alertString, Boolean With2ndPwd) {
		// GenericCallTask receives the normalized parameter and the second-password flag and runs
		// on the shared thread pool, so this method returns at once.
		GenericCallTask getConfigTask = new GenericCallTask(this, alertString, With2ndPwd);
		getConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
				, new String[] {});
	}
	private void buildMenuItems() {
		// Six entries with ids 0 to 5, each with an icon and a label read from settings. Position
		// 0 is appointments and 5 is lab reports, matching the switch in setupMenuGrid.
		listItem = new ArrayList<IconItem>();

		listItem.add(new IconItem(0,
				R.drawable.myappointmentsinfo, (String) PreferenceStore.getSetting(2, "MyAppointmentsInfo", 4, this).getValue()));
		listItem.add(new IconItem(1,
				R.drawable.servicebookingmedium, (String) PreferenceStore.getSetting(2, "ServiceBooking", 4, this).getValue()));
		listItem.add(new IconItem(2,
				R.drawable.viewpatientjrnl, (String) PreferenceStore.getSetting(2, "MyClinicalAlerts", 4, this).getValue()));
		listItem.add(new IconItem(3,
				R.drawable.icon_rds_medium, (String) PreferenceStore.getSetting(2, "MyRadiologyReports", 4, this).getValue()));
		listItem.add(new IconItem(4,
				R.drawable.viewestoredrx_medium, (String) PreferenceStore.getSetting(2, "MyMedications", 4, this).getValue()));
		listItem.add(new IconItem(5,
				R.drawable.viewtelelabmed, (String) PreferenceStore.getSetting(2, "MyLaboratoryReports", 4, this).getValue()));
	}

	private void scheduleArrowToggle(final WebView webView) {
		// Each round posts one toggle and then calls itself again, so the loop continues until
		// tapClosed is set.
		if(!tapClosed) {
			// The expanded delay grows with the banner count, for example 3 banners give 3 * 5000
			// + 1500 = 16500 ms. A collapsed panel (state 0) always waits 5000 ms.
			arrowClickDelay = bannerList.length() * 5000 + 1500;
			if(panelState == 0) {
				arrowClickDelay = 5000;
			}
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked again because the user may have tapped close while the delay was
					// pending.
					if (!tapClosed) {
						int distance = webView.getLayoutParams().height;
						int expectedHeight;
						// Collapsed (0) expands to maxWebHeight, and any other state, including
						// full (2), collapses to minWebHeight. The page's arrow is flipped to
						// match.
						if (panelState == 0) {
							expectedHeight = maxWebHeight;
							panelState = 1; // down
							webView.loadUrl("javascript:changeArrow('down')");
						} else {
							expectedHeight = minWebHeight;
							panelState = 0;
							webView.loadUrl("javascript:changeArrow('up')");
						}
						// The animation runs from the view's current measured height to the chosen
						// height over 2000 ms.
						Animation animation = new ArrowAnimation(webView, expectedHeight, webView.getMeasuredHeight());
						animation.setDuration(2000);
						Animation hideAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.menu_refresh);
						hideAnimation.setDuration(2000);
						webView.startAnimation(animation);
						// Reschedules with the delay recomputed from the new panelState.
						scheduleArrowToggle(webView);
					}
				}
			}, arrowClickDelay);
		}
	}

	private boolean isCompatibleActionLink() {
		PreferenceEntry entry = (PreferenceEntry) PreferenceStore.getSetting(2, "CompatibleActionLink_FLAG", 2, MSHRViewActivity.this);
		// Boolean.parseBoolean yields true only for the text "true" in any letter case; anything
		// else, including null, gives false.
		Boolean fStatus = Boolean.parseBoolean((String) entry.getValue());

		if (fStatus) {
			return true;
		} else {
			return false;
		}
	}

	//Show fingerprint enable dialog
	@SuppressLint("NewApi")
	private void promptFingerprintSetup() {
		// Check for fingerprint enabled device
		if (Build.VERSION.SDK_INT >= 23) {
			// The prompt needs all of the following: API 23 or later, the alert not turned off, no
			// "remind later" recorded in the session value, and biometrics not already enabled.
			if ((Boolean) PreferenceStore.getSetting(4, "DisableFingerPrintalert", 2, MSHRViewActivity.this).getValue() == false) {
				if (MyApplication.getSessionValue().isEmpty()
						&& !(Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, MSHRViewActivity.this).getValue()) {
					try {
						android.hardware.fingerprint.FingerprintManager fingerprintManager = null;

						// Above API 27 the androidx BiometricManager must report weak biometric
						// support. Older devices must have fingerprint hardware and at least one
						// enrolled fingerprint. If either check fails, the method returns without
						// any dialog.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
							BiometricManager biometricManager = BiometricManager.from(this);
							if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS)
								return;
						} else {
							fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
							if (!fingerprintManager.isHardwareDetected()) {
								return;
							} else if (!fingerprintManager.hasEnrolledFingerprints()) {
								return;
							}
						}


						AlertDialog.Builder mDialog;
						mDialog = new AlertDialog.Builder(MSHRViewActivity.this);
						final View mView = getLayoutInflater().inflate(R.layout.enablefingerprint, null);
						mDialog.setView(mView);
						TextView mPopupMessage = (TextView) mView.findViewById(R.id.PopupMessageBody);
						TextView mPopupMessage1 = (TextView) mView.findViewById(R.id.PopupMessageBody1);
						mPopupMessage.setText((String) PreferenceStore.getSetting(2, "EnableBiometric", 4, MSHRViewActivity.this).getValue());
						mPopupMessage1.setText((String) PreferenceStore.getSetting(2, "QuestionEnableBiometric", 4, MSHRViewActivity.this).getValue());
						// Logs that the prompt was shown; the three buttons log codes 00008 to
						// 00010.
						submitRequest("A3001", "00007", "");
						final AlertDialog dialog = mDialog.create();
						dialog.show();
						dialog.setCanceledOnTouchOutside(false);
						final Button yes = (Button) mView.findViewById(R.id.btnyes);
						final Button no = (Button) mView.findViewById(R.id.btnno);
						final Button later = (Button) mView.findViewById(R.id.btnlater);
						yes.setText((String) PreferenceStore.getSetting(2, "Yes", 4, MSHRViewActivity.this).getValue());
						no.setText((String) PreferenceStore.getSetting(2, "No", 4, MSHRViewActivity.this).getValue());
						later.setText((String) PreferenceStore.getSetting(2, "RemindMeLater", 4, MSHRViewActivity.this).getValue());

						//Register TouchID
						yes.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								submitRequest("A3001", "00008", "");
								dialog.dismiss();
								Intent intent = new Intent(getApplicationContext(), SecondPwdRegisterActivity.class);
								intent.putExtra("RegisterFingerprintCaller", "Activation");
								// The registration result returns with request code 200, so
								// onActivityResult handles it like the other second-password
								// flows.
								startActivityForResult(intent, SECOND_PASSWORD_LOGIN_CODE);
							}
						});

						// disable the fingerprint alert
						no.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								submitRequest("A3001", "00009", "");
								// Persists the opt-out, so the check at the top of this method
								// fails on every later launch.
								PreferenceStore.writeSetting(1, new PreferenceEntry(false, "DisableFingerPrintalert", Boolean.TRUE), 2, getApplicationContext());
								dialog.dismiss();
							}
						});
						//Remind Later
						later.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								submitRequest("A3001", "00010", "");
								dialog.dismiss();
								// A non-empty session value makes the earlier isEmpty check fail,
								// so the prompt is skipped while that value stays set.
								MyApplication.setSessionValue("Y");
							}
						});
					} catch (Exception ignore) {
						//ignore
					}
				}
			}
		}
	}


	// Check if there is any unread notification. Return true if there is unread notification; otherwise return false.
	private boolean hasUnreadNotifications(){
		PreferenceEntry unreadNoti = (PreferenceEntry) PreferenceStore.getSetting(2, "hasUnreadNoti", 2, MSHRViewActivity.this);
		// Only the exact value "Y" counts as unread.
		return ((String) unreadNoti.getValue()).equals("Y") ? true : false;
	}

	private boolean checkPlayServices() { // This will check that Google Play Service is
		// available on the user's device.
		GoogleApiAvailability checker = GoogleApiAvailability.getInstance();

		// When the result is not SUCCESS, a fixable error shows Google's repair dialog with
		// request code 9000, and any other error finishes this activity. Both cases return false.
		int resultCode = checker.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (checker.isUserResolvableError(resultCode)) {
				int ACTIVATION_REQUEST = 9000;
				checker.getErrorDialog(this, resultCode, ACTIVATION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	// Check if version is changed.
	private boolean isVersionChanged() {
		// Compares the stored AppVersion with the installed versionName. If the package lookup
		// fails, cVersion stays "", so any non-empty stored version counts as changed.
		String oVersion = (String) PreferenceStore.getSetting(2, "AppVersion", 2, MSHRViewActivity.this).getValue();
		String cVersion = "";
		try {
			cVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return (oVersion.equals(cVersion)) ? false : true;
	}

	private boolean isActivatedAndLaunched() {
		// A missing key counts as not activated; otherwise the stored Boolean is returned.
		if(PreferenceStore.hasKey("IsActiviatedAndlaunched", 2, this)){
			return (Boolean) PreferenceStore.getSetting(4, "IsActiviatedAndlaunched", 2, this).getValue();
		}
		else{
			return false;
		}
	}

	private boolean hasDeviceId() {
		String oDeviceId = (String) PreferenceStore.getSetting(2, "deviceID", 1, MSHRViewActivity.this).getValue();
		String oVersion = (String) PreferenceStore.getSetting(2, "AppVersion", 2, MSHRViewActivity.this).getValue();
		// An empty stored device ID means the device was never activated.
		return oDeviceId.equals("")? false : true;
	}
	private void setupAdvWebView() {
		// Makes the WebView transparent and visible and sets the panel to collapsed before any
		// content arrives.
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(0x00000000 );
		webView.setVisibility(View.VISIBLE);
		panelState = 0;
		// The page calls the bridge methods through the JavaScript name "Android".
		webView.addJavascriptInterface(new AdvertisementBridge(MSHRViewActivity.this), "Android");
		try {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		// Fresh arrays replace any earlier results, so the page sees empty lists until the file
		// has been parsed.
		bannerList= new JSONArray();
		advList = new JSONArray();


		// The callback ignores its parameter and reads the file saved under
		// files/Advertisement/JSON.txt. Nothing happens if the files directory has no
		// "Advertisement" entry.
		AdvertisementDetailTask advTask = new AdvertisementDetailTask(
				MSHRViewActivity.this,
				new JsonCallback() {
					@Override
					public void onResult(JSONObject params) {
						try{


							String jsonStr = null;
							File filesDir = getApplicationContext().getFilesDir().getAbsoluteFile();
							if(filesDir.exists()) {
								String[] fileList = filesDir.list();
								for (String name : fileList) {
									if(name.equals("Advertisement")) {
										File file = new File(filesDir.getAbsolutePath(), "/Advertisement/JSON.txt");
										FileInputStream stream = new FileInputStream(file);

										FileChannel chan = null;
										try {
											chan = stream.getChannel();
											// The whole file is memory-mapped read-only and
											// decoded with the platform default charset.
											MappedByteBuffer buf = chan.map(FileChannel.MapMode.READ_ONLY, 0, chan.size());
											jsonStr = Charset.defaultCharset().decode(buf).toString();
										} catch (IOException e) {
											AppUtils.logError(e.toString());
										} catch (Exception e) {
											AppUtils.logError(e.toString());
										} finally {
											// The channel and then the stream are closed in every
											// case, with close errors ignored.
											closeChannelQuietly(chan);
											closeStreamQuietly(stream);
										}

										JSONObject json = new JSONObject(jsonStr);

										String serverVersion = json.getString("VersionNo");
										// Records the server's VersionNo under AdvVersion.
										PreferenceStore.writeSetting(1, new PreferenceEntry(false, "AdvVersion", serverVersion), 4, context);



										JSONArray advListArray = json
												.getJSONArray("Advertisements");

										// Each entry is judged twice. It joins bannerList when it
										// has BannerEffectiveDtm and now lies within its banner
										// window, and it joins advList when now lies within its
										// EffectiveDtm/ExpiryDtm window, so one entry can appear
										// in both. Dates use the pattern given in the entry's own
										// DatetimeFormat, in the English locale. A parse failure
										// leaves that date null, which isDateInRange treats as out
										// of range for a begin date and as no expiry for an end
										// date.
										for (int j = 0; j < advListArray.length(); j++) {
											JSONObject advObj = advListArray.getJSONObject(j);
											if (advObj.has("BannerEffectiveDtm")) {
												String bannerEff = advObj.getString("BannerEffectiveDtm");
												DateFormat bannerEffDateFormat = new SimpleDateFormat(advObj.getString("DatetimeFormat"), Locale.ENGLISH);
												Date bannerEffDate = null;
												Date bannerExpDate = null;
												try {
													bannerEffDate = bannerEffDateFormat.parse(bannerEff);

												} catch (ParseException e) {
													AppUtils.logError(e.toString());
												}
												if (advObj.has("BannerExpiryDtm")) {
													String bannerExp = advObj.getString("BannerExpiryDtm");
													DateFormat bannerExpDateFormat = new SimpleDateFormat(advObj.getString("DatetimeFormat"), Locale.ENGLISH);
													try {
														bannerExpDate = bannerExpDateFormat.parse(bannerExp);
													} catch (ParseException e) {
														AppUtils.logError(e.toString());
													}
												}
												Date now = new Date();
												if (isDateInRange(now, bannerEffDate, bannerExpDate)) {
													bannerList.put(advObj);
												}


											}
											// EffectiveDtm is read with getString, so an entry
											// without it throws JSONException and ends the whole
											// pass at the outer catch.
											String effDtm = advObj.getString("EffectiveDtm");
											DateFormat dateFormat = new SimpleDateFormat(advObj.getString("DatetimeFormat"), Locale.ENGLISH);
											Date effDate = null;
											Date expDate = null;
											try {
												effDate = dateFormat.parse(effDtm);
											} catch (ParseException e) {
												AppUtils.logError(e.toString());
											}
											if (advObj.has("ExpiryDtm")) {
												String expDtm = advObj.getString("ExpiryDtm");
												DateFormat exDateFormat = new SimpleDateFormat(advObj.getString("DatetimeFormat"), Locale.ENGLISH);
												try {
													expDate = exDateFormat.parse(expDtm);
												} catch (ParseException e) {
													AppUtils.logError(e.toString());
												}
											}

											Date now = new Date();
											if (isDateInRange(now, effDate, expDate)) {
												advList.put(advObj);
											}


										}


										// Loads the bundled page. Once it finishes, both arrays,
										// the file base path, the preferred language and the
										// useful-information text go to getDataFromNative, each
										// quoted with JSONObject.quote so that it arrives as a
										// JavaScript string literal.
										webView.loadUrl("file:///android_asset/Advertisement/index.html");
										webView.setWebViewClient(new WebViewClient() {
															 @Override
															 public void onPageFinished(WebView view, String url) {
																 usefulInfo = (String) PreferenceStore.getSetting(2, "UsefulInformation", 4, context).getValue();
																 LanguageSetting languageSetting = new LanguageSetting(context);
																 webView.evaluateJavascript("getDataFromNative(" +
																		 JSONObject.quote(bannerList.toString()) + ", " +
																		 JSONObject.quote(advList.toString()) + ", " +
																		 JSONObject.quote("file://" + filesDir.getAbsolutePath() + "/Advertisement/") + ", " +
																		 JSONObject.quote(languageSetting.getUserPrefLanguage()) + ", " +
																		 JSONObject.quote(usefulInfo) + ")", null);
															 }
														 }
										);

										webView.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View v, MotionEvent event) {
												// Multi-touch events are consumed (true) so the
												// WebView never receives them.
												int pointerCount = event.getPointerCount();
												// if more than one finger on the screen
												if (pointerCount > 1) {
													return true;
												}
												int action = event.getAction();
												switch (action) {
													case android.view.MotionEvent.ACTION_DOWN:
														// Every other event returns false so the WebView
														// still handles it. Unless the panel is full (state
														// 2), move and up events are reset to the Y of the
														// down event, so the page only sees horizontal
														// movement.
														lastTouchY = event.getY();
														break;
													case android.view.MotionEvent.ACTION_UP:
														if (panelState != 2) {
															event.setLocation(event.getX(), lastTouchY);
														}
														break;
													default:
														if (panelState != 2) {
															event.setLocation(event.getX(), lastTouchY);
														}
														break;
												}
												return false;
											}
										});

										// Runs once before the first draw. It sets the height to
										// 0, cancels that draw by returning false and removes
										// itself. After arrowClickDelay (1000 ms initially) it
										// sets the real height.
										webView.getViewTreeObserver().addOnPreDrawListener(
												new ViewTreeObserver.OnPreDrawListener() {
													@Override
													public boolean onPreDraw() {
														ViewGroup.LayoutParams mParams = webView.getLayoutParams();
														mParams.height = 0;
														String s1 = mParams.height + "";
														webView.setLayoutParams(mParams);

														webView.postDelayed(new Runnable() {
															public void run() {
																webView.setBackgroundColor(0x00000000);
																ViewGroup.LayoutParams p = webView.getLayoutParams();
																int webViewRemarkHeight = 0;
																// Banners open the panel at maxWebHeight in state 1.
																// Ads alone give minWebHeight in state 0 with the
																// arrow up. With neither, the height stays 0.
																if (bannerList != null && bannerList.length() > 0) {
																	webViewRemarkHeight = maxWebHeight;
																	panelState = 1;
																} else if (advList != null && advList.length() > 0) {
																	webViewRemarkHeight = minWebHeight;
																	webView.loadUrl("javascript:changeArrow('up')");
																	panelState = 0;
																}
																p.height = webViewRemarkHeight;
																String s2 = p.height + "";
																webView.setLayoutParams(p);
																// The start delay comes from the container height
																// minus the remark height minus the chosen panel
																// height.
																webView.animate().setStartDelay(0 +
																		(advContainer.getHeight() - remarkText.getHeight()) -
																		webViewRemarkHeight);

																// The auto-toggle loop starts only when it is
																// enabled and there is at least one banner; any menu
																// or toolbar tap turns it off.
																if (AdvAnimationUtil.isAutoToggleEnabled() && bannerList.length() > 0) {
																	scheduleArrowToggle(webView);
																}
															}
														}, arrowClickDelay);

														webView.getViewTreeObserver().removeOnPreDrawListener(this);
														return false;
													}
												});
									}
								}
							}

						} catch( JSONException e   ) {
							AppUtils.logError(e.toString());
						} catch (FileNotFoundException fnf) {
							AppUtils.logError(fnf.toString());
						}
					}
				});
		// The task runs on the shared thread pool, so the WebView stays empty until its callback
		// has parsed the file.
		advTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
				, new String[0]);
	}
	private void handleEncryptedNotification(){
		// Sends encryptedData to DecryptedDataLoader. The callback then picks a feature from the
		// "type" field of the result.
		DecryptedDataLoader loader = new DecryptedDataLoader(this.context, encryptedData, new JsonCallback() {

			@Override
			public void onResult(JSONObject params) {
				params.toString();

				String decryptedDataJSONString = null;
				try {
					// Flattens a nested JSON string into an object. For example
					// {"decryptedData":"{\"type\":\"X\"}"} loses its backslashes, then "{" becomes
					// { and }" becomes }, giving {"decryptedData":{"type":"X"}}.
					String tempStr = params.toString().replaceAll("\\\\", "");
					tempStr = tempStr.replaceAll("\"\\{\"", "\\{\"");
					tempStr = tempStr.replaceAll("\\}\"", "\\}");
					JSONObject jParams = new JSONObject(tempStr);
					jParams.toString();
					if (jParams.has("decryptedData")) {
						try {
							decryptedDataJSONString = jParams
									.getJSONObject("decryptedData")
									.toString();
							JSONObject jsonObject = new JSONObject(decryptedDataJSONString);
							// Seven type codes are read from settings. The first one equal to the
							// payload's type chooses the screen; an unknown type or a missing
							// "type" field does nothing.
							String NI_TYPE_MY_APPT = (String) PreferenceStore.getSetting(2, "NotiTypeMyAppt", 3, MSHRViewActivity.this).getValue();
							String NI_TYPE_MY_APPT_DETAIL = (String) PreferenceStore.getSetting(2, "NotiTypeMyApptDetail", 3, MSHRViewActivity.this).getValue();
							String NI_TYPE_STAFF_CLINIC = (String) PreferenceStore.getSetting(2, "NotiTypeStaffClinic", 3, MSHRViewActivity.this).getValue();
							String NI_TYPE_MY_ALERTS = (String) PreferenceStore.getSetting(2, "NotiTypeMyAlert", 3, MSHRViewActivity.this).getValue();
							String NI_TYPE_MY_RADIO_REPORT = (String) PreferenceStore.getSetting(2, "NotiTypeMyRadiReport", 3, MSHRViewActivity.this).getValue();
							String NI_TYPE_MY_MEDICATION = (String) PreferenceStore.getSetting(2, "NotiTypeMyMedications", 3, MSHRViewActivity.this).getValue();
							String NI_TYPE_MY_LAB_REPORT = (String) PreferenceStore.getSetting(2, "NotiTypeMyLabReport", 3, MSHRViewActivity.this).getValue();

							if (jsonObject.has("type")) {
								String type = jsonObject.getString("type");
								if (type.equals(NI_TYPE_MY_APPT)) {
									showMyAppointments();
								} else if (type.equals(NI_TYPE_MY_APPT_DETAIL)) {
									// The detail route needs hospitalCode, clinicCode, apptSeq and
									// isDependent. If any is missing, getString throws and the
									// inner catch logs it.
									AppointmentManager.getInstance().handleAppointmentAction("Notification",MSHRViewActivity.this,"MSHRViewActivity",MSHRViewActivity.this.context,jsonObject.getString("hospitalCode"),jsonObject.getString("clinicCode"),jsonObject.getString("apptSeq"),jsonObject.getString("isDependent"));
								} else if (type.equals(NI_TYPE_STAFF_CLINIC)) {
									showStaffClinics();
								} else if (type.equals(NI_TYPE_MY_ALERTS)) {
									showClinicalAlerts();
								} else if (type.equals(NI_TYPE_MY_RADIO_REPORT)) {
									showRadiologyReports();
								} else if (type.equals(NI_TYPE_MY_MEDICATION)) {
									showMedications();
								} else if (type.equals(NI_TYPE_MY_LAB_REPORT)) {
									showLabReports();
								}
							}
						} catch (JSONException je) {
							AppUtils.logError(je.toString());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
				, new String[0]);
	}
	private void showMyAppointments() {

		// Resets the shared value to 0 before loading.
		SharedValueHolder.setSharedValue(0);
		if (session.isNetworkConnected()) {
			// After any setup load, a logged-in user gets AppointmentListTask at once. Otherwise
			// SecondPwdActivity opens with request code 200, and a RESULT_OK there starts the same
			// task in onActivityResult.
			final ResultCallback callback = new ResultCallback() {

				@Override
				public void onResult(Object result) {
					if ( result != null ) {
						boolean flag = session.isLoggedIn(getBaseContext());

						if (flag) {
							AppointmentListTask myApptList = new AppointmentListTask(MSHRViewActivity.this, "mSHRView");
							myApptList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[0]);
						}
						else {
							Intent intent = new Intent(MSHRViewActivity.this, SecondPwdActivity.class);
							intent.putExtra("mSHRView", "mSHRView");
							startActivityForResult(intent, SECOND_PASSWORD_LOGIN_CODE);
						}
					}
				}
			};

			// With no departments cached, StaffServiceListTask loads them first and only a
			// non-null result continues to the callback. With departments present, the callback
			// runs directly with true.
			if ( MyApplication.departmentRepository.getDepartments().size() < 1 ) {
				// The Config Items is empty, need to load it first.
				// The loader will provide a callback interface for this task
				// to switch to next step
				StaffServiceListTask loader =new StaffServiceListTask(MSHRViewActivity.this, "mSHRView",
						new ResultCallback() {
							public void onResult(Object result) {
								if( result != null ) {
									callback.onResult(result);
								}
							}
						}
				);
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
						, new String[0]);
			}
			else {
				callback.onResult(true);
			}
		}
		else {

			// When offline, an error dialog is built from the localized connection-failure text
			// with step A3001, references 00003/00004 and code E90001. The other feature methods
			// repeat this same block.
			String networkError = (String)PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
			String appStep = "A3001";
			String errorRef = "00003";
			String errorCde = "00004";
			String resEnvMsg = "ErrorCde=E90001;ErrorMsg=" + networkError;
			String rspDisplayMsg = networkError;

			Location controlLoc = new Location(appStep, errorRef, rspDisplayMsg, errorCde, resEnvMsg);

			DialogHandler dialogHandler = new DialogHandler(this);
			dialogHandler.showErrorDialog(controlLoc, "mSHRView");
		}

	}
	private void showClinicalAlerts() {

		if (session.isNetworkConnected()) {
			// A logged-in user gets the clinical alerts loader at once; otherwise the
			// second-password screen opens with request code 200, whose result onActivityResult
			// routes.
			if (session.isLoggedIn(getBaseContext())) {
				ClinicalAlertLoader myClinicalAlertsLoader = new ClinicalAlertLoader(MSHRViewActivity.this, "mSHRView");
				myClinicalAlertsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			}
			else {
				Intent intent = new Intent(this, SecondPwdActivity.class);
				intent.putExtra("MyClinicalAlertsActivity", "MyClinicalAlertsActivity");
				startActivityForResult(intent, SECOND_PASSWORD_LOGIN_CODE);
			}
		}
		else {
			String networkError = (String)PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
			String appStep = "A3001";
			String errorRef = "00003";
			String errorCde = "00004";
			String resEnvMsg = "ErrorCde=E90001;ErrorMsg=" + networkError;
			String rspDisplayMsg = networkError;

			Location controlLoc = new Location(appStep, errorRef, rspDisplayMsg, errorCde, resEnvMsg);

			DialogHandler dialogHandler = new DialogHandler(this);
			dialogHandler.showErrorDialog(controlLoc, "mSHRView");
		}

	}
	private void showLabReports() {

		// Lab report state is cleared and given an empty Bundle before the network check, so this
		// happens even when offline.
		LabReportState.reset();

		LabReportState.setBundle(new Bundle());

		if (session.isNetworkConnected()) {
			if (session.isLoggedIn(getBaseContext())) {
				LabReportSummaryTask labReport = new LabReportSummaryTask(MSHRViewActivity.this, "0");
				labReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				Intent intent = new Intent(this, SecondPwdActivity.class);
				intent.putExtra("MyLabReportListFragment", "MyLabReportListFragment");
				startActivityForResult(intent, SECOND_PASSWORD_LOGIN_CODE);
			}

		} else {
			String networkError = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
			String appStep = "A3001";
			String errorRef = "00003";
			String errorCde = "00004";
			String resEnvMsg = "ErrorCde=E90001;ErrorMsg=" + networkError;
			String rspDisplayMsg = networkError;

			Location controlLoc = new Location(appStep, errorRef, rspDisplayMsg, errorCde, resEnvMsg);

			DialogHandler dialogHandler = new DialogHandler(this);
			dialogHandler.showErrorDialog(controlLoc, "mSHRView");
		}
	}
	private void showMedications() {

		if (session.isNetworkConnected()) {
			// A logged-in user gets the prescription loader, built with the "N" argument;
			// otherwise login goes through request code 200.
			if (session.isLoggedIn(getBaseContext())) {
				GetPrescriptionTask prescriptionLoader = new GetPrescriptionTask(MSHRViewActivity.this, "MyMedicationsActivty", "N");
				prescriptionLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				Intent intent = new Intent(this, SecondPwdActivity.class);
				intent.putExtra("MyMedicationsActivty", "MyMedicationsActivty");
				startActivityForResult(intent, SECOND_PASSWORD_LOGIN_CODE);
			}
		} else {
			String networkError = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
			String appStep = "A3001";
			String errorRef = "00003";
			String errorCde = "00004";
			String resEnvMsg = "ErrorCde=E90001;ErrorMsg=" + networkError;
			String rspDisplayMsg = networkError;

			Location controlLoc = new Location(appStep, errorRef, rspDisplayMsg, errorCde, resEnvMsg);

			DialogHandler dialogHandler = new DialogHandler(this);
			dialogHandler.showErrorDialog(controlLoc, "mSHRView");
		}
	}
	private void showRadiologyReports() {

		if (session.isNetworkConnected()) {
			// A logged-in user gets the radiology report loader; otherwise login goes through
			// request code 200.
			if (session.isLoggedIn(getBaseContext())){
				RadiologicalReportsTask radiologicalReportLoader = new RadiologicalReportsTask(MSHRViewActivity.this,
						"mSHRView");
				radiologicalReportLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				Intent intent = new Intent(this, SecondPwdActivity.class);
				intent.putExtra("MyRadiologicalReportsActivity", "MyRadiologicalReportsActivity");
				startActivityForResult(intent, SECOND_PASSWORD_LOGIN_CODE);
			}
		} else {
			String networkError = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
			String appStep = "A3001";
			String errorRef = "00003";
			String errorCde = "00004";
			String resEnvMsg = "ErrorCde=E90001;ErrorMsg=" + networkError;
			String rspDisplayMsg = networkError;

			Location controlLoc = new Location(appStep, errorRef, rspDisplayMsg, errorCde, resEnvMsg);

			DialogHandler dialogHandler = new DialogHandler(this);
			dialogHandler.showErrorDialog(controlLoc, "mSHRView");
		}

	}
	private void showStaffClinics() {

		// This feature has no login check. On a non-null load result it clears the session token
		// and user ID and sets login status -1 before opening the staff clinic screen.
		if (session.isNetworkConnected()) {
			StaffServiceListTask staffServiceListLoader = new StaffServiceListTask(MSHRViewActivity.this,
					"StaffClinic", new ResultCallback() {
				@Override
				public void onResult(Object result) {
					if (result != null) {
						SessionState.getInstance().setToken("");
						SessionState.getInstance().setUserId("");
						SessionState.getInstance().setLoginStatus(-1);


						Intent intent = new Intent(MSHRViewActivity.this, StaffClinicMasterActivity.class);
						startActivity(intent);

					}
				}
			}
			);
			staffServiceListLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

		} else {
			String networkError = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
			String appStep = "A3001";
			String errorRef = "00003";
			String errorCde = "00004";
			String resEnvMsg = "ErrorCde=E90001;ErrorMsg=" + networkError;
			String rspDisplayMsg = networkError;

			Location controlLoc = new Location(appStep, errorRef, rspDisplayMsg, errorCde, resEnvMsg);

			DialogHandler dialogHandler = new DialogHandler(this);
			dialogHandler.showErrorDialog(controlLoc, "mSHRView");
		}
	}
	private void setupMenuGrid() {

		// The grid shows the items from buildMenuItems. A click first turns off the panel auto
		// toggle, then logs its own event code and opens the feature at that position; positions
		// outside 0 to 5 do nothing.
		adapter = new MshrListAdapter(this, listItem); // Create our new adapter
		gridview.setAdapter(adapter); // Assign the adapter to gridview
		// Set onItemClick listener to handle the selection
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AdvAnimationUtil.setAutoToggleEnabled(false);
				switch (position) {
					case 0: // My Appointments
						submitRequest("A3001", "00003", "");
						showMyAppointments();
						break;
					case 1: //Staff Clinics
						submitRequest("A3001", "00004", "");
						showStaffClinics();
						break;
					case 2: // Clinical Alerts
						submitRequest("A3001", "00005", "");
						showClinicalAlerts();
						break;
					case 3: // Radiology Reports
						submitRequest("A3001", "00006", "");
						showRadiologyReports();
						break;
					case 4: // Medications
						submitRequest("A3001", "00013", "");
						showMedications();
						break;
					case 5: // Lab Reports
						submitRequest("A3001", "00014", "");
						showLabReports();
						break;
					default:
						break;
				}
			}
		});

	}
	private void setupToolbar() {
		// updateToolbarArrow also assigns myToolbar, which must happen before the lines below use
		// it.
		updateToolbarArrow();
		myToolbar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.white));
		setSupportActionBar(myToolbar);
		myToolbar.setFitsSystemWindows(true);
		ImageView image = (ImageView) myToolbar.findViewById(R.id.img_menu_arrow); // Find your ImageView
		// Tapping the arrow icon turns off the panel auto toggle, logs 00002 and opens
		// SettingsActivity.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvAnimationUtil.setAutoToggleEnabled(false);
				submitRequest("A3001", "00002", "");
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
			}
		});

	}
	private void initApp() {
		// Configuration is refreshed only after a version change: activation data is reloaded, the
		// code and message maps are copied to settings, and Locale is reset.
		if (isVersionChanged()) {
			ActivationLoader act = new ActivationLoader(this);
			act.loadActivation();
			saveConfigMaps();
			// The device language (zh, else en) is what LanguageSetting falls back on while no
			// language has been chosen.
			String deviceLanguage = Locale.getDefault().getLanguage().equals("zh") ? "zh" : "en";
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "Locale", deviceLanguage), 2, this);
		}

		// Registers this activity with the application object and builds the update-service
		// intent; any exception here is silently discarded.
		try {
			myApp = (MyApplication) getApplication();
			myApp.setMshrViewActivity(this);
			updateServiceIntent = new Intent(this,
					UpdateStaticDataService.class);
		} catch (Exception e1) {
		}
	}
	/**
	 * Both ends are inclusive, and a null end means no expiry. A null begin counts as out of
	 * range.
	 */
	private Boolean isDateInRange(Date targetDate, Date begin, Date end) {
		// Example: a target equal to the begin date is not before it, so it passes; with end null,
		// only the begin date limits the range.
		if(begin == null || targetDate.before(begin)) {
			return false;
		}
		if(end != null && targetDate.after(end)) {
			return false;
		}
		return true;
	}
	private void goToActivation() {
		Intent intent = new Intent();
		// A non-empty input parameter goes to initView as "InputParms", passed through
		// StringPassthrough; otherwise the activation screen opens. Both carry the With2ndPwd
		// flag.
		if (inputParm != null && !inputParm.isEmpty()) {
			intent = new Intent(this, initView.class);
			StringPassthrough localStringPassthrough = new StringPassthrough();
			intent.putExtra("InputParms", StringPassthrough.passthrough(inputParm));
		} else {
			intent = new Intent(this, ActivationActivity.class);
		}
		intent.putExtra("With2ndPwd", withSecondPwd);
		startActivity(intent);

		// finish() only schedules the close, so onCreate continues with setupAdvWebView after this
		// returns.
		finish();
	}
	private static void closeStreamQuietly(FileInputStream closeable) {
		// A null stream is skipped and close errors are ignored.
		if (closeable != null)
			try {
				closeable.close();
			} catch (IOException ignore) {
			}
	}
	private static void closeChannelQuietly(FileChannel closeable) {
		// A null channel is skipped and close errors are ignored.
		if (closeable != null)
			try {
				closeable.close();
			} catch (IOException ignore) {
			}
	}
	public static void setPlayServicesChecked(boolean skip, Context context) {
		// Only the flag is stored; the context argument is not used.
		skipPlayServicesCheck = skip;
	}
	private void computeWebSizes(int buttonHeight) {
		// Example: buttonHeight 25 gives min 100 + (25 - 23) * 4 = 108, and a height of 23 keeps
		// 100. A density of 420 then halves it. The 520 start value for max is always replaced at
		// the end.
		maxWebHeight = 520;
		minWebHeight = 100;

		if(buttonHeight != 23) {
			minWebHeight += (buttonHeight - 23)*4;
		}

		// Returns the screen/display's density dpi (120, 160, 240,
		// 320, 480)
		int density = getResources().getDisplayMetrics().densityDpi;
		// displaymetrics object
		int width = getResources().getDisplayMetrics().widthPixels;
		//Multiply the weight to initial height.
		if(density < 640) {
			// Densities of 640 or more keep the value unscaled. 480 to 639 multiply it by 0.75,
			// 240 to 479 by 0.5, and anything lower by 0.25, rounded.
			if(density >= 480 ) {
				minWebHeight = (int)Math.round(minWebHeight * 0.75 );
			} else if( density >= 240 ) {
				minWebHeight = (int)Math.round(minWebHeight * 0.5);
			} else {
				minWebHeight = (int)Math.round(minWebHeight * 0.25);
			}
		}
		// Max adds a width-based share to min. For example min 50 and width 1080 give (int)(50 +
		// 1080 / 490f * 130) + 30 = 286 + 50 + 30 = 366.
		maxWebHeight = (int)(minWebHeight + (width / 490f) * 130)+30;
	}
	public void openAdvertisement(JSONObject advObj) {
		// Opening an ad stops the auto toggle. A missing JSON field skips the open, but the log
		// still runs with whatever name was read.
		AdvAnimationUtil.setAutoToggleEnabled(false);
		String advName = "";
		try {
			String type = advObj.getString("Type");

			LanguageSetting languageSetting = new LanguageSetting(context);
			String language = languageSetting.getLanguage();
			String advChiName = advObj.getString("AdvChiName");
			String path = advObj.getString("PathChi");
			// Only the language "en" uses PathEng and AdvEngName; every other language uses
			// PathChi and AdvChiName.
			if(language.equals("en")) {
				path = advObj.getString("PathEng");
				advName = advObj.getString("AdvEngName");
			} else {
				advName = advChiName;
			}

			// Type "P" opens the PDF screen with path and title as extras; any other type hands
			// the path to the system ACTION_VIEW handler.
			if(type.equals("P")) {
				Intent i = new Intent(getApplicationContext(), AdvertisementPdfActivity.class);
				i.putExtra("pdfUrl", StringPassthrough.passthrough(path));
				i.putExtra("pdfTitle", StringPassthrough.passthrough(advName));
				startActivity(i);
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
				startActivity(intent);
			}
		}catch (JSONException jsonException) {
			AppUtils.logError(jsonException.toString());
		}
		submitRequest("A3001", "00012", "advName" + advName);
	}
	public Dialog createCountdownDialog(Activity activity) {
		View layout = getLayoutInflater().inflate(R.layout.countdowndialog, null);
		cTextView = (TextView) layout.findViewById(R.id.countdownTextView);

		cTextView.setText(getString(R.string.the_app_is_temporarily_disabled));

		// The dialog is fullscreen and cannot be cancelled, so the user stays behind it until
		// updateCountdown dismisses it.
		Dialog mDialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
		mDialog.setContentView(layout);
		mDialog.setCancelable(false);

		// place the dialog at the bottom of the window
		Window window = mDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.verticalWeight = 1.0f;
		// MyApplication applies the given flag value to the window attributes before they are set.
		MyApplication.setLayoutFlags(wlp, 9216);

		window.setAttributes(wlp);

		// Disables the automatic dismiss of the dialog
		mDialog.setCanceledOnTouchOutside(false);

		mDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_in_on_top;

		MyApplication myApp = (MyApplication) MSHRViewActivity.this
			.getApplication();

		// The target is the activation time from ActivationManager; onStart shows this dialog only
		// while that time is still ahead of now.
		long checkTime = new ActivationManager(this)
				.getActivationTime();

		GregorianCalendar lastRequestDate = new GregorianCalendar();

		long requestTime = lastRequestDate.getTimeInMillis();
		/** Creating a new handler **/

		cHandler = new Handler() {
			public void handleMessage(Message message) {
				super.handleMessage(message);
				if (message.what == mCounter) {
					updateCountdown(message);
				}
			}
		};

		// Cancelling the previous timer keeps only one countdown ticking when the dialog is
		// recreated.
		if (cTimer != null) {
			cTimer.cancel();
		}
		cTimer = new Timer();
		// The task gets the current time as its first tick and the activation time as its target.
		cTask = new CountdownTask(requestTime, checkTime);

		// The first tick runs at once, then every 10000 ms until updateCountdown cancels the
		// timer, or a new countdown or onDestroy does.
		cTimer.schedule(cTask, 0, 10000);

		return mDialog;
	}
	protected void registerFcmToken() {
		// Asynchronous: on failure fcmToken keeps its previous value; on success it is stored, but
		// nothing is sent from here.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					String failureMessage = "Fetching FCM registration token failed : " + task.getException().getMessage();
					task.getException().fillInStackTrace();
					return;
				}

				fcmToken = task.getResult();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every second-password flow but the staff clinics' (201) uses request code 200. RESULT_OK
		// loads appointments, 201 to 205 pick the feature to open, and any other code is ignored.
		if (requestCode == SECOND_PASSWORD_LOGIN_CODE && resultCode == RESULT_OK) {
			AppointmentListTask myApptList = new AppointmentListTask(MSHRViewActivity.this, "mSHRView");
			myApptList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}

		else if (requestCode == 201 && resultCode == RESULT_OK) {
			showStaffClinics();
		}

		else if (requestCode == SECOND_PASSWORD_LOGIN_CODE) {

			// Custom result codes choose the feature to load after login: 201 alerts, 202
			// radiology, 203 medications, 204 lab reports, and 205 decrypts the pending
			// notification again.
			switch (resultCode) {
				case 201:
					ClinicalAlertLoader myClinicalAlertsLoader = new ClinicalAlertLoader(MSHRViewActivity.this, "mSHRView");
					myClinicalAlertsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					break;
				case 202:
					RadiologicalReportsTask radiologicalReportLoader = new RadiologicalReportsTask(MSHRViewActivity.this,
							"mSHRView");
					radiologicalReportLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					break;
				case 203:
					GetPrescriptionTask prescriptionLoader = new GetPrescriptionTask(MSHRViewActivity.this, "MyMedicationsActivty", "N");
					prescriptionLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					break;
				case 204:
					LabReportSummaryTask labReport = new LabReportSummaryTask(MSHRViewActivity.this, "0");
					labReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					break;
				case 205:
					handleEncryptedNotification();
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Closes this activity and every activity below it in the same task instead of going back.
		finishAffinity();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mshr_view_vlc);
		// initApp runs before anything that reads the maps or locale it may refresh.
		initApp();
		//Register FCM Token
		registerFcmToken();

		// Must be set before handleIntentExtras, because handleEncryptedNotification passes
		// this.context to its loader.
		context = this;

		advContainer = (RelativeLayout) findViewById(R.id.advContainer);

		handleIntentExtras();

		try {
			// Updates the security provider through Play services. A repairable failure shows
			// Google's error dialog, and an unavailable provider is ignored.
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException e) {
			GooglePlayServicesUtil.showErrorDialogFragment(e.getConnectionStatusCode(), this, 0);
		} catch (GooglePlayServicesNotAvailableException ignore) {
		}

		// Goto ActivationActivity first if not yet activated & skip that activity if already activated.
		if (!hasDeviceId()){
			goToActivation();
		}
		else if(!isActivatedAndLaunched()){
			goToActivation();
		}
		else{

			String installerPkgName;
			Boolean isGooglePlay;
			String prgssInfoSubData;
			installerPkgName = "";
			isGooglePlay = Boolean.FALSE;
			// A null installer name becomes "" with isGooglePlay false. A name starting with
			// "com.android.vending" sets it true. Both go into the A3001/00000 log entry.
			installerPkgName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

			if (installerPkgName != null) {
				isGooglePlay = installerPkgName.startsWith("com.android.vending");
			} else {
				installerPkgName = "";
				isGooglePlay = Boolean.FALSE;
			}

			prgssInfoSubData = "installerPkgName=" + installerPkgName + ";isGooglePlay=" + isGooglePlay.toString() + ";";
			super.submitRequest("A3001", "00000", prgssInfoSubData);

			// The input parameter is normalized again, then checked in the background with the
			// second-password flag.
			if (inputParm != null && !inputParm.isEmpty()){
				inputParm = Normalizer.normalize(inputParm, Form.NFKC);
				runActivationCheck(inputParm, withSecondPwd);
			}

			String touchIDStatusKey = "ENABLE_TOUCH_ID";
			PreferenceEntry touchIdStatus = (PreferenceEntry) PreferenceStore.getSetting(2, touchIDStatusKey, 3, context);
			// The biometric offer is considered only when the ENABLE_TOUCH_ID setting equals "Y".
			if (((String) touchIdStatus.getValue()).equals("Y")) {
				promptFingerprintSetup();
			}
		}

		// Runs in every branch, including right after goToActivation.
		setupAdvWebView();
	}

	public class AdvertisementBridge {
		Context mContext;

		/** Instantiate the interface and set the context */
		AdvertisementBridge(Context c) {
			mContext = c;
		}
		@JavascriptInterface
		public void getButtonHeight(String height) {
			// The page must send a decimal integer string; Integer.parseInt throws on anything
			// else.
			int buttonHeight = Integer.parseInt(height);
			computeWebSizes(buttonHeight);

		}
		@JavascriptInterface
		public void advListClick(String idx) {
			try {
				// The index refers to advList; an index out of range makes getJSONObject throw
				// JSONException, which is logged.
				int index = Integer.parseInt(idx);
				JSONObject advObj = advList.getJSONObject(index);
				openAdvertisement(advObj);
			} catch (JSONException e) {
				AppUtils.logError(e.toString());
			}
		}
		@JavascriptInterface
		public void bannerClick(String idx) {
			try {
				// The index refers to bannerList, with the same handling for out-of-range indexes.
				int index = Integer.parseInt(idx);
				JSONObject advObj = bannerList.getJSONObject(index);
				openAdvertisement(advObj);
			} catch (JSONException e) {
				AppUtils.logError(e.toString());
			}
		}
		@JavascriptInterface
		public void tapClose() {
			// Stops the auto-toggle loop at once. The toggle itself runs 1000 ms later on the
			// WebView's thread.
			tapClosed = true;
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					submitRequest("A3001", "00011", "");
					int expectedHeight = 0;

					// Without banners, the panel alternates between collapsed (0) and tall (1).
					// With banners it cycles 0 to full (2), 2 to max (1), and 1 back to collapsed
					// (0). The tall and full height is the container minus remark and toolbar, for
					// example 1800 - 100 - 150 = 1550.
					if (bannerList.length() == 0) {
						if (panelState == 0) {
							expectedHeight = advContainer.getHeight() - remarkText.getHeight() - myToolbar.getHeight();
							webView.loadUrl("javascript:changeArrow('down')");
							panelState = 1; // down
						} else if(panelState == 1){
							expectedHeight = minWebHeight;
							webView.loadUrl("javascript:changeArrow('up')");
							panelState = 0;
						}
					} else {
						if (panelState == 0) {
							expectedHeight = advContainer.getHeight() - remarkText.getHeight() - myToolbar.getHeight();
							webView.loadUrl("javascript:changeArrow('down')");
							panelState = 2; // full
						} else if(panelState == 1){
							expectedHeight = minWebHeight;
							webView.loadUrl("javascript:changeArrow('up')");
							panelState = 0;
						} else if (panelState == 2) {
							expectedHeight = maxWebHeight;
							webView.loadUrl("javascript:changeArrow('down')");
							panelState = 1; // default small
						}
					}
					// The animation runs 1000 ms from the current measured height to the chosen
					// height.
					Animation animation = new ArrowAnimation(webView, expectedHeight, webView.getMeasuredHeight());
					animation.setDuration(1000);
					String s2 = "" + webView.getMeasuredHeight();
					webView.startAnimation(animation);
				}
			}, 1000);

		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown timer so it cannot post to a destroyed activity, then dismisses its
		// dialog.
		if (cTimer != null) {
			cTimer.cancel();
		}
		if (cDialog != null) {
			cDialog.dismiss();
		}
		super.onDestroy();
		// The update service is stopped again here, as in onPause and onStop.
		stopService(new Intent(this, UpdateStaticDataService.class));
	}

	@Override
	protected void onPause() {

		// Paired with the registration at the end of onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mRegistrationBroadcastReceiver);
		if (serverTimeoutDialog != null) {
			serverTimeoutDialog.dismiss();

		}

		// Stores the current time from session.getNowSeconds as CLOSE_APP_TIME, so other code can
		// tell when the app was left.
		PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CLOSE_APP_TIME", session.getNowSeconds()), 2, this);

		stopService(new Intent(this, UpdateStaticDataService.class));

		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logs every return to this screen under A3001/00000.
		super.submitRequest("A3001", "00000", "");

		File filesDir = getApplicationContext().getFilesDir().getAbsoluteFile();

		usefulInfo = (String) PreferenceStore.getSetting(2, "UsefulInformation", 4, context).getValue();
		// Reloads the page so it is fed the current arrays and the freshly read useful-information
		// text.
		webView.loadUrl("file:///android_asset/Advertisement/index.html");
		webView.setWebViewClient(new WebViewClient() {
									 @Override
									 public void onPageFinished(WebView view, String url) {
										 usefulInfo = (String) PreferenceStore.getSetting(2, "UsefulInformation", 4, context).getValue();

										 LanguageSetting languageSetting = new LanguageSetting(context);
										 webView.evaluateJavascript("getDataFromNative(" +
												JSONObject.quote(bannerList.toString()) + ", " +
												JSONObject.quote(advList.toString()) + ", " +
												JSONObject.quote("file://" + filesDir.getAbsolutePath() + "/Advertisement/") + ", " +
												JSONObject.quote(languageSetting.getUserPrefLanguage()) + ", " +
												JSONObject.quote(usefulInfo) + ")", null);
									 }
								 }
		);
		// Checking FCM token
		registerFcmToken();

		if (fcmToken != null) {
			DeviceTokenTask deviceTokenTask = new DeviceTokenTask(this);
			deviceTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fcmToken);
		}

		FeatureFlags.setEnabled(false);
		// Lets the auto toggle run again after a close tap in an earlier visit.
		tapClosed = false;

		// When the biometric flag is set, the settings screen opens straight away.
		if (BiometricFlags.isEnabled()) {
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
		}

		// Unless skipped, a failed Play services check shows a dialog or finishes this activity
		// and skips the token upload. On success, a newly fetched token is sent with
		// DeviceTokenTask.
		if (!MSHRViewActivity.skipPlayServicesCheck && checkPlayServices()) {
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (!task.isSuccessful()) {
						task.getException();
						return;
					}

					// Get new FCM registration token
					fcmToken = task.getResult();
					if(fcmToken != null) {
						DeviceTokenTask deviceTokenTask = new DeviceTokenTask(MSHRViewActivity.this);
						deviceTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fcmToken);
					}
				}
			});
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
		MyApptFragActivity.setCurrentTab(1);
		// Clears the shared item list so feature screens start empty after returning home.
		MyApplication.itemList.clear();
		// The grid and its items are rebuilt on every resume, which picks up any label changes.
		gridview = (GridView) findViewById(R.id.root_layout);
		// Define and implement adapter
		buildMenuItems();
		setupMenuGrid();

		if( session.isNetworkConnected() ) {
			GregorianCalendar lastRequestDate = new GregorianCalendar();
			long currentTimeInMiddle = lastRequestDate.getTimeInMillis();
			// Online: stores the current time in milliseconds, starts the static-data service
			// tagged "mSHRView", and uploads the analytics log if its file exists.
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, "currentTime", currentTimeInMiddle), 4, this);
			updateServiceIntent.putExtra("tag", "mSHRView");
			startService(updateServiceIntent);

			String currentLogPath = AnalyticsTracker.getLogPath(this);
			if (currentLogPath != null && new File(currentLogPath).exists()) {
				new UploadLogTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		}
		else {
			GregorianCalendar lastRequestDate = new GregorianCalendar();
			long currentTime = lastRequestDate.getTimeInMillis();
			long lastServerTime = 0l;

			if (PreferenceStore.hasKey("LastAccessServerTime", 2, MSHRViewActivity.this)){
				PreferenceEntry lastServerTimeEntry = (PreferenceEntry) PreferenceStore.getSetting(3,
						"LastAccessServerTime", 2, MSHRViewActivity.this);
				lastServerTime = (Long) lastServerTimeEntry.getValue();
			}

			// diff is the elapsed time in minutes, compared with the stored maximum in minutes. If
			// no server time was ever stored, lastServerTime is 0, so diff is very large.
			long diff = (currentTime - lastServerTime) / (long)60000;
			PreferenceEntry remainingMinutePref = (PreferenceEntry) PreferenceStore.getSetting(2,
					String.valueOf(ResponseKey.LAST_ACCESS_SERVER_MAXIMUM_TIME), 3, MSHRViewActivity.this);
			// The limit is stored as text in minutes and parsed with Long.parseLong.
			long remainingMinute = Long.parseLong((String) remainingMinutePref.getValue());

			// Example: last server contact 90 minutes ago with a limit of "60" gives 90 > 60, so
			// the timeout dialog appears; exactly 60 minutes does not.
			if (diff > remainingMinute){
				serverTimeoutDialog = new DialogHandler(this).createMessageDialog((String) PreferenceStore.getSetting(2, "ReachServerMaxTime", 4, this).getValue(), 0);
				serverTimeoutDialog.show();
			}
		}
		remarkText = (TextView) findViewById(R.id.remarkText);
		// Sets the remark text from settings; its height is also used in the panel sizing.
		remarkText.setText((String) PreferenceStore.getSetting(2, "ClinicalRecordRemark", 4, this).getValue());

	}


	@Override
	protected void onStart() {
		ActivationManager act = new ActivationManager(this);
		// A block only shows the countdown while the activation time is now or later. For example,
		// a time five minutes ahead gives checkTime - requestTime > 0, and any earlier dialog is
		// dismissed first.
		if (act.isBlocked()) {
			MyApplication myApp = (MyApplication) MSHRViewActivity.this
					.getApplication();

			long checkTime = act.getActivationTime();

			GregorianCalendar lastRequestDate = new GregorianCalendar();

			long requestTime = lastRequestDate.getTimeInMillis();

			if (checkTime - requestTime >= 0) {
				if (cDialog != null) {
					cDialog.dismiss();
				}
				cDialog = createCountdownDialog(this);
				cDialog.show();
			}
		}
		super.onStart();
		// Runs after super.onStart and refreshes the toolbar marker on every start.
		setupToolbar();
	}


	@Override
	protected void onStop() {
		super.onStop();
		stopService(new Intent(this, UpdateStaticDataService.class));

		if (serverTimeoutDialog != null) {
			serverTimeoutDialog.dismiss();
		}
	}




	/**
	 * Copies every response code into settings table 5 and every error message into table 6. A
	 * duplicate key is overwritten by the later entry.
	 */
	public void saveConfigMaps() {

		HashMap<String, String> responseCodes 	= StringResources.getResponseCodes();
		HashMap<String, String> errorMessages 	= StringResources.getErrorMessages();

		for (Map.Entry<String,String> entry : responseCodes.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 5, this);
		}

		for (Map.Entry<String,String> entry : errorMessages.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			PreferenceStore.writeSetting(1, new PreferenceEntry(false, key, value), 6, this);
		}

	}

	// Timer Task class starts ---------------//
	public class CountdownTask extends TimerTask {
		/**
		 * The time left computed at the latest tick, in milliseconds.
		 */
		private long remainingMillis;
		/**
		 * Must equal mCounter or the handler drops the message.
		 */
		private int messageWhat = 100;
		/**
		 * Epoch milliseconds at which the block ends.
		 */
		private long targetMillis;
		/**
		 * Epoch milliseconds of the previous tick, starting at the time the task was created.
		 */
		private long lastTickMillis;

		public CountdownTask(long currentTime, long diffTime) {
			// The first argument is the start time and the second the target time, both in epoch
			// milliseconds.
			this.targetMillis = diffTime;
			this.lastTickMillis = currentTime;

		}

		public void setRemaining(long remainingAmount) {
			this.remainingMillis = remainingAmount;
		}

		@Override
		public void run() {
			Message m = new Message();
			m.what = messageWhat;
			// Despite its name, diffTimeInMinutes holds milliseconds. Because lastTickMillis is
			// updated after sending, each message reports the time left as of the previous tick.
			long diffTimeInMinutes = (targetMillis - lastTickMillis);

			// Stored as a boxed Long, which updateCountdown casts back.
			m.obj = this.remainingMillis = diffTimeInMinutes;
			setRemaining(remainingMillis);
			// Sent to cHandler so the text update and dismissal run on the handler's thread.
			cHandler.sendMessage(m);

			GregorianCalendar lastRequestDate = new GregorianCalendar();
			lastTickMillis = lastRequestDate.getTimeInMillis();
		}
	}// CountdownTask class ends ---------------//


	public void setCountdownDialog(Dialog dialog) {
		// Lets other code supply the dialog that updateCountdown dismisses and onDestroy closes.
		cDialog = dialog;
	}

	// Take the message from handleMessage and update the countdown text
	public void updateCountdown(Message m) {
		// Skip the update when the activation preferences are unavailable
		if (this.getSharedPreferences("Activation", MODE_PRIVATE) != null) {
			// Whole minutes are shown, with zero or less shown as 1. For example, 125000 ms gives
			// 125000 / 1000 / 60 = 2. Every "%@" in the template is replaced by that value and the
			// unit text.
			long remaining = (Long) m.obj;
			String tempStr = (String) PreferenceStore.getSetting(2, "TheAppIsDisabledTemp", 4, this).getValue();
			String tempUnit = (String) PreferenceStore.getSetting(2, "Minutes", 4, this).getValue();
			String minutes = (remaining/1000/ 60) <=0 ? 1 +tempUnit : (remaining/1000/ 60)+tempUnit;
			Pattern p = Pattern.compile("\\%\\@");
			Matcher matcher = p.matcher(tempStr);
			String disTemp = matcher.replaceAll(String.valueOf(minutes));
			cTextView.setText(disTemp);
			// Once the time left is zero or less, the dialog closes, both the task and the timer
			// are cancelled, and the block flag is cleared.
			if (remaining <= 0) {
				cDialog.dismiss();
				cTask.cancel();
				cTimer.cancel();
				// Unblock the app once the countdown is over
				ActivationManager act = new ActivationManager(this);
				// Clears the block flag, so onStart no longer shows the countdown.
				act.setBlocked(false);
			}
		}
	}

	public void updateToolbarArrow() {
		// Also assigns myToolbar, which setupToolbar and the bridge's tapClose read.
		myToolbar = (Toolbar) findViewById(R.id.myToolbar);
		ImageView image = (ImageView) myToolbar.findViewById(R.id.img_menu_arrow); // Find your ImageView

		// The plain arrow appears only when the action-link flag is off and nothing is unread;
		// otherwise the unread marker is shown.
		if(!isCompatibleActionLink() && !hasUnreadNotifications()){ //Non compatible Action link device & have no unread notification
			image.setBackgroundResource(R.drawable.arrow_ipad);
		}else{
			image.setBackgroundResource(R.drawable.unread_marker);
		}
	}

	@Override
	public void showMessage(String tag) {
		// Each appointment listener message refreshes the unread marker on the toolbar.
		updateToolbarArrow();
	}
}
