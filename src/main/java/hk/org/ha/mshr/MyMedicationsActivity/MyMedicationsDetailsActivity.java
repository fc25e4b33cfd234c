/*
 * Shows one medication order's details together with its dispensing records. onCreate reads the
 * selected order and its PrescriptionGroup list from MedicationSession. It flattens every
 * PrescriptionItem of every group into seven parallel lists stored in one DispensingData, and
 * builds a three-entry header from the order's title, localized text and instructions. Both go to
 * a DispensingDetailsAdapter, which is kept in detailAdapter so that a later result from a child
 * screen can reopen its drug details dialog. Entry is reported with the order's MOE order number,
 * and finish reports an exit event.
 */
package hk.org.ha.mshr.MyMedicationsActivity;

import app.core.LanguageSetting;
import app.core.LocalizationCache;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.drarevel.BaseActivity;
import app.medication.list.DispensingData;
import app.medication.list.DispensingDetailsAdapter;
import app.medication.list.MedicationOrder;
import app.medication.list.MedicationSession;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.text.Normalizer;
import java.util.ArrayList;

public class MyMedicationsDetailsActivity extends BaseActivity
{

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Starting instances only; onCreate replaces both with the adapter it builds.
     */
    private RecyclerView.Adapter adapter = new DispensingDetailsAdapter();
    private DispensingDetailsAdapter detailAdapter = new DispensingDetailsAdapter();
    private MedicationOrder order = new MedicationOrder();
    private MedicationOrder previousOrder = new MedicationOrder();
    private ArrayList groupItems = new ArrayList();
    /**
     * This is what the adapter receives, even when the session has no items and the loop never
     * runs.
     */
    private DispensingData groupItem = new DispensingData();
    private DispensingData sectionA = new DispensingData();
    private DispensingData sectionB = new DispensingData();
    private ArrayList headerItems = new ArrayList();
    private ArrayList dosageList = new ArrayList();
    private ArrayList drugNames = new ArrayList();
    private ArrayList frequencyList = new ArrayList();
    private ArrayList groupKeys = new ArrayList();
    private ArrayList quantityList = new ArrayList();
    private ArrayList instructionList = new ArrayList();
    private ArrayList remarkList = new ArrayList();
    private String language = LocalizationCache.getLanguage();
    private LanguageSetting settings = new LanguageSetting(this);
    private ArrayList prescriptionGroups = new ArrayList();
    private ArrayList pendingGroups = null;
    /**
     * Kept as a helper instance; it is not shown as a screen from here.
     */
    private MyMedicationsActivty medicationsActivity = new MyMedicationsActivty();
    private Toolbar toolbar;
    private BaseActivity logger = new BaseActivity();

    public MyMedicationsDetailsActivity()
    {
    }

    private void setupToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleTextView = (TextView)toolbar.findViewById(R.id.toolbarTitle);
        titleTextView.setText((String)PreferenceStore.getSetting(2, "MyMedicationsDetails", 4, this).getValue());
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        titleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primaryLight));
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.primary));
    }

    public void finish()
    {
        super.finish();
        // super.finish runs first, then the exit event is reported.
        logger.submitRequest("A1104", "00005", "");
    }

    /**
     * For request 200, result 207 reopens the drug details dialog at the index the adapter last
     * recorded as selected.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        case 200: 
            switch(resultCode)
            {
            case 207: 
                detailAdapter.showDrugDetailsDialog(detailAdapter.getSelectedIndex());
                break;
            }
            break;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_medications_details);
        setupToolbar();
        language = settings.getUserPrefLanguage();
        new Intent();
        Intent caller = getIntent();
        CryptoHelper helper = new CryptoHelper();
        if(caller != null && getIntent().getExtras() != null)
            helper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("isSuccess"), Normalizer.Form.NFKC));
        if(order != null)
        {
            // The selected order comes from MedicationSession and is used below for the header and
            // the entry report.
            order = MedicationSession.getSelection();
            if(MedicationSession.getItems() != null)
            {
                prescriptionGroups = MedicationSession.getItems();
                // For each group, each item adds exactly one entry to each of the seven lists, so
                // one index refers to the same item in all of them; groups with 2 and 3 items give
                // lists of 5, and the first two entries share the first group's order date.
                for(int i = 0; i < prescriptionGroups.size(); i++)
                {
                    for(int j = 0; j < ((PrescriptionGroup)prescriptionGroups.get(i)).getItems().size(); j++)
                    {
                        // A new DispensingData is made for each item, and only the one left after
                        // the last item receives the lists below.
                        groupItem = new DispensingData();
                        dosageList.add(((PrescriptionGroup.PrescriptionItem)((PrescriptionGroup)prescriptionGroups.get(i)).getItems().get(j)).getDrugName());
                        frequencyList.add(((PrescriptionGroup.PrescriptionItem)((PrescriptionGroup)prescriptionGroups.get(i)).getItems().get(j)).getInstruction());
                        groupKeys.add(((PrescriptionGroup)prescriptionGroups.get(i)).getOrderDate());
                        quantityList.add(((PrescriptionGroup.PrescriptionItem)((PrescriptionGroup)prescriptionGroups.get(i)).getItems().get(j)).getDrugName());
                        drugNames.add(((PrescriptionGroup.PrescriptionItem)((PrescriptionGroup)prescriptionGroups.get(i)).getItems().get(j)).getInstruction());
                        instructionList.add(((PrescriptionGroup.PrescriptionItem)((PrescriptionGroup)prescriptionGroups.get(i)).getItems().get(j)).getQuantity());
                        remarkList.add(((PrescriptionGroup.PrescriptionItem)((PrescriptionGroup)prescriptionGroups.get(i)).getItems().get(j)).getFrequency());
                    }

                }

                // The lists hold, going by what was added: dosageList drug names, frequencyList
                // instructions, groupKeys order dates, quantityList drug names, drugNames
                // instructions, instructionList quantities and remarkList frequencies.
                groupItem.setDrugNames(dosageList);
                groupItem.setDosages(frequencyList);
                groupItem.setDispenseDates(groupKeys);
                groupItem.setTitles(quantityList);
                groupItem.setExtras(drugNames);
                groupItem.setNotes(instructionList);
                groupItem.setHtmlContents(remarkList);
                groupItems.add(groupItem);
            }
        }
        String replacedString = null;
        String html = "";
        // Any language other than "en" gets the Chinese text.
        if(language.equals("en"))
            html = order.getEnglishText();
        else
            html = order.getChineseText();
        // Every "mSHRHA" in the text is replaced with the localized "HospitalAuthority" value.
        replacedString = html.replace("mSHRHA", (String)PreferenceStore.getSetting(2, "HospitalAuthority", 4, this).getValue());
        // The adapter receives the header in this order: title, localized text, instructions.
        headerItems.add(order.getTitle());
        headerItems.add(replacedString);
        headerItems.add(order.getInstructions());
        logger.submitRequest("A1104", "00000", (new StringBuilder("MOEOrderNo=")).append(order.getMoeOrderNo()).toString());
        recyclerView = (RecyclerView)findViewById(R.id.detailListView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // detailAdapter and adapter end up as the same object, which is how onActivityResult
        // reaches the adapter on screen.
        detailAdapter = new DispensingDetailsAdapter(headerItems, groupItem, language, this, this);
        adapter = detailAdapter;
        recyclerView.setAdapter(adapter);
        HAScrollFrame scrollFrame = (HAScrollFrame)findViewById(R.id.detailScrollFrame);
        HAScrollFrame.addIconViews(this, scrollFrame);
        HAScrollFrame.attachToRecyclerView(recyclerView);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the matching item id finishes the screen; every item is reported as handled.
        if(item.getItemId() == 0x102002c)
            finish();
        return true;
    }
}
