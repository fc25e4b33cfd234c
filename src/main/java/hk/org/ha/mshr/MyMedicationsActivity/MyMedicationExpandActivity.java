/*
 * Shows the medication orders as an expandable list with one group per year. onCreate copies the
 * orders from MedicationStore.getNames and reads each order's year from its title through
 * MyMedicationsActivty.getYear. It builds a list of distinct years and maps each year to the
 * orders that carry it. The same year list and map feed a PrescriptionListAdapter, so a group
 * position in the view is also an index into groupNames. With no orders, an empty-state message
 * replaces the list, and screen entry, group expand and collapse, and finish are each reported
 * through submitRequest.
 */
package hk.org.ha.mshr.MyMedicationsActivity;

import app.core.LanguageSetting;
import app.core.LocalizationCache;
import app.config.PreferenceStore;
import app.drarevel.BaseActivity;
import app.medication.list.MedicationOrder;
import app.medication.list.MedicationStore;
import app.medication.list.PrescriptionListAdapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;
import java.util.HashMap;

public class MyMedicationExpandActivity extends BaseActivity
{

    private MedicationOrder medicationOrder = new MedicationOrder();
    private ArrayList medicationList = new ArrayList();
    private ArrayList filteredList = new ArrayList();
    private ArrayList allMedications = new ArrayList();
    /**
     * In this class it is used only to call getYear on order titles; it is never shown as a screen
     * here.
     */
    private MyMedicationsActivty medicationsActivity = new MyMedicationsActivty();
    /**
     * Holds the distinct years, one per group; the expand and collapse listeners index into it
     * with the position the view reports.
     */
    private ArrayList groupNames = new ArrayList();
    private String language = LocalizationCache.getLanguage();
    private LanguageSetting settings = new LanguageSetting(this);
    private ExpandableListView expandableListView;
    private ExpandableListAdapter adapter;
    private PrescriptionListAdapter groupAdapter;
    private TextView emptyView;
    private Toolbar toolbar;
    /**
     * Every event report in this class goes through this separate instance, not through this
     * activity's own submitRequest.
     */
    private BaseActivity logger = new BaseActivity();

    public MyMedicationExpandActivity()
    {
    }

    private void setupToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleTextView = (TextView)toolbar.findViewById(R.id.toolbarTitle);
        // The title text comes from the localized setting "MyMedications".
        titleTextView.setText((String)PreferenceStore.getSetting(2, "MyMedications", 4, this).getValue());
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        titleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primaryLight));
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
    }

    public void finish()
    {
        super.finish();
        // super.finish runs first, then the exit event is reported.
        logger.submitRequest("A1102", "00003", "");
    }

    /**
     * Only request code 200 with result 206 does anything, and it opens MyPrescriptionActivity;
     * other request codes return at once.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        case 200: 
            if(resultCode == 206)
            {
                Intent intent = new Intent();
                intent.setClass(this, MyPrescriptionActivity.class);
                startActivity(intent);
            }
            break;

        default:
            return;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medication_expand);
        setupToolbar();
        logger.submitRequest("A1102", "00000", "");

        // The user's stored language replaces the cached one and is handed to the adapters below.
        language = settings.getUserPrefLanguage();
        PreferenceStore.loadJsonObject(this);
        // A null store leaves medicationList as its empty starting list, which leads to the empty
        // view further down.
        if(MedicationStore.getNames() != null)
            medicationList = MedicationStore.getNames();
        if(medicationList.size() != 0)
        {
            for(int i = 0; i < medicationList.size(); i++)
            {
                allMedications.add((MedicationOrder)medicationList.get(i));
            }

            // filteredList becomes the same list object as allMedications, not a copy.
            filteredList = allMedications;
            ArrayList orderYears = new ArrayList();
            ArrayList remainingYears = new ArrayList();
            // orderYears and remainingYears start out identical, one year per order in list order.
            // The loop below shrinks remainingYears and leaves orderYears as it is.
            for(int i = 0; i < filteredList.size(); i++)
            {
                orderYears.add(medicationsActivity.getYear(((MedicationOrder)filteredList.get(i)).getTitle()));
                remainingYears.add(medicationsActivity.getYear(((MedicationOrder)filteredList.get(i)).getTitle()));
            }

            // Collect each year once: remainingYears drops duplicates until one is left
            for(int i = 0; i < orderYears.size(); i++)
            {
                // By the end of the inner loop, count is how many entries of remainingYears equal
                // this year and position is the index of the last of them.
                int count = 0;
                int position = 0;
                for(int j = 0; j < remainingYears.size(); j++)
                    if(((String)orderYears.get(i)).equals(remainingYears.get(j)))
                    {
                        count++;
                        position = j;
                    }

                // A year is added at its last occurrence. For example, years [2023, 2022, 2023]
                // remove one 2023 from remainingYears, then add 2022 and 2023, so the groups are
                // [2022, 2023].
                if(count == 1)
                    groupNames.add((String)orderYears.get(i));
                else
                    remainingYears.remove(position);
            }

        }
        expandableListView = (ExpandableListView)findViewById(R.id.expandableListView);
        HashMap childMap = new HashMap();
        // Each group collects, in list order, the orders whose title year equals its name; orders
        // from 2023, 2022 and 2023 give 2023 -> [first, third] and 2022 -> [second].
        for(int i = 0; i < groupNames.size(); i++)
        {
            ArrayList subChild = new ArrayList();
            for(int j = 0; j < filteredList.size(); j++)
                if(medicationsActivity.getYear(((MedicationOrder)filteredList.get(j)).getTitle()).equals((String)groupNames.get(i)))
                    subChild.add(filteredList.get(j));

            // The map is keyed by the year string, so the adapter can look up a group's children
            // by the group's name.
            childMap.put((String)groupNames.get(i), subChild);
        }

        if(filteredList.size() == 0)
        {
            // The empty view is looked up only in this
            // branch, so emptyView stays null when there are orders.
            expandableListView.setVisibility(View.GONE);
            emptyView = (TextView)findViewById(R.id.emptyView);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText((String)PreferenceStore.getSetting(2, "NoMedicationRecord", 4, this).getValue());
            // Text size is chosen from the screen density in dots per inch and the Item list
            // style.
            int densityDpi = getResources().getDisplayMetrics().densityDpi;
            applyTextSize(emptyView, densityDpi, BaseActivity.ListItemType.Item);
            emptyView.setTypeface(null, Typeface.ITALIC);
        } else
        {
            expandableListView.setVisibility(View.VISIBLE);
            // Two adapters are built from the same data, but only adapter is attached to the list
            // view.
            groupAdapter = new PrescriptionListAdapter(this, this, groupNames, childMap, filteredList, language);
            adapter = new PrescriptionListAdapter(this, this, groupNames, childMap, filteredList, language);
            expandableListView.setAdapter(adapter);
        }
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            public void onGroupExpand(int groupPosition)
            {
                // The year at the reported position is sent as "Open=" followed by the year, e.g.
                // "Open=2023"; collapse sends "Close=" the same way.
                logger.submitRequest("A1102", "00001", (new StringBuilder("Open=")).append((String)groupNames.get(groupPosition)).toString());
            }
        });
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            public void onGroupCollapse(int groupPosition)
            {
                logger.submitRequest("A1102", "00001", (new StringBuilder("Close=")).append((String)groupNames.get(groupPosition)).toString());
            }
        });
        // The scroll frame gets its icon views before it is bound to the expandable list.
        HAScrollFrame scrollFrame = (HAScrollFrame)findViewById(R.id.scrollFrame);
        HAScrollFrame.addIconViews(this, scrollFrame);
        HAScrollFrame.attachToListView(expandableListView);
    }

    /**
     * Every menu item is reported as handled by returning true; only the matching item id finishes
     * the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == 0x102002c)
            finish();
        return true;
    }

    public void onResume()
    {
        super.onResume();
    }
}
