/*
 * Builds the settings menu from localized labels held in PreferenceStore and shows it in a
 * RecyclerView through SettingsListAdapter. loadMenuItems picks the guest or logged-in label set,
 * and the two build methods append entries to the shared items field, dropping the app-update and
 * feedback entries according to two stored flags. The list is rebuilt on resume, when showMessage
 * is called and when a login result comes back. A sign-in result for notifications runs
 * MyNotificationTask, whose JSON handleNotificationList turns into cached items before it opens
 * the notification screen.
 */
package hk.org.ha.mshr.Setting;

import app.adapters.SettingsListAdapter;

import app.analytics.model.FeatureFlags;
import model.SettingItem;

import app.drarevel.BaseActivity;

import ui.biometric.BiometricFlags;

import app.task.MyNotificationTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CryptoHelper;
import app.config.PreferenceStore;

import app.core.AppUtils;
import app.core.DividerItemDecoration;

import app.callback.JsonCallback;

import listener.AppointmentListener;

import notification.NotificationCache;
import notification.NotificationItem;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements AppointmentListener {
	SettingsListAdapter adapter;
	/**
	 * Shared by every rebuild: the build methods append to this list and return this same object,
	 * so callers clear it first or entries are doubled, and an adapter built with it sees the new
	 * contents.
	 */
	List items = new ArrayList<>();
	RecyclerView recyclerView;
	private Toolbar toolbar;
	Context context;
	MyApplication myApplication;

	/**
	 * False when the key is missing; otherwise Boolean.valueOf is true only for "true" in any
	 * letter case, so "Y" or "1" count as off.
	 */
	private boolean isCompatibleActionLinkEnabled() {
		String status;
		if (PreferenceStore.hasKey("CompatibleActionLink_FLAG", 2, SettingsActivity.this))
			status = (String) PreferenceStore.getSetting(2, "CompatibleActionLink_FLAG", 2, SettingsActivity.this).getValue();
		else
			return false;
		return Boolean.valueOf(status);
	}

	/**
	 * True only when the stored status is exactly "Y"; "y", "N" or any other text counts as
	 * closed.
	 */
	private boolean isFeedbackOpen() {
		String OPEN_FEEDBACK_STATUS = (String) PreferenceStore.getSetting(2, "OPEN_FEEDBACK_STATUS", 3, this).getValue();
		if (((String) (PreferenceStore.getSetting(2, "OPEN_FEEDBACK_STATUS", 3, SettingsActivity.this).getValue())).equals("Y")) {
			return true;
		}
		return false;
	}


	/**
	 * Appends entries whose SettingItem id is the original array index, so a dropped entry leaves
	 * a gap in the ids. Example with 10 labels: both flags on keeps all 10, feedback only drops
	 * the AppsUpdate label, action link only drops the Feedback label, neither keeps indices 0 to
	 * 7.
	 */
	private List buildGuestItems(String[] texts, int[] imageIds) {
		if (isFeedbackOpen() && isCompatibleActionLinkEnabled()) {
			for (int i = 0; i < texts.length; i++) {
				items.add(new SettingItem(i, imageIds[i], texts[i]));
			}
		} else if (!isCompatibleActionLinkEnabled() && isFeedbackOpen()) {
			for (int i = 0; i < texts.length; i++) {
				String title = texts[i];
				String Apps_update = (String) PreferenceStore.getSetting(2, "AppsUpdate", 4, SettingsActivity.this).getValue();
				// Matches by label text, so any other entry whose label equals the AppsUpdate text
				// is dropped too.
				if (!((String) (PreferenceStore.getSetting(2, "AppsUpdate", 4, SettingsActivity.this).getValue())).equals(title)) {
					items.add(new SettingItem(i, imageIds[i], texts[i]));
				}
			}
		} else if (isCompatibleActionLinkEnabled() && !isFeedbackOpen()) {
			for (int i = 0; i < texts.length; i++) {
				String title = texts[i];
				String Feedback = (String) PreferenceStore.getSetting(2, "Feedback", 4, SettingsActivity.this).getValue();
				if (!((String) (PreferenceStore.getSetting(2, "Feedback", 4, SettingsActivity.this).getValue())).equals(title)) {
					items.add(new SettingItem(i, imageIds[i], texts[i]));
				}
			}
		} else {
			// Assumes the last two array slots hold the update and feedback entries; reordering
			// the arrays changes what is cut.
			for (int i = 0; i < texts.length - 2; i++) {
				items.add(new SettingItem(i, imageIds[i], texts[i]));
			}
		}
		return items;
	}

	/**
	 * Same filtering as buildGuestItems, applied to the array whose eighth label comes from the
	 * logout key instead of the login key.
	 */
	private List buildLoggedInItems(String[] texts, int[] imageIds) {
		if (isFeedbackOpen() && isCompatibleActionLinkEnabled()) {
			for (int i = 0; i < texts.length; i++) {
				items.add(new SettingItem(i, imageIds[i], texts[i]));
			}
		} else if (!isCompatibleActionLinkEnabled() && isFeedbackOpen()) {
			for (int i = 0; i < texts.length; i++) {
				String title = texts[i];
				String Apps_update = (String) PreferenceStore.getSetting(2, "AppsUpdate", 4, SettingsActivity.this).getValue();
				if (!((String) (PreferenceStore.getSetting(2, "AppsUpdate", 4, SettingsActivity.this).getValue())).equals(title)) {
					items.add(new SettingItem(i, imageIds[i], texts[i]));
				}
			}
		} else if (isCompatibleActionLinkEnabled() && !isFeedbackOpen()) {
			for (int i = 0; i < texts.length; i++) {
				String title = texts[i];
				String Feedback = (String) PreferenceStore.getSetting(2, "Feedback", 4, SettingsActivity.this).getValue();
				if (!((String) (PreferenceStore.getSetting(2, "Feedback", 4, SettingsActivity.this).getValue())).equals(title)) {
					items.add(new SettingItem(i, imageIds[i], texts[i]));
				}
			}
		} else {
			for (int i = 0; i < texts.length - 2; i++) {
				items.add(new SettingItem(i, imageIds[i], texts[i]));
			}
		}
		return items;
	}


	/**
	 * Reads the context field, so onCreate must set it before the first call; onResume calls this
	 * again so the title picks up the current stored label.
	 */
	private void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);


		toolbar.setNavigationIcon(R.drawable.back_icon);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRequest("A4001", "00001", "");
				finish();
			}
		});
		TextView title = toolbar.findViewById(R.id.title);
		String settings = (String) PreferenceStore.getSetting(2, "Settings", 4, this).getValue();

		title.setText(settings);
		toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.myblue));
		title.setTextColor(ContextCompat.getColor(context, R.color.white));
	}


	/**
	 * Rebuilds in place and notifies the current adapter, which works because loadMenuItems
	 * returns the same list object the adapter holds.
	 */
	@Override
	public void showMessage(String userName) {
		items.clear();
		items = loadMenuItems();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds two parallel ten-entry label arrays and one icon array; imageIds[i] pairs with label
	 * i, so both must be changed together.
	 */
	public List loadMenuItems() {
		int[] imageIds = new int[]{
				R.drawable.notification_menu_icon,
				R.drawable.settings_icon,
				R.drawable.about_this_app_icon,
				R.drawable.how_to_use_icon,
				R.drawable.faq_icon,
				R.drawable.term_icon,
				R.drawable.contactus_icon,
				R.drawable.myprefrence_login,
				R.drawable.updateicon,
				R.drawable.feedback

		};
		String noticeTitle = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_MyPreference_Notification_Name", 4, this).getValue();
		String preferenceTitle = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_MyPreference_Name", 4, this).getValue();
		String aboutTitle = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_AboutThisApp_Name", 4, this).getValue();
		String howTouseTitle = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_HowToUse_Name", 4, this).getValue();
		String faqTitle = (String) PreferenceStore.getSetting(2, "FAQ", 4, this).getValue();
		String termsTitle = (String) PreferenceStore.getSetting(2, "TermsOfService", 4, this).getValue();
		String contactusTitle = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_ContactUs_Name", 4, this).getValue();
		String logorloginTitle = (String) PreferenceStore.getSetting(2, "Login", 4, this).getValue();
		String Apps_update = (String) PreferenceStore.getSetting(2, "AppsUpdate", 4, this).getValue();
		String Feedback = (String) PreferenceStore.getSetting(2, "Feedback", 4, this).getValue();


		String[] texts = new String[]{
				noticeTitle,
				preferenceTitle,
				aboutTitle,
				howTouseTitle,
				faqTitle,
				termsTitle,
				contactusTitle,
				logorloginTitle,
				Apps_update,
				Feedback

		};
		// Identical to texts except index 7, which shows the logout label for a signed-in user.
		String[] buildLoginIn = new String[]{
				(String) PreferenceStore.getSetting(2, "MSHRAboutItem_MyPreference_Notification_Name", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "MSHRAboutItem_MyPreference_Name", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "MSHRAboutItem_AboutThisApp_Name", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "MSHRAboutItem_HowToUse_Name", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "FAQ", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "TermsOfService", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "MSHRAboutItem_ContactUs_Name", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "MSHRAboutItem_Logout_Name", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "AppsUpdate", 4, this).getValue(),
				(String) PreferenceStore.getSetting(2, "Feedback", 4, this).getValue()


		};


		// Only the first entry, the notification item, swaps to the unread icon, and only when the
		// flag is exactly "Y".
		if (((String) PreferenceStore.getSetting(2, "hasUnreadNoti", 2, this).getValue()).equals("Y"))
			imageIds[0] = R.drawable.support_icon_check;

		boolean isLogin = (boolean) PreferenceStore.getSetting(4, "LoginState", 2, this).getValue();
		if (isLogin) {
			items = buildLoggedInItems(buildLoginIn, imageIds);
		} else {
			items = buildGuestItems(texts, imageIds);
		}

		return items;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Result 1000 with OK rebuilds the list only if the user is now logged in. Result 200
		// with 205 (the second password's sign-in answer for MyNotification; Back gives
		// RESULT_CANCELED) fetches notifications and then opens their screen.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			if ((boolean) PreferenceStore.getSetting(4, "LoginState", 2, this).getValue()) {
				items.clear();
				items = loadMenuItems();
				adapter.notifyDataSetChanged();

			}
		} else if (requestCode == 200 && resultCode == 205) {
			// The task's callback builds the cache and opens MyNotificationActivity; it runs on
			// the thread-pool executor rather than the serial default.
			new MyNotificationTask(SettingsActivity.this, context, new JsonCallback() {
				@Override
				public void onResult(JSONObject json) {
					String str = json.toString();
					handleNotificationList(json, SettingsActivity.this);
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}


	/**
	 * Registers itself with the application, then either starts MyPreferenceActivity or sends the
	 * default request, before building the toolbar and list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		context = this;
		myApplication = (MyApplication) getApplication();
		myApplication.setSettingsActivity(this);
		if (BiometricFlags.isEnabled()) {
			FeatureFlags.setEnabled(true);
			startActivity(new Intent(getApplicationContext(), MyPreferenceActivity.class));
		} else {
			super.submitRequest("A4001", "00000", "");
		}
		setupToolbar();
		try {
			// getCallingActivity is null when this screen was not started for a result; the
			// resulting exception is caught by the generic catch and only logged.
			if (this.getCallingActivity().getShortClassName().equals(".MSHRViewActivity")) {
				FeatureFlags.setEnabled(false);
			}

		} catch (NumberFormatException nfe) {
			AppUtils.logError(nfe.toString());
		} catch (Exception e) {
			AppUtils.logError(e.toString());
		}

		HAScrollFrame scrollview = (HAScrollFrame) findViewById(R.id.scrollFrame);
		HAScrollFrame.addIconViews(SettingsActivity.this, scrollview);

		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));

		// The adapter is created after the list is first loaded, so onStart can notify it.
		items = loadMenuItems();
		adapter = new SettingsListAdapter(this, items, R.layout.item);
		recyclerView.setAdapter(adapter);
		HAScrollFrame.attachToRecyclerView(recyclerView);
	}


	/**
	 * Clears and reloads the list and installs a fresh adapter so labels and login state changed
	 * on other screens show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupToolbar();
		items.clear();
		items = loadMenuItems();
		adapter = new SettingsListAdapter(this, items, R.layout.item);
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Depends on the adapter created in onCreate, which runs before onStart.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Parses the lstPns array into NotificationItem objects and an encrypted copy of each, stores
	 * both in NotificationCache, then opens the notification screen. With no lstPns key, empty
	 * lists are stored and the screen still opens.
	 */
	public void handleNotificationList(JSONObject json_obj, Activity activity) {
		CryptoHelper crypto_helper = new CryptoHelper();
		ArrayList<String> bs_notiItems = new ArrayList<String>();
		NotificationItem item = new NotificationItem();
		ArrayList<NotificationItem> notiItems = new ArrayList<NotificationItem>();

		if (json_obj.has("lstPns")) {
			try {
				JSONArray notiList = json_obj.getJSONArray("lstPns");
				if (notiList != null) {
					// A missing field makes getString throw, which ends the loop; entries already
					// parsed stay in both lists.
					for (int i = 0; i < notiList.length(); i++) {
						item = new NotificationItem();
						JSONObject notiItem = new JSONObject(notiList.get(i).toString());

						String title = notiItem.getString("puntNotificationTitle");
						String content = notiItem.getString("puntNotificationContent");
						String sendTime = notiItem.getString("puntSendNotificationTime");
						String timeFormat = notiItem.getString("puntSendTimeDateFormat");
						item.setTitle(title);
						item.setContent(content);
						item.setSendTime(sendTime);
						item.setTimeFormat(timeFormat);
						notiItems.add(item);
						// Each item is serialized and encrypted, so bs_notiItems stays
						// index-aligned with notiItems.
						bs_notiItems.add(crypto_helper.encryptBytes(MyNotificationTask.serialize(item)));
					}
				}
			} catch (JSONException | IOException e) {
				AppUtils.logError(e.toString());
			}
		}
		// Runs even after a parse error, replacing the cache with whatever was collected.
		NotificationCache.setEncryptedItems(bs_notiItems);
		NotificationCache.setItems(notiItems);
		activity.startActivity(new Intent(activity, MyNotificationActivity.class));

	}

}
