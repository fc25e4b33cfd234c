/*
 * Shows one prescription chosen in MedicationStore as a list bound to MedicationListAdapter2. Both
 * order fields take the same stored selection, and its MOE order number is reported on entry. When
 * a child screen returns result 204 or 205 for request 200, DispensingRecordTask is started on the
 * thread pool for that order. clickAction forwards to openMedicationDetails on the helper adapter.
 */
package hk.org.ha.mshr.MyMedicationsActivity;

import app.config.PreferenceStore;
import app.core.LanguageSetting;
import app.core.LocalizationCache;
import app.drarevel.BaseActivity;
import app.medication.list.MedicationListAdapter2;
import app.medication.list.MedicationOrder;
import app.medication.list.MedicationStore;
import app.task.DispensingRecordTask;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

public class MyPrescriptionActivity extends BaseActivity
{

    private MedicationOrder prescriptionOrder = new MedicationOrder();
    private MedicationOrder orderDetails = new MedicationOrder();
    private String language = LocalizationCache.getLanguage();
    private LanguageSetting settings = new LanguageSetting(this);
    private MedicationListAdapter2 helper;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private Toolbar toolbar;
    private BaseActivity logger = new BaseActivity();
    /**
     * Cleared in the constructor and on every resume.
     */
    private boolean refreshPending;

    public MyPrescriptionActivity()
    {
        refreshPending = false;
    }

    private void setupToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleTextView = (TextView)toolbar.findViewById(R.id.toolbarTitle);
        titleTextView.setText((String)PreferenceStore.getSetting(2, "MyPrescription", 4, this).getValue());
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        titleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primaryLight));
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
    }

    /**
     * Calls the helper instance, which is a separate object from the adapter attached to the list.
     */
    public void clickAction(View view)
    {
        helper.openMedicationDetails();
    }

    public void finish()
    {
        super.finish();
        // super.finish runs first, then the exit event is reported.
        logger.submitRequest("A1103", "00002", "");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        case 200: 
            switch(resultCode)
            {
            case 204: 
            // Results 204 and 205 both reload the dispensing records for the current order.
            case 205: 
                (new DispensingRecordTask(this, prescriptionOrder)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                break;
            }
            break;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_prescription_activty);
        setupToolbar();
        language = settings.getUserPrefLanguage();
        prescriptionOrder = MedicationStore.getSelection();
        // Both fields hold what getSelection returns, and both are passed to each adapter.
        orderDetails = MedicationStore.getSelection();
        logger.submitRequest("A1103", "00000", (new StringBuilder("MOEOrderNo=")).append(prescriptionOrder.getMoeOrderNo()).toString());
        recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false leaves every touch unconsumed, so the list handles it as usual.
                return false;
            }
        });
        helper = new MedicationListAdapter2(prescriptionOrder, orderDetails, language, this, this);
        // A second instance built from the same arguments; this one is attached to the list.
        adapter = new MedicationListAdapter2(prescriptionOrder, orderDetails, language, this, this);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, 1, false));
        recyclerView.setAdapter(adapter);
        HAScrollFrame scrollFrame = (HAScrollFrame)findViewById(R.id.detailScrollFrame);
        HAScrollFrame.addIconViews(this, scrollFrame);
        HAScrollFrame.attachToRecyclerView(recyclerView);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == 0x102002c)
            finish();
        return true;
    }

    public void onResume()
    {
        super.onResume();
        // Each return to the front resets the flag to false.
        refreshPending = false;
    }

}
