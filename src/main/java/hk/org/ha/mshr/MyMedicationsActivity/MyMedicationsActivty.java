/*
 * Shows the recent medication list and provides date helpers that other screens in this package
 * reuse. onCreate takes the recent and full order lists from MedicationStore only when the
 * launching intent carries extras, then binds a MedicationListAdapter to the recycler view. An
 * empty recent list switches to an adapter that also shows a warning built from the configured
 * prescription period. getYear and formatMedicationDate parse the fixed "yyyy-MM-dd HH:mm:ss"
 * form, and compareWithImplementDate compares such a date with a configured cut-over date. Results
 * from child screens either rerun the prescription download task or open MyPrescriptionActivity.
 */
package hk.org.ha.mshr.MyMedicationsActivity;

import app.core.LanguageSetting;
import app.core.LocalizationCache;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.drarevel.BaseActivity;
import app.medication.list.MedicationListAdapter;
import app.medication.list.MedicationOrder;
import app.medication.list.MedicationStore;
import app.task.GetPrescriptionTask;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.AsyncTask;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyMedicationsActivty extends BaseActivity
{

    private MedicationOrder medicationOrder = new MedicationOrder();
    private ArrayList medicationList = new ArrayList();
    private ArrayList pendingList = new ArrayList();
    private ArrayList recentList = new ArrayList();
    private String language = LocalizationCache.getLanguage();
    private LanguageSetting settings = new LanguageSetting(this);
    private ArrayList recentMedications = new ArrayList();
    /**
     * Stays null unless the launching intent has extras.
     */
    private ArrayList allMedications = null;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private MedicationListAdapter fullAdapter;
    /**
     * Default period text; it is replaced from settings only when there are no recent records.
     */
    private String periodDays = "180";
    Toolbar toolbar;

    public MyMedicationsActivty()
    {
    }

    private void setupToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleTextView = (TextView)toolbar.findViewById(R.id.toolbarTitle);
        titleTextView.setText((String)PreferenceStore.getSetting(2, "MyMedications", 4, this).getValue());
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        // Toolbar back navigation reports the exit event before finishing, the same as
        // onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                submitRequest("A1101", "00003", "");
                finish();
            }
        });
        titleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primaryLight));
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
    }

    public void finish()
    {
        super.finish();
    }

    /**
     * Returns Date.compareTo of the given date against the setting FULL_PMS_IMPLEMENT_DATE: -1
     * when earlier, 0 when equal, 1 when later. The input uses the fixed pattern, while the
     * setting is parsed in Locale.US with a pattern that is also read from settings. If either
     * parse fails, compare keeps its starting value and 10 is returned, a value Date.compareTo
     * never gives; for example "2019-05-01 10:00:00" against a later setting gives -1.
     */
    public int compareWithImplementDate(String date)
    {
        String fullPMSimplementDate = (String)PreferenceStore.getSetting(2, "FULL_PMS_IMPLEMENT_DATE", 3, this).getValue();
        SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat((String)PreferenceStore.getSetting(2, "DATETIME_FULL_PMS_IMPLEMENT_DATE_DATE_FORMAT", 3, this).getValue(), Locale.US);
        int compare = 10;
        try
        {
            Date d = originalDateFormat.parse(date);
            Date fullDate = formatter.parse(fullPMSimplementDate);
            compare = d.compareTo(fullDate);
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        if(compare != 10)
            return compare;
        else
            return 10;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss". On a parse failure, e.g. a record without a date, the result
     * is empty.
     */
    public String formatMedicationDate(String date, String noTimeString, Context context)
    {
        SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try
        {
            d = originalDateFormat.parse(date);
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        if(d == null)
            return "";
        // The output pattern comes from the localized setting "DateTime_Medication_Date_Format",
        // read through the given context rather than this activity.
        return BaseActivity.formatDate(context, d, (String)PreferenceStore.getSetting(2, "DateTime_Medication_Date_Format", 4, context).getValue());
    }

    /**
     * Returns the four-digit year of a "yyyy-MM-dd HH:mm:ss" string; "2023-07-15 09:30:00" gives
     * "2023". MyMedicationExpandActivity groups its orders by this value.
     */
    public String getYear(String str)
    {
        SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try
        {
            d = originalDateFormat.parse(str);
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy");
        String date = newDateFormat.format(d);
        return date;
    }

    /**
     * For request code 200, result 204 starts GetPrescriptionTask with "Y" on the thread pool
     * executor and result 206 opens MyPrescriptionActivity; any other code does nothing beyond the
     * superclass call.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        case 200: 
            switch(resultCode)
            {
            case 204: 
                (new GetPrescriptionTask(this, "Y")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                break;

            case 206: 
                Intent intent = new Intent();
                intent.setClass(this, MyPrescriptionActivity.class);
                startActivity(intent);
                break;
            }
            break;
        }
    }

    public void onBackPressed()
    {
        submitRequest("A1101", "00003", "");
        finish();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medications_activty);
        setupToolbar();
        submitRequest("A1101", "00000", "");
        language = settings.getUserPrefLanguage();
        Intent caller = getIntent();
        CryptoHelper helper = new CryptoHelper();
        if(caller != null && getIntent().getExtras() != null)
        {
            helper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("isSuccess"), Normalizer.Form.NFKC));
            allMedications = new ArrayList();
            // getItems fills allMedications and getNames fills the recent list, both from
            // MedicationStore.
            allMedications = MedicationStore.getItems();
            recentMedications = MedicationStore.getNames();
            caller.getStringExtra("isSuccess");
        }
        recyclerView = (RecyclerView)findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        // With splitting off, a multi-touch gesture is not split across two rows.
        recyclerView.setMotionEventSplittingEnabled(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // recentList is the same list object as recentMedications, so the adapter receives one
        // list in two arguments.
        recentList = recentMedications;
        // This branch covers both an empty store list and a launch without extras, since
        // recentMedications then keeps its empty starting list.
        if(recentList.size() == 0)
        {
            periodDays = (String)PreferenceStore.getSetting(2, "SHOW_ALL_PRESCRIPTION_PERIOD", 3, this).getValue();
            // Each "%@" in the localized message is replaced by the period, so a period setting of
            // "180" puts 180 into the warning.
            String warningText = ((String)PreferenceStore.getSetting(2, "NoRecentMedicationRecord", 4, this).getValue()).replace("%@", periodDays);
            adapter = new MedicationListAdapter(this, recentMedications, recentList, language, warningText, this);
        } else
        {
            // fullAdapter is built but only adapter is attached to the view.
            fullAdapter = new MedicationListAdapter(this, recentMedications, recentList, language, this);
            adapter = new MedicationListAdapter(this, recentMedications, recentList, language, this);
        }
        recyclerView.setAdapter(adapter);
        HAScrollFrame scrollFrame = (HAScrollFrame)findViewById(R.id.scrollFrame);
        HAScrollFrame.addIconViews(this, scrollFrame);
        HAScrollFrame.attachToRecyclerView(recyclerView);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == 0x102002c)
            finish();
        return true;
    }

    /**
     * adapter is set in onCreate, which the platform runs before onResume, so it is not null here.
     */
    public void onResume()
    {
        super.onResume();
        // The rows are redrawn every time the screen comes back to the front.
        adapter.notifyDataSetChanged();
    }
}
