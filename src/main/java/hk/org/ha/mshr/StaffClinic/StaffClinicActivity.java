/*
 * Shows the staff clinic list and lets the user book either for themselves or for a family member.
 * Tapping the dependent option fetches the staff type, a PAS flag and the dependent list in the
 * background. checkStaffTypeAndBook may then show a notice before chooseBookingPath opens a picker
 * or an explanatory dialog. Once a choice is settled, bindAdapter rebuilds the clinic adapter with
 * or without the dependent and mirrors the choice into the shared SessionState token and user id,
 * which refreshSelectionView reads back on resume. A result from a started screen either books the
 * clinic at selectedStaffIndex or reloads dependents.
 */
package hk.org.ha.mshr.StaffClinic;

import app.adapters.StaffClinicAdapter;

import app.analytics.model.SessionState;
import app.analytics.model.ClinicInfo;

import app.task.StaffClinicBookingTask;
import app.task.DependentLoader;

import app.core.PhoneCaller;
import app.core.DividerItemDecoration;
import app.core.AppUtils;

import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.config.PreferenceEntry;

import analytics.Analytics;
import data.HospitalDataStore;
import app.callback.JsonCallback;
import types.DisplayMode;

import app.drarevel.TimeoutActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two nested DialogFragments reach back into this activity through getActivity() and call its
 * protected methods and the selectedIndex field directly.
 */
public class StaffClinicActivity extends TimeoutActivity {
    
    /**
     * Set from the loader's isCS field: false when it is Y, true for any other value.
     */
    private Boolean notCsStaff = true;
    
    /**
     * True when the loader's notExistInPAS field is Y; while true, dependents are not parsed and
     * chooseBookingPath shows only the not-in-PAS dialog.
     */
    private Boolean notExistInPas = true;
    
    /**
     * Loaded once in onCreate and handed to every adapter that bindAdapter builds.
     */
    private List clinics;
    
    /**
     * Parallel to dependentIds: position i in both lists comes from the same JSON entry, so they
     * must always be filled and cleared together.
     */
    private ArrayList<String> dependentNames = new ArrayList<>();
    
    private ArrayList<String> dependentIds = new ArrayList<>();
    
    /**
     * Index into the two dependent lists, or -1 when booking for the user themself;
     * onActivityResult uses it to decide whether the booking carries dependent details.
     */
    private int selectedIndex = -1;
    
    private Toolbar toolbar;
    
    private LinearLayout myselfOption;
    
    private LinearLayout dependentOption;
    
    private LinearLayout optionContainer;
    
    private CryptoHelper cryptoHelper;
    
    /**
     * The icon and label views are looked up in refreshSelectionView, which runs from onResume, so
     * updateSelectionUi and the dependent click handler rely on a resume having happened first.
     */
    private ImageView myselfIcon;
    
    private ImageView dependentIcon;
    
    private TextView myselfLabel;
    
    private TextView dependentLabel;
   
    MyApplication app;
    
    List staffs;
    
    Resources resources;
    
    /**
     * Static, so it is shared by all instances; it is also written to the instance-state bundle so
     * a recreated activity books the same clinic row.
     */
    private static int selectedStaffIndex = -1; 
    
    StaffClinicAdapter adapter;

    RecyclerView recyclerView;

    private int widthLimit = 800;

    private int minSize = 140;

    private int maxSize = 910;

    /**
     * Preference key for the flag recording that the HA-staff notice was accepted.
     */
    private final String noticeKey = "FamilyMemberFirstNoticeForHAStaff";

    /**
     * Starts the background fetch; the lists are emptied first so nothing stale is shown while the
     * request runs.
     */
    private void loadDependents() {
        dependentNames.clear();
        dependentIds.clear();
        // Clearing again inside the callback means each completed load leaves only its own
        // dependents, even if another load finished in between.
        new DependentLoader(this,"StaffClinic",new JsonCallback() { @Override public void onResult(JSONObject json) {
                        dependentNames.clear();
                        dependentIds.clear();
                        try {
                            // getString throws JSONException when isCS or notExistInPAS is absent;
                            // that skips checkStaffTypeAndBook entirely, so the error is only
                            // logged and no dialog appears.
                            String isCSStaff = json.getString("isCS");
                            String isExistInPas = json.getString("notExistInPAS");
                            if(isCSStaff.equals("Y")) { notCsStaff = false; } else { notCsStaff = true; }
                            if(isExistInPas.equals("Y")) { notExistInPas = true; } else { notExistInPas = false; }
                            // Dependents are read only when the user exists in PAS. A missing
                            // dependents key or an empty array leaves both lists empty, which
                            // chooseBookingPath turns into the no-dependent dialog; an entry
                            // lacking a field stops the loop with earlier entries kept.
                            if(notExistInPas!=true) {
                                if(json.has("dependents")) {
                                    JSONArray array = json.getJSONArray("dependents");
                                    if(array.length()>0) {
                                        for(int i=0;i<array.length();i++) {
                                            JSONObject obj = array.getJSONObject(i);
                                            String dependentName = obj.getString("dependentName").toString();
                                            String dependentId = obj.getString("encryptedDependentID").toString();
                                            dependentNames.add(dependentName);
                                            dependentIds.add(dependentId);
                                        }
                                    }
                                }
                            }
                            
                            // Called only after the flags and lists are set, because the checks
                            // read them.
                            checkStaffTypeAndBook();
                        } catch (JSONException e) {
                            AppUtils.logError(e.toString());
                        }
                    }}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Redraws the toggle from the session token. A non-empty token means a dependent is chosen, so
     * its name becomes the dependent label in blue and myself turns grey; for example a token of B
     * shows B on the dependent side. An empty token restores both default labels with myself
     * highlighted.
     */
    private void refreshSelectionView() {
        myselfIcon = findViewById(R.id.imageViewMyselfIcon);
        dependentIcon = findViewById(R.id.imageViewDependentIcon);
        myselfLabel = findViewById(R.id.textViewMyselfLabel);
        dependentLabel = findViewById(R.id.textViewDependentLabel);
        String sToken = SessionState.getInstance().getToken();
        if(sToken.length()>0) {
            myselfIcon.setImageResource(R.drawable.icon_up_light);
            dependentIcon.setImageResource(R.drawable.icon_down_dark);
            myselfLabel.setTextColor(Color.rgb(85, 85, 85));
            myselfLabel.setText( (String) PreferenceStore.getSetting(2, "Myself", 4, this).getValue() );
            dependentLabel.setTextColor(Color.rgb(0, 122, 255));
            dependentLabel.setText(SessionState.getInstance().getToken());
        } else {
            myselfIcon.setImageResource(R.drawable.icon_down_light);
            dependentIcon.setImageResource(R.drawable.icon_up_dark);
            myselfLabel.setText( (String) PreferenceStore.getSetting(2, "Myself", 4, this).getValue() );
            myselfLabel.setTextColor(Color.rgb(0, 122, 255));
            dependentLabel.setText( (String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, this).getValue() );
            dependentLabel.setTextColor(Color.rgb(85, 85, 85));
        }
    }

    /**
     * Replaces the default title with the toolbar's own TextView and shows a back arrow.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TextView textViewTitle = (TextView) toolbar.findViewById(R.id.toolBarTitle);
        textViewTitle.setText( (String) PreferenceStore.getSetting(2, "HAStaffClinic", 4, this).getValue() );
        toolbar.setNavigationIcon(R.drawable.btn_back_selected);
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_background_color)); 
        textViewTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.toolbar_title_color)); 
    }
    
    /**
     * Uses standard Java serialization; writeObject throws NotSerializableException, an
     * IOException, when obj does not implement Serializable.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    /**
     * CS staff see their notice whenever no dependent is in the session token, since that dialog's
     * OK saves nothing; other staff see the HA notice only until they accept it once, after which
     * getFirstNoticeFlag sends them straight on.
     */
    protected void checkStaffTypeAndBook() {
        if (notCsStaff==false) {
            String sToken = SessionState.getInstance().getToken();
            if(sToken.length()==0) {
                showCsStaffDialog();
            } else { 
                chooseBookingPath();
            }
        } else {
            if (!getFirstNoticeFlag()) { 
                showHaStaffDialog();
            } else {
                chooseBookingPath();
            }
        }
    }

    /**
     * The PAS flag wins over the list: with notExistInPas true only the not-in-PAS dialog appears,
     * even if names were loaded. Otherwise one or more names opens the picker and an empty list
     * shows the no-dependent dialog.
     */
    protected void chooseBookingPath() {
        if(notExistInPas==true) { 
            showDependentNotInPasDialog();
        } else if(dependentNames.size() > 0) {  
            showDependentPicker();
        } else { 
            showNoDependentDialog();
        }
    }

    /**
     * Only the HA dialog's OK button calls this, always with true.
     */
    protected void saveFirstNotice(Boolean noticeFlag) {
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, noticeKey, noticeFlag), 2, this);
    }

    public void setStaffIndex(int i) { 
        selectedStaffIndex = i;
    }

    /**
     * Reads back the value saveFirstNotice stored under noticeKey.
     */
    protected Boolean getFirstNoticeFlag() {
        return (Boolean) PreferenceStore.getSetting(4, noticeKey, 2, this).getValue();
    }

    protected void bindAdapter(Boolean isWithDependent) {
        // Dependent mode needs an actual selection; isWithDependent true with selectedIndex -1
        // falls through to the self-booking adapter with N and empty strings.
        if(isWithDependent && selectedIndex>-1) {
            // The untrimmed name becomes the session token, matching the untrimmed names
            // showDependentPicker compares against, while the adapter and user id get trimmed
            // copies.
            SessionState.getInstance().setToken(dependentNames.get(selectedIndex));
            SessionState.getInstance().setUserId(dependentIds.get(selectedIndex).trim().toString());
            adapter = new StaffClinicAdapter(this, clinics, "Y", dependentIds.get(selectedIndex).trim().toString(), dependentNames.get(selectedIndex).trim().toString());
        } else { 
            adapter = new StaffClinicAdapter(this, clinics, "N", "", "");
        }
        final PhoneCaller phoneCaller = new PhoneCaller(this);
        // Single display mode is set only on devices with telephony; otherwise the adapter keeps
        // its own default mode.
        if(phoneCaller.hasTelephony()) {
            adapter.setDisplayMode(DisplayMode.Single);
        }
        // Setting a new adapter redraws the list for the new booking target.
        recyclerView.setAdapter(adapter);
    }

    protected void showCsStaffDialog()
    {
        final CsStaffWarningDialog csStaffDialog = new CsStaffWarningDialog();
        // Shown as a DialogFragment under a tag, unlike the plain AlertDialogs below.
        csStaffDialog.show(getSupportFragmentManager(), "csstaffs");
    }

    protected void showHaStaffDialog() 
    {
        final HaStaffWarningDialog haStaffDialog = new HaStaffWarningDialog();
        haStaffDialog.show(getSupportFragmentManager(), "hastaffs");
    }

    protected void showNoDependentDialog() 
    {
        // Its OK button returns to self booking: it resets the toggle and session, clears
        // selectedIndex and rebinds without a dependent.
        final AlertDialog noDependentDialog = new AlertDialog.Builder(this).create();
        Analytics.logEvent("A6001","00016","");
        noDependentDialog.setMessage( (String) PreferenceStore.getSetting(2, "BookForDependentNoDependent", 4, this).getValue() );        
        noDependentDialog.setButton(AlertDialog.BUTTON_POSITIVE, (String) PreferenceStore.getSetting(2, "OK", 4, this).getValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        updateSelectionUi("Myself");
                        selectedIndex = -1;
                        bindAdapter(false);
                        Analytics.logEvent("A6001","00017","");
                        noDependentDialog.dismiss();
                    }}); 
        noDependentDialog.show();
    }

    protected void showDependentNotInPasDialog() 
    { 
        // On OK it ends the same way as the no-dependent dialog, falling back to self booking.
        final AlertDialog notInPasDialog = new AlertDialog.Builder(this).create();
        Analytics.logEvent("A6001","00014","");
        notInPasDialog.setMessage( (String) PreferenceStore.getSetting(2, "DependentWithoutHKIDAndNotInPAS", 4, this).getValue() );        
        notInPasDialog.setButton(AlertDialog.BUTTON_POSITIVE, (String) PreferenceStore.getSetting(2, "OK", 4, this).getValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        updateSelectionUi("Myself");
                        selectedIndex = -1;
                        bindAdapter(false);
                        Analytics.logEvent("A6001","00015","");
                        notInPasDialog.dismiss();
                    }}); 
        notInPasDialog.show();
    }

    protected void showDependentPicker() 
    { 
        // Preselects the dependent whose name equals the session token; with duplicate names the
        // last match wins because the loop does not stop. For names A and B with token B,
        // selectedIndex becomes 1. With no match selectedIndex keeps its current value.
        for(int d =0;d<dependentNames.size();d++) {
            if(dependentNames.get(d).equals(SessionState.getInstance().getToken()) ) {
                selectedIndex = d;
            } 
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a row or press Cancel; both paths rebind the
        // adapter.
        builder.setCancelable(false);
        builder.setTitle( (String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, this).getValue() );
        // A checked index of -1 shows no row checked.
        builder.setSingleChoiceItems(dependentNames.toArray(new String[dependentNames.size()]), selectedIndex, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Picking a row commits at once: label, toggle, adapter and session all switch to that
            // dependent before the dialog closes.
            selectedIndex = which;
            TextView someLabel = findViewById(R.id.textViewDependentLabel);
            someLabel.setText(dependentNames.get(which).toString());
            updateSelectionUi("Dependent");
            bindAdapter(true);
            Analytics.logEvent("A6001","00010","EncryptedDependentID="+dependentIds.get(which).toString()+";DependentName="+dependentNames.get(which).toString());
            dialog.dismiss();
        }});
        builder.setNegativeButton( (String) PreferenceStore.getSetting(2, "Cancel", 4, this).getValue(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel keeps the earlier state: with no prior selection it falls back to self
                // booking, otherwise it redraws and rebinds the previously chosen dependent.
                if(selectedIndex<0) {
                    updateSelectionUi("Myself");
                    bindAdapter(false);
                } else { 
                    TextView someLabel = findViewById(R.id.textViewDependentLabel);
                    someLabel.setText(dependentNames.get(selectedIndex).toString());
                    updateSelectionUi("Dependent");
                    bindAdapter(true);
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 with RESULT_OK books the clinic at selectedStaffIndex, so setStaffIndex must
        // have been called first. Request 201 with 201 (the second password's sign-in answer; Back
        // gives RESULT_CANCELED) reloads dependents and reruns the staff-type checks.
        if(requestCode == 200) { 
            if (resultCode == RESULT_OK) { 
                staffs = HospitalDataStore.loadClinicList(this);
                // staffs is reloaded here rather than reusing clinics, so selectedStaffIndex must
                // refer to the same order the adapter showed.
                ClinicInfo aClinic = (ClinicInfo) staffs.get(selectedStaffIndex);
                String encryptedId = ""; 
                String dependentName = ""; 
                String useDependent = "N";
                // Dependent details go into the booking only while a dependent is selected;
                // otherwise the values stay N, empty and empty.
                if(selectedIndex>-1) { 
                    useDependent = "Y"; 
                    encryptedId = dependentIds.get(selectedIndex).trim().toString();
                    dependentName = dependentNames.get(selectedIndex).trim().toString();
                }
                final StaffClinicBookingTask bookingTask = new StaffClinicBookingTask(this, aClinic.getClinicCode(), aClinic.getHospitalCode(), aClinic, "StaffClinic", useDependent, encryptedId, dependentName, true, "");
                bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        } else if(requestCode == 201 && resultCode == 201) {
            // Reloading reruns the whole chain, from the loader callback through
            // checkStaffTypeAndBook.
            loadDependents();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the clinic row for a pending booking result after recreation; the static value
        // is kept when the bundle lacks the key.
        if (savedInstanceState != null) {
            selectedStaffIndex = savedInstanceState.getInt("selectedStaffIndex", selectedStaffIndex);
        }
        setContentView(R.layout.activity_staff_clinic);
        app = (MyApplication) this.getApplication();
        // Registers this instance with the application object so other code can reach it.
        app.setStaffClinicActivity(this);
        super.submitRequest("A6001","00000",""); 
        
        cryptoHelper = new CryptoHelper();
        
        optionContainer = findViewById(R.id.layoutBottomContainer);
        myselfOption = (LinearLayout) findViewById(R.id.layoutMyselfOption);
        myselfOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Choosing myself clears the session and selection before rebinding, so a later
                // booking result carries no dependent.
                updateSelectionUi("Myself");
                selectedIndex = -1;
                bindAdapter(false);
                Analytics.logEvent("A6001","00008","");
            }
        });
        dependentOption = (LinearLayout) findViewById(R.id.layoutDependentOption);
        dependentOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	// Switches the toggle look before the dependent list arrives and resets the label
            	// to the generic family-member text; the picker or a dialog follows once
            	// loadDependents returns.
            	updateSelectionUi("Dependent");
                dependentLabel.setText( (String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, StaffClinicActivity.this).getValue() ); 
                loadDependents(); 
                Analytics.logEvent("A6001","00009","");
            }
        });
        final HAScrollFrame scrollView = (HAScrollFrame) this.findViewById(R.id.scrollView1);
        HAScrollFrame.addIconViews(this, scrollView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Called before the adapter exists, so LinearLayoutManager keeps it as a pending position
        // applied at the first layout.
        layoutManager.scrollToPositionWithOffset(2, 0);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));
        resources = this.getResources();
        recyclerView.setItemAnimator(new DefaultItemAnimator()); 
        setupToolbar();
        // The clinic list must be loaded before bindAdapter, which passes it to the adapter.
        clinics = HospitalDataStore.loadClinicList(this);
        bindAdapter(false);
        HAScrollFrame.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps selectedStaffIndex across recreation so request 200 can still find its clinic.
        outState.putInt("selectedStaffIndex", selectedStaffIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return, setting up the view fields and redrawing the
        // toggle from the session token.
        refreshSelectionView();
    }

    /**
     * Any option other than Dependent counts as Myself. Only that branch touches SessionState,
     * clearing token and user id so later checks see no dependent; the Dependent branch changes
     * icons and colours only and leaves the labels to callers.
     */
    protected void updateSelectionUi(String option) 
    { 
        if(option.equals("Dependent")) {
            myselfIcon.setImageResource(R.drawable.icon_up_light);
            dependentIcon.setImageResource(R.drawable.icon_down_dark);
            myselfLabel.setTextColor(Color.rgb(85, 85, 85));
            dependentLabel.setTextColor(Color.rgb(0, 122, 255));
        } else {
            SessionState.getInstance().setToken(""); 
            SessionState.getInstance().setUserId("");
            myselfIcon.setImageResource(R.drawable.icon_down_light);
            dependentIcon.setImageResource(R.drawable.icon_up_dark);
            myselfLabel.setText( (String) PreferenceStore.getSetting(2, "Myself", 4, this).getValue() );
            myselfLabel.setTextColor(Color.rgb(0, 122, 255));
            dependentLabel.setText( (String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, this).getValue() );
            dependentLabel.setTextColor(Color.rgb(85, 85, 85));
        } 
    }

    /**
     * Shows the HA-staff notice; accepting it saves the flag that lets later dependent taps skip
     * this dialog.
     */
    public static class HaStaffWarningDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage( (String) PreferenceStore.getSetting(2, "BookForDependentEligableWarning", 4, this.requireActivity()).getValue() );        

            builder.setTitle( (String) PreferenceStore.getSetting(2, "ImportantNotice", 4, this.requireActivity()).getValue());
            Analytics.logEvent("A6001","00011","StaffType=HA");
            // OK saves the flag before continuing, so the notice is not shown again.
            builder.setPositiveButton( (String) PreferenceStore.getSetting(2, "OK", 4, this.requireActivity()).getValue(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                { 
                    Analytics.logEvent("A6001","00012","StaffType=HA");
                    ((StaffClinicActivity) HaStaffWarningDialog.this.getActivity()).saveFirstNotice(true);
                    ((StaffClinicActivity) HaStaffWarningDialog.this.getActivity()).chooseBookingPath();
                }});

            // Cancel drops the dependent flow and rebinds for self booking.
            builder.setNegativeButton( (String) PreferenceStore.getSetting(2, "Cancel", 4, this.requireActivity()).getValue(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { 
                    Analytics.logEvent("A6001","00013","StaffType=HA");
                    ((StaffClinicActivity) HaStaffWarningDialog.this.getActivity()).updateSelectionUi("Myself");
                    ((StaffClinicActivity) HaStaffWarningDialog.this.getActivity()).selectedIndex = -1; 
                    ((StaffClinicActivity) HaStaffWarningDialog.this.getActivity()).bindAdapter(false);
                }});
        
            return builder.create();
        }
    }
    
    /**
     * Shows the CS-staff notice with the same text as the HA one, but its OK saves no flag, so it
     * reappears whenever no dependent is held in the session.
     */
    public static class CsStaffWarningDialog extends DialogFragment
    {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage( (String) PreferenceStore.getSetting(2, "BookForDependentEligableWarning", 4, this.requireActivity()).getValue() );        

            builder.setTitle( (String) PreferenceStore.getSetting(2, "ImportantNotice", 4, this.requireActivity()).getValue());
            Analytics.logEvent("A6001","00011","StaffType=CS");
            builder.setPositiveButton( (String) PreferenceStore.getSetting(2, "OK", 4, this.requireActivity()).getValue(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                { 
                    Analytics.logEvent("A6001","00012","StaffType=CS");
                    ((StaffClinicActivity) CsStaffWarningDialog.this.getActivity()).chooseBookingPath();
                }});

            // Cancel drops the dependent flow and rebinds for self booking.
            builder.setNegativeButton( (String) PreferenceStore.getSetting(2, "Cancel", 4, this.requireActivity()).getValue(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { 
                    Analytics.logEvent("A6001","00013","StaffType=CS");
                    ((StaffClinicActivity) CsStaffWarningDialog.this.getActivity()).updateSelectionUi("Myself");
                    ((StaffClinicActivity) CsStaffWarningDialog.this.getActivity()).selectedIndex = -1; 
                    ((StaffClinicActivity) CsStaffWarningDialog.this.getActivity()).bindAdapter(false);
                }});
        
            return builder.create();
        }

    }

    /**
     * Ignores args and always submits this screen's fixed event values to the parent.
     */
    @Override 
    public void submitDefaults(String[] args) 
    { 
        super.submitDefaults(new String[] {"A6001","00001",""});
    }
}
