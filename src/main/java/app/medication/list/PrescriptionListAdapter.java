/*
 * Feeds an expandable list of medication orders, where each group is a String key and its children
 * are the MedicationOrder list stored under that key in a map. Each child row lists its drug names
 * as bullets, striking through any name that has a note and showing the note in red, then shows
 * the order's date title, its language-specific text and its instructions. Clicking a row records
 * the order as the selection, logs the action and runs a liveness check. Once the check answers,
 * it opens the prescription screen, asks for the second password, or shows a network error. The
 * clicked row stays highlighted by position across redraws.
 */
package app.medication.list;

import hk.org.ha.mshr.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.DialogHandler;
import app.drarevel.BaseActivity;
import app.callback.JsonCallback;
import app.task.CheckAliveTask;

import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsActivty;
import hk.org.ha.mshr.MyMedicationsActivity.MyPrescriptionActivity;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.view.HAListViewItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class PrescriptionListAdapter extends BaseExpandableListAdapter
{
	private Activity activity;
	private Context context;
	/**
	 * Group position indexes this list, and each entry is cast to String and used as the key into
	 * childrenByGroup.
	 */
	private ArrayList groupKeys;
	private ArrayList orders = new ArrayList();
	private MyMedicationsActivty medicationsHelper = new MyMedicationsActivty();
	
	//cached group items
	private int groupCount = 0;
	
	//cached parentList items size
	private int cachedGroupCount;
	
	private String[] sectionCodes = {"2015","2027", "2028", "2039", "2040","2041"};
	/**
	 * "en" selects each order's English text and title format; any other value selects the Chinese
	 * text.
	 */
	private  String language = "en";
	private int defaultState = 1;
	//screen density
	private int screenDensity = 0;
	
	//indices for selected elements
 	private int selectedGroup = -1;
 	/**
 	 * With both indices at -1 no row is highlighted; a row is grey only when both its group and
 	 * child positions match.
 	 */
 	private int selectedChild = -1;
	//children keyed by group
	private HashMap childrenByGroup = new HashMap();
	//current reference to children
	private ArrayList currentChildList = new ArrayList();
	
	/**
	 * A single adapter field, so one pending check blocks clicks on every row, not just the
	 * clicked one.
	 */
	private boolean clickInProgress = false;
	
	/**
	 * Stores the caller's collections by reference; every entry in keys must map to a list in
	 * childMap, or getChild and getChildrenCount fail when they look it up.
	 */
	public PrescriptionListAdapter(Context context, Activity activity,
			ArrayList keys, HashMap childMap, 
			ArrayList orders, String language)
	{
		this.context = context;
		this.groupKeys = keys;
		this.language = language;
		this.childrenByGroup = childMap;
		this.orders = orders;
		this.activity = activity;

	}
	
	/**
	 * Looks up the group's key, then that key's list, and leaves that list in currentChildList for
	 * getChildrenCount to see; a position outside either list throws IndexOutOfBoundsException.
	 */
	public MedicationOrder getChild(int groupPosition, int childPosition) {
		
		String key = (String) groupKeys.get(groupPosition);
		currentChildList = (ArrayList) childrenByGroup.get(key);
		return (MedicationOrder) currentChildList.get(childPosition);
	     
        
    }

    /**
     * Child ids repeat across groups (the first child of every group is 0), which matches
     * hasStableIds returning false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Re-reads the screen density on each call because text sizes below are scaled by it.
     */
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
		//get display density
		screenDensity = context.getResources().getDisplayMetrics().densityDpi;
		
		final BaseActivity baseActivity = new BaseActivity();
		final AppUtils appUtils = new AppUtils(context);
		final MyMedicationsActivty formatter = new MyMedicationsActivty();
		
		// line and order refer to the same MedicationOrder; order is the one stored as the
		// selection on click.
		final MedicationOrder line = getChild(groupPosition, childPosition);
		final MedicationOrder order = getChild(groupPosition, childPosition);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// A new row is inflated on every call, so the passed convertView is never reused and each
		// row gets a fresh click listener bound to its own positions.
		convertView = inflater.inflate(R.layout.appointment_layout,
				null);
		
		
		LinearLayout listLayout = (LinearLayout) convertView.findViewById(R.id.listLinearLayout);
		//clear all items for recycled view
		listLayout.removeAllViews();
		
		//loop through array of details and add to layout
		for(int i = 0; i<line.getDrugNames().size(); i++)
		{
			TextView text = new TextView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 10);
			text.setLayoutParams(params);
		  
		    TextView bullet = new TextView(context);
		    bullet.setText("\u2022 \t");
		    bullet.setGravity(Gravity.CENTER);
		    bullet.setPadding(20, 10, 0, 20);
		    bullet.setTextColor(Color.BLACK);
		    
		    LinearLayout layout = new LinearLayout(context);
		    layout.setPadding(30, 0, 0, 0);
		    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    layout.setLayoutParams(layoutParams);
		  
			
			//if no notes
			if(line.getNotes().get(i) == null || 
					line.getNotes().get(i).equals("") 
					|| ((String) line.getNotes().get(i)).isEmpty())
			{
				text.setText((CharSequence) line.getDrugNames().get(i));
				text.setPadding(0, 0, 0, 15);
				text.setTextColor(Color.BLACK);
				
			}
			else 
			{
				//drug name struck through in black, followed by the note in red
				SpannableString string = new SpannableString((String)line.getDrugNames().get(i) + "\n"+(String)line.getNotes().get(i));
			
			string.setSpan(new StrikethroughSpan(), 
					0, ((String)line.getDrugNames().get(i)).length(), 0);
			  
			string.setSpan(new ForegroundColorSpan(Color.BLACK), 
					0, ((String)line.getDrugNames().get(i)).length(), 0);
			string.setSpan(new ForegroundColorSpan(Color.RED), 
					((String)line.getDrugNames().get(i)).length(), 
					string.length(), 0);
			
			
			  
			text.setText(string);
			
			text.setPadding(0, 0, 0, 15);
		    }
			
		    
		    BaseActivity.applyTextSize(bullet, screenDensity, BaseActivity.ListItemType.Item);
			BaseActivity.applyTextSize(text, screenDensity, BaseActivity.ListItemType.Item);
			layout.addView(bullet);
			layout.addView(text);
			listLayout.addView(layout);
		}

		TextView instructions = (TextView) convertView.findViewById(R.id.ExtraText);
		TextView rx = (TextView) convertView.findViewById(R.id.OrderText);
		TextView title = (TextView) convertView.findViewById(R.id.AppointmentTitle);
		
		// The raw title is handed to the date formatter with the language, so its format follows
		// the language value.
		title.setText(formatter.formatMedicationDate(line.getTitle(), language, context));
		// English text when language is "en", Chinese otherwise; in both, every "mSHRHA" is
		// replaced by the "HospitalAuthority" setting value.
		rx.setText(language.equals("en") ? line.getEnglishText().replace("mSHRHA", 
				(String) PreferenceStore.getSetting(2, "HospitalAuthority",
						4, context).getValue()) : 
							line.getChineseText().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority",
						4, context).getValue()));
		instructions.setText(line.getInstructions());
		
		//set the font sizes for the text views
		BaseActivity.applyTextSize(title, screenDensity, BaseActivity.ListItemType.Item);
		BaseActivity.applyTextSize(rx, screenDensity, BaseActivity.ListItemType.Item);
		BaseActivity.applyTextSize(instructions, screenDensity, BaseActivity.ListItemType.Item);
		
		final HAListViewItem listViewItem = (HAListViewItem) convertView.findViewById(R.id.HAItemRelativeLayout);

		// clickInProgress blocks further clicks until the CheckAliveTask response arrives. It is
		// cleared only inside onResult.
		listViewItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!clickInProgress) {
					// Set before the task starts so repeat taps during the check do nothing.
					clickInProgress = true;

					//log page action
					baseActivity.submitRequest
							("A1102", "00002",
									"MOEOrderNo=" + line.getMoeOrderNo());
					//select the order the prescription screen shows
					MedicationStore.setSelection(order);

					// check if alive
					new CheckAliveTask(activity, new JsonCallback() {
						// The next screen depends only on the network and login checks made when
						// the response arrives.
						@Override
						public void onResult(JSONObject response) {

							//check network connection
							if(appUtils.isNetworkConnected())
							{
								//check login state
								if(appUtils.isLoggedIn(context))
								{
										// The prescription screen is opened after the selection
										// was stored, so it can show the clicked order.
										Intent intent = new Intent();
										intent.setClass(context, MyPrescriptionActivity.class);
										context.startActivity(intent);
									
								} else //otherwise show second login activity dialog
								{
									// Started for a result with request code 200, which needs
									// context to be an Activity or the cast below throws
									// ClassCastException.
									Intent i = new Intent(context, SecondPwdActivity.class);
									i.putExtra("MyPrescriptionActivity", "MyPrescriptionActivity");
									((Activity) context).startActivityForResult(i, 200);
								}
							} else
							{
								// The failure message comes from settings and is used both in the
								// dialog and in the logged error detail
								// "ErrorCde=E90001;ErrorMsg=...".
								String connectionError = (String) PreferenceStore.getSetting(2, 
										"InternetConnectionFailedMessage", 4, context).getValue();
								//no network connection error dialog
								final Location location = new Location("A3001", "00003", connectionError, "00004", "ErrorCde=E90001;ErrorMsg="+connectionError);
								
								new DialogHandler(activity).showErrorDialog(location, "mSHRView");
								//refresh
								notifyDataSetChanged();
							}
							
							//update clickInProgress flag
							clickInProgress = false;
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					//set background color
					listViewItem.setBackgroundColor(Color.parseColor("#d4d4d4"));

					//set selected detailed view
					selectedGroup = groupPosition;
					// Stored so that the refresh below redraws this row grey and every other row
					// white.
					selectedChild = childPosition;

					//refresh view
					refresh();
				}

			}
		});
		
		// Reapplied on every draw so the highlight follows the stored positions rather than the
		// view.
		if(selectedChild == childPosition && selectedGroup == groupPosition)
			{
				listViewItem.setBackgroundColor(Color.parseColor("#d4d4d4"));
				
			}
		else
		{
			listViewItem.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		return convertView;
	}

    
    /**
     * Reloads the group's list into currentChildList, which getChild also writes, and returns its
     * size; 0 comes back only when that shared field was already null from an earlier lookup.
     */
    public int getChildrenCount(int groupPosition) {
		if(currentChildList != null)
		{
			String key = (String) groupKeys.get(groupPosition);
			currentChildList = (ArrayList) childrenByGroup.get(key);	
		} else return 0;
        
		return currentChildList.size();
    }

    /**
     * Returns the group's key string, or a boxed 0 when there is no key list.
     */
    public Object getGroup(int groupPosition) {
        Object group = null ;
        if(groupKeys != null)
        {
        	group = groupKeys.get(groupPosition);
        	return group;
        }
        
        return 0;
    }

    /**
     * When groupKeys is null this returns the last count it cached, 0 before any list has been
     * set.
     */
    public int getGroupCount() {
        if(groupKeys != null)
        {
        		
        		groupCount = groupKeys.size();
        		cachedGroupCount = groupKeys.size();
        }
        
        return groupCount;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike child rows, headers reuse convertView when one is given and only reset the title text
     * to the group key.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String group = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.section_header_layout, null);
        }
        TextView section = (TextView) convertView.findViewById(R.id.SectionTitle);
        section.setText(group);
        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Child clicks are handled by the listener set on each row's item view in getChildView.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    
	//--------------sup-routines------------------------

	public void refresh()
	{
		// Used after a click so that visible rows run getChildView again and pick up the new
		// highlight.
		notifyDataSetChanged();
	}
}
