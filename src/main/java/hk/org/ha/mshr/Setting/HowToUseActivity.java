/*
 * Shows a how-to-use list of six section labels, each read from PreferenceStore, in a RecyclerView
 * with line dividers. onCreate registers the instance with MyApplication and submits
 * "A4004"/"00000" through the TimeoutActivity base. It then fills the list and hands it to
 * HowToUseAdapter. The toolbar icon, onBackPressed and the back key each submit "A4004"/"00001"
 * and then finish. context holds the application context and has to be set before setupToolbar,
 * which reads it.
 */
package hk.org.ha.mshr.Setting;

import app.adapters.HowToUseAdapter;
import app.config.PreferenceStore;
import app.core.DividerItemDecoration;
import app.drarevel.TimeoutActivity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;
import java.util.List;

public class HowToUseActivity extends TimeoutActivity {

	RecyclerView recyclerView;
	HowToUseAdapter adapter;
	Context context;
	MyApplication app;

	/**
	 * Filled once in onCreate; the order of the adds is the order handed to the adapter.
	 */
	List items = new ArrayList();

	private void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_how_to_use);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.ic_icon_back);
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText((String) PreferenceStore.getSetting(2, "MSHRAboutItem_HowToUse_Name", 4, context)
				.getValue());
		toolbar.setBackgroundColor(ContextCompat.getColor(context,
				R.color.collapsingtoolbar_backgroung_color));
		mTitle.setTextColor(ContextCompat.getColor(context, R.color.white));

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				HowToUseActivity.this.submitRequest("A4004", "00001", "");

				finish();

			}
		});
	}

	@Override
	public void submitDefaults(String[] args) {
		// The args passed in are ignored, and the fixed closing triple for this screen is always
		// sent.
		super.submitDefaults(new String[] {"A4004", "00001", ""});
	}


	@Override
	public void onBackPressed() {

		super.submitRequest("A4004", "00001", "");
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_use);
		app = (MyApplication) getApplication();
		app.setHowToUseActivity(this);

		// setupToolbar reads this field for the title setting and colors, so it is assigned before
		// that call.
		context = this.getApplicationContext();

		super.submitRequest("A4004", "00000", "");

		setupToolbar();



		// Six labels are appended in a fixed order, and each cast expects the stored value to be a
		// String.
		items.add((String) PreferenceStore.getSetting(2, "MyAppointmentsInfo", 4, context).getValue());

		items.add((String) PreferenceStore.getSetting(2, "StaffClinic", 4, context).getValue());

		items.add((String) PreferenceStore.getSetting(2, "MyClinicalAlerts", 4, context).getValue());

		items.add((String) PreferenceStore.getSetting(2, "MyRadiologyReports", 4, context).getValue());

		items.add((String) PreferenceStore.getSetting(2, "MyMedications", 4, context).getValue());

		items.add((String) PreferenceStore.getSetting(2, "MyLaboratoryReports", 4, context).getValue());

		recyclerView = (RecyclerView) findViewById(R.id.recycle);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.line_divider_v)));
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
		// can skip a full layout pass on them.
		recyclerView.setHasFixedSize(true);

		// The adapter receives the application context rather than this activity.
		adapter = new HowToUseAdapter(items, context);
		recyclerView.setAdapter(adapter);

		HAScrollFrame.addIconViews(this, (HAScrollFrame) findViewById(R.id.fixed_ha_icon));

		HAScrollFrame.attachToRecyclerView(recyclerView);

	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the superclass's handling is skipped; other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.submitRequest("A4004", "00001", "");
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}


}
