/*
 * Shows the laboratory screen used when there is no report: a toolbar, two bottom tabs and an HTML
 * message, with all text looked up through PreferenceStore. Each user action sends a request
 * through tracker, a BaseActivity instance separate from this one, and then closes the screen. The
 * tab whose order is 1 also returns RESULT_OK with "result" set to "1" and "resultNum" set to 1.
 * This lets the caller tell it apart from the back button, the up arrow and the order-0 tab, which
 * all finish without setting a result.
 */
package hk.org.ha.mshr.MyLaboratoryReports;

import app.drarevel.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.config.PreferenceStore;

import hk.org.ha.mshr.R;

public class MyLaboratoryNoReportActivity extends BaseActivity {

	private BaseActivity tracker;
	private BottomNavigationView.OnNavigationItemSelectedListener navigationListener;

	/**
	 * The listener is built in the constructor so it exists before onCreate attaches it to the
	 * navigation bar.
	 */
	public MyLaboratoryNoReportActivity() {
		tracker = new BaseActivity();
		navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Branches on the item's order value, not its menu index; an item with any other
				// order is still reported as handled by returning true.
				switch (item.getOrder()) {
					case 0:
						tracker.submitRequest( "A1203", "00006", "");
						finish();
						break;
					case 1:
						tracker.submitRequest( "A1203", "00007", "");
						Intent returnIntent
								= new Intent();
						returnIntent.putExtra(
								"result",
								"1");
						returnIntent.putExtra(
								"resultNum", 1);
						setResult(
								RESULT_OK,
								returnIntent);
						finish();
						break;
				}
				return true;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lab_no_report);

		setupToolbar();
		tracker.submitRequest( "A1203", "00000", "");

		BottomNavigationView navBar = (BottomNavigationView)findViewById(R.id.bottom_navbar);
		navBar.setOnNavigationItemSelectedListener(navigationListener);

		MenuItem reportTab = navBar.getMenu().getItem(0);
		reportTab.setTitle(
				(String) PreferenceStore.getSetting(2, "MyLaboratoryListTabReport", 4, this).getValue());

		MenuItem trendTab = navBar.getMenu().getItem(1);
		trendTab.setTitle(
				(String) PreferenceStore.getSetting(2, "MyLaboratoryListTabTrend", 4, this).getValue());

		TextView remarkView = ((TextView)findViewById(R.id.rowViewLabel));
		remarkView.setText(
				(String) PreferenceStore.getSetting(2, "ClinicalRecordRemark", 4, this).getValue());

		// The NoLabReport text is rendered as HTML with UTF-8 encoding.
		WebView wv = (WebView)findViewById(R.id.decText);
		wv.loadData(
				(String) PreferenceStore.getSetting(
						2, "NoLabReport", 4, this).getValue(),
				"text/html; charset=utf-8",
				/*encoding=*/"UTF-8");
	}

	public void setupToolbar(){
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbarTitleStack);

		toolbar.setNavigationIcon(R.drawable.ha_back_white_icon_svg);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.submitRequest( "A1203", "00001", "");
				MyLaboratoryNoReportActivity.this.finish();
			}
		});
		// The toolbar's done button is hidden on this screen.
		Button doneButton = toolbar.findViewById(R.id.done);
		doneButton.setVisibility(View.GONE);

		toolbarTitle.setText((String) PreferenceStore.getSetting(2, "LaboratoryReport", 4, this).getValue());
		toolbarTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.Text_struct_title_grayscale_100));

		toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ha_blue_dark));
	}

	@Override
	public void onBackPressed() {
		tracker.submitRequest( "A1203", "00001", "");
		MyLaboratoryNoReportActivity.this.finish();
	}
}
