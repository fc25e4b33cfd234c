/*
 * Runs the laboratory report screens in one activity by swapping fragments in a single container.
 * It keeps the screen now shown in currentState and the one before it in previousState. The bottom
 * tabs, the back key, the toolbar arrow, results from started activities and onResume all drive
 * navigation through switchFragment. On the way to a new screen, switchFragment picks the
 * animation, cancels loading or notifies the trend fragment, and resets the toolbar. A report
 * detail is loaded asynchronously by LabReportDetailTask and stored as 40 or 42, so going back
 * returns to the list or to the results. Leaving the activity resets the shared LabReportState
 * before finish.
 */
package hk.org.ha.mshr.MyLaboratoryReports;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.drarevel.BaseActivity;
import app.callback.ReportFilesCallback;
import app.labreport.LabReportFragment;
import app.labreport.LabReportListFragment;
import app.labreport.ReportItemFragment;
import app.labreport.LabReportState;
import app.labreport.LabTrendFragment;
import app.config.PreferenceStore;
import app.task.LabReportDetailTask;
import hk.org.ha.mshr.R;

/*
 * Fragment states: -1 initial list, 0 report list, 1 trends, 2 and 3 results,
 * 4 report detail (shown as 40 when opened from the list, 42 when opened from results).
 */
public class MyLaboratoryReportActivity extends BaseActivity
{
	private TextView remarkText;
	private BottomNavigationView bottomNavigation;
	private Bundle savedBundle;
	/**
	 * The list, trend and result fragments are created once and reused on every switch; only the
	 * detail screen gets a new fragment each time.
	 */
	private ReportItemFragment listFragment = new ReportItemFragment();
	private LabTrendFragment trendFragment = new LabTrendFragment();
	private LabReportListFragment resultFragment = new LabReportListFragment();
	String resultText = "";
	/**
	 * Tab chosen by the activity started with request code 999; -1 means nothing is pending, and
	 * onResume consumes it and clears it.
	 */
	int resultNum = -1;
	/**
	 * 100 matches none of the handled states, so it only stands until onCreate's
	 * switchFragment(-1) sets the first real state.
	 */
	private int currentState = 100;
	/**
	 * Screen shown before the last switch; the report-tab handlers read it to choose between the
	 * list (0) and the results (3), and getPreviousState exposes it.
	 */
	private int previousState = -1;
	private String testTag = "Testing_In_Lab";
	private BaseActivity tracker = new BaseActivity();
	private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener()
	{
		@Override
		public boolean onNavigationItemSelected(MenuItem item)
		{
			// Order 0 is the report tab and 1 the trend tab; any other order does nothing but is
			// still consumed by returning true.
			int order = item.getOrder();
			if (order != 0)
			{
				if (order == 1)
				{
					// The code passed to submitRequest depends on the screen being left: 1 gives
					// one code, 2 or 3 another, -1 or 0 a third, and 40 or 42 sends nothing.
					if (currentState != -1 && currentState != 0)
					{
						if (currentState == 1)
						{
							tracker.submitRequest("A1204", "00005", "");
						}
						else if (currentState == 2 || currentState == 3)
						{
							tracker.submitRequest("A1202", "00005", "");
						}
					}
					else
					{
						tracker.submitRequest("A1201", "00005", "");
					}
					switchFragment(1, null);
				}
			}
			else
			{
				if (currentState != -1 && currentState != 0)
				{
					if (currentState == 1)
					{
						tracker.submitRequest("A1204", "00004", "");
					}
					else if (currentState == 2 || currentState == 3)
					{
						tracker.submitRequest("A1202", "00004", "");
					}
				}
				else
				{
					tracker.submitRequest("A1201", "00004", "");
				}
				// Returns to the screen before trends: a detail opened from the list (40) goes
				// back to the list, and one opened from results (42) goes back to the results.
				if (previousState == 40 && currentState == 1)
				{
					switchFragment(0, null);
				}
				else if (previousState == 42 && currentState == 1)
				{
					switchFragment(3, null);
				}
				else if (previousState != 0 && previousState != -1
						&& currentState != 2 && currentState != 3)
				{
					if ((previousState == 2 || previousState == 3)
							&& (currentState == 1 || currentState == 42))
					{
						switchFragment(3, null);
					}
				}
				else
				{
					switchFragment(0, null);
				}
			}
			return true;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// The chosen tab is only stored; onResume acts on it, because
		// Android delivers this result before onResume.
		if (requestCode == 999)
		{
			if (resultCode == RESULT_OK)
			{
				resultText = intent.getStringExtra("result");
				resultNum = intent.getIntExtra("resultNum", -1);
			}
		}
		else if (requestCode == 200)
		{
			// Request 200 result codes: 210 shows the list, 211 shows trends, 212 opens one
			// report's detail, and 213 reloads the results in place.
			if (resultCode == 210)
			{
				switchFragment(0, null);
			}
			else if (resultCode == 211)
			{
				switchFragment(1, null);
			}
			else if (resultCode == 212)
			{
				String labCode = intent.getStringExtra("labCode");
				String recordKey = intent.getStringExtra("recordKey");
				ArrayList<String> header = intent.getStringArrayListExtra("header");
				// The detail task runs on the thread pool; its callback builds the detail
				// fragment's arguments from what the task returns.
				new LabReportDetailTask(this, labCode, recordKey, header, new ReportFilesCallback()
				{
					@Override
					public void onFilesReady(ArrayList pdfPaths, ArrayList reportItems, ArrayList details)
					{
						Bundle bundle = new Bundle();
						// details must hold at least four entries in this order: description,
						// hospital, date and site.
						bundle.putString("desc", (String) details.get(0));
						bundle.putString("hospital", (String) details.get(1));
						bundle.putString("date", (String) details.get(2));
						bundle.putString("site", (String) details.get(3));
						bundle.putStringArrayList("pdfPath", pdfPaths);
						bundle.putSerializable("reportItem", reportItems);
						switchFragment(4, bundle);
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
			else if (resultCode == 213)
			{
				resultFragment.loadLabReports();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Matches the toolbar arrow handler: a detail goes back one screen, and any other state
		// ends the activity.
		int state = currentState;
		if (state == 40)
		{
			tracker.submitRequest("A1206", "00001", "");
			switchFragment(0, null);
		}
		else if (state == 42)
		{
			tracker.submitRequest("A1206", "00001", "");
			switchFragment(3, null);
		}
		else if (state != 2 && state != 3)
		{
			if (state == 1)
			{
				tracker.submitRequest("A1204", "00003", "");
				trendFragment.onBeforeOpenReport();
				// Every exit path resets LabReportState, whose bundle onCreate hands to the first
				// list.
				LabReportState.setBundle(new Bundle());
				LabReportState.reset();
				finish();
			}
			else
			{
				tracker.submitRequest("A1201", "00003", "");
				LabReportState.setBundle(new Bundle());
				LabReportState.reset();
				finish();
			}
		}
		else
		{
			// Results may still be loading, so loading is cancelled before finishing.
			tracker.submitRequest("A1202", "00003", "");
			resultFragment.cancelLoading();
			LabReportState.setBundle(new Bundle());
			LabReportState.reset();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2131492914);
		setupToolbar(-1);
		(remarkText = (TextView) findViewById(2131296617)).setText((String) PreferenceStore.getSetting(2, "ClinicalRecordRemark", 4, this).getValue());
		(bottomNavigation = (BottomNavigationView) findViewById(2131296681)).setOnNavigationItemSelectedListener(navigationListener);
		bottomNavigation.getMenu().getItem(0).setTitle((String) PreferenceStore.getSetting(2, "MyLaboratoryListTabReport", 4, this).getValue());
		bottomNavigation.getMenu().getItem(1).setTitle((String) PreferenceStore.getSetting(2, "MyLaboratoryListTabTrend", 4, this).getValue());
		// Starts on the list with the bundle LabReportState holds; state -1 replaces the container
		// whatever currentState is.
		switchFragment(-1, LabReportState.getBundle());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Handles the tab stored by onActivityResult once the activity is visible again; it is
		// reset to -1 so it applies only once, and values other than 0 and 1 are simply cleared.
		int num = resultNum;
		if (num != -1)
		{
			if (num != 0)
			{
				if (num == 1)
				{
					selectTrendTab(bottomNavigation);
					switchFragment(1, null);
					resultNum = -1;
				}
			}
			else
			{
				selectReportTab(bottomNavigation);
				// Same return rules as the report tab in navigationListener, except that the inner
				// check returns to results only from currentState 1, not from 42.
				int previous = previousState;
				if (previous == 40 && currentState == 1)
				{
					switchFragment(0, null);
				}
				else if (previous == 42 && currentState == 1)
				{
					switchFragment(3, null);
				}
				else if (previous != 0 && previous != -1)
				{
					int current = currentState;
					if (current != 2 && current != 3)
					{
						if ((previous == 2 || previous == 3) && current == 1)
						{
							switchFragment(3, null);
						}
					}
					else
					{
						switchFragment(0, null);
					}
				}
				else
				{
					switchFragment(0, null);
				}
				resultNum = -1;
			}
			resultNum = -1;
		}
		else if (currentState == 2 && LabReportState.getRecordKey().equals("N"))
		{
			resultFragment.loadLabReports();
		}
	}

	/**
	 * States 0 to 4 copy the old currentState into previousState before changing it. The opening
	 * setupToolbar(0) sets the reports title, which states 2 and 3 keep because setupToolbar sets
	 * no title for them.
	 */
	public void switchFragment(int state, Bundle bundle)
	{
		setupToolbar(0);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (state == -1)
		{
			listFragment.setArguments(bundle);
			transaction.replace(2131296543, listFragment);
			transaction.commit();
			tracker.submitRequest("A1201", "00000", "");
			currentState = state;
			// previousState 0 makes the first screen count as coming from the list for the back
			// and tab rules.
			previousState = 0;
			setupToolbar(state);
		}
		else if (state == 0)
		{
			int current = currentState;
			// When the list is already shown (0 or -1), nothing is replaced and only the toolbar
			// is refreshed.
			if (current != 0 && current != -1)
			{
				if (current != 2 && current != 3)
				{
					if (current == 1)
					{
						trendFragment.onBeforeOpenReport();
					}
				}
				else
				{
					resultFragment.cancelLoading();
				}
				// savedBundle keeps the caller's bundle, but the list is rebuilt from
				// LabReportState's bundle.
				savedBundle = bundle;
				previousState = currentState;
				listFragment.setArguments(LabReportState.getBundle());
				// Going back to the list slides in from the left; moves forward to trends, results
				// and detail slide in from the right.
				transaction.setCustomAnimations(R.anim.lab_enter_from_left, R.anim.lab_exit_to_right);
				transaction.replace(2131296543, listFragment);
				transaction.commit();
				tracker.submitRequest("A1201", "00000", "");
				currentState = state;
			}
			setupToolbar(state);
		}
		else if (state == 1)
		{
			// Switching to trends while already on trends only refreshes the toolbar.
			if (currentState != 1)
			{
				int current = currentState;
				if (current == 2 || current == 3)
				{
					resultFragment.cancelLoading();
				}
				previousState = currentState;
				transaction.setCustomAnimations(R.anim.lab_enter_from_right, R.anim.lab_exit_to_left);
				transaction.replace(2131296543, trendFragment);
				transaction.commit();
				tracker.submitRequest("A1204", "00000", "");
				currentState = state;
			}
			setupToolbar(state);
		}
		else if (state == 2)
		{
			// Leaving trends calls onBeforeOpenReport first, as the switch to the list and both
			// exit paths do.
			if (currentState == 1)
			{
				trendFragment.onBeforeOpenReport();
			}
			previousState = currentState;
			resultFragment.setArguments(LabReportState.getBundle());
			transaction.setCustomAnimations(R.anim.lab_enter_from_right, R.anim.lab_exit_to_left);
			transaction.replace(2131296543, resultFragment);
			transaction.commit();
			tracker.submitRequest("A1202", "00000", "");
			currentState = state;
			setupToolbar(state);
		}
		else if (state == 3)
		{
			if (currentState == 1)
			{
				trendFragment.onBeforeOpenReport();
			}
			previousState = currentState;
			resultFragment.setArguments(LabReportState.getBundle());
			// State 3 is state 2 with the reverse animation, used when results are re-entered from
			// a detail or from trends.
			transaction.setCustomAnimations(R.anim.lab_enter_from_left, R.anim.lab_exit_to_right);
			transaction.replace(2131296543, resultFragment);
			transaction.commit();
			tracker.submitRequest("A1202", "00000", "");
			currentState = state;
			setupToolbar(state);
		}
		else if (state == 4)
		{
			int current = currentState;
			if (current == 2 || current == 3)
			{
				resultFragment.cancelLoading();
			}
			previousState = currentState;
			Fragment fragment = new LabReportFragment();
			fragment.setArguments(bundle);
			transaction.setCustomAnimations(R.anim.lab_enter_from_right, R.anim.lab_exit_to_left);
			transaction.replace(2131296543, fragment);
			transaction.commit();
			int origin = currentState;
			// Example: a detail opened from the list (0 or -1) stores 40, and one opened from
			// results (2 or 3) stores 42; back, the arrow and the report tab use these to pick the
			// return screen. From any other state currentState is left unchanged.
			if (origin != 0 && origin != -1)
			{
				if (origin == 2 || origin == 3)
				{
					currentState = 42;
				}
			}
			else
			{
				currentState = 40;
			}
			// setupToolbar gets the plain 4, not 40 or 42, so the report title is set.
			setupToolbar(state);
		}
	}

	public String formatReportDate(String dateText, String unused, Context context)
	{
		// Expects yyyy-MM-dd; an unparseable string is logged, and a null date goes to formatDate
		// with the configured display pattern.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try
		{
			date = format.parse(dateText);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			date = null;
		}
		return BaseActivity.formatDate(context, date, (String) PreferenceStore.getSetting(2, "DateTime_LabReport_Date_Format", 4, context).getValue());
	}

	public int getPreviousState()
	{
		return previousState;
	}

	public void setupToolbar(int state)
	{
		// Runs on every switch: it rebinds the action bar, hides one toolbar button and sets a new
		// arrow listener in place of the previous one.
		Toolbar toolbar = (Toolbar) findViewById(2131296891);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView titleView = (TextView) toolbar.findViewById(2131296903);
		toolbar.setNavigationIcon(2131230874);
		((Button) toolbar.findViewById(2131296756)).setVisibility(View.GONE);
		// Titles: -1 and 0 get the reports title, 1 trends and 4 the single-report title; other
		// values keep the current title.
		if (state != -1)
		{
			if (state != 0)
			{
				if (state != 1)
				{
					if (state == 4)
					{
						titleView.setText((String) PreferenceStore.getSetting(2, "LaboratoryReport", 4, this).getValue());
					}
				}
				else
				{
					titleView.setText((String) PreferenceStore.getSetting(2, "MyLaboratoryTrends", 4, this).getValue());
				}
			}
			else
			{
				titleView.setText((String) PreferenceStore.getSetting(2, "MyLaboratoryReports", 4, this).getValue());
			}
		}
		else
		{
			titleView.setText((String) PreferenceStore.getSetting(2, "MyLaboratoryReports", 4, this).getValue());
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// currentState is read when the arrow is pressed, not when the listener is set, so
				// it follows later switches.
				if (currentState == 40)
				{
					tracker.submitRequest("A1206", "00001", "");
					switchFragment(0, null);
				}
				else if (currentState == 42)
				{
					tracker.submitRequest("A1206", "00001", "");
					switchFragment(3, null);
				}
				else if (currentState != 2 && currentState != 3)
				{
					if (currentState == 1)
					{
						tracker.submitRequest("A1204", "00003", "");
						trendFragment.onBeforeOpenReport();
						LabReportState.setBundle(new Bundle());
						LabReportState.reset();
						finish();
					}
					else
					{
						tracker.submitRequest("A1201", "00003", "");
						LabReportState.setBundle(new Bundle());
						LabReportState.reset();
						finish();
					}
				}
				else
				{
					tracker.submitRequest("A1202", "00003", "");
					resultFragment.cancelLoading();
					LabReportState.setBundle(new Bundle());
					LabReportState.reset();
					finish();
				}
			}
		});
		titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), 2131099733));
		toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), 2131099679));
	}

	public void selectReportTab(BottomNavigationView view)
	{
		// Only marks the tab checked; onResume then calls switchFragment itself.
		view.getMenu().getItem(0).setChecked(true);
	}

	public void selectTrendTab(BottomNavigationView view)
	{
		view.getMenu().getItem(1).setChecked(true);
	}

}
