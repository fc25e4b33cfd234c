/*
 * Shows a two-page pager of appointments (page 0 past, page 1 future) and can switch between the
 * user's own appointments and a dependents list. Own appointments come from the launching intent
 * or from saved state. splitAppointments sorts them by comparing each appointment time with the
 * current time, then builds fresh list fragments. fetchAppointments parses a JSON response into
 * the dependent lists and switches apptMode to dependents; toolbar navigation in that mode
 * switches back. The LoginState logged-in flag, which onShowAllToggled writes, decides whether
 * fragments get every appointment or only those whose status is not "-1". splitAppointments must
 * run before setupViewPager, because the adapter is handed the fragments it creates.
 */
package hk.org.ha.mshr.MyAppointment;

import app.analytics.model.ClinicInfo;

import app.task.DependentAppointmentListTask;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.AppUtils;
import app.core.LanguageSetting;

import app.config.CryptoHelper;
import app.config.PreferenceStore;

import app.reminder.SessionGuardActivity;
import app.reminder.LoginState;
import app.reminder.SharedValueHolder;

import app.appointment.ApptListFragment;
import app.appointment.PastApptListFragment;

import app.model.Appointment;

import app.callback.JsonCallback;

import data.HospitalDataStore;

import listener.AppointmentListener;
import listener.AppointmentListener2;

import com.google.android.material.tabs.TabLayout;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApptFragActivity extends SessionGuardActivity implements AppointmentListener, AppointmentListener2 {
    /**
     * Static, so the selected page is shared by every instance and outlives a recreated activity;
     * it starts at 1 (the future page) and is written by onPause, page selection and
     * setCurrentTab.
     */
    private static int currentTab = 1;
    TextView messageView;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private final String posKey = "CurrentPos";
    private boolean initialFlag = true;
    /**
     * Stays empty unless the decrypted "HasDependentAppt" extra has non-blank text; both fragments
     * receive it on every rebuild or toggle.
     */
    private String dependentsFilter = "";
    private PastApptListFragment pastFragment;
    private ApptListFragment futureFragment;
    /**
     * 0 for own appointments, 1 for dependents; only setApptMode writes it, and it picks the
     * toolbar title, the request code prefix and which lists a toggle shows.
     */
    private int apptMode = 0;
    /**
     * Own appointments, filled from saved state and then replaced by the intent array when that
     * extra is present; fetchedAppointments holds the parsed dependents response.
     */
    private Appointment[] basicAppointments;
    private Appointment[] fetchedAppointments;
    ProgressBar progressBar;
    /**
     * Raw list of Appointment objects written to the saved state under "ArrayList" and read back
     * from it in onCreate.
     */
    private ArrayList selectedAppointments;

    private final int defaultMode = 0;
    private final int dependentsMode = 1;

    @Override
    public void showMessage(final String message) {
        // An empty message leaves the current text and visibility unchanged.
        if (this.messageView != null && !message.isEmpty()) {
            this.messageView.setText(message);
            this.messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void submitDefaults(String[] values) {
        // The values argument is not used: super always receives the same fixed triple, and the
        // follow-up request code depends on apptMode.
        super.submitDefaults(new String[]{"A5001", "00001", ""});
        if (this.apptMode == 0) {
            this.submitRequest("A5001", "00001", "");
        } else {
            this.submitRequest("A5004", "00001", "");
        }
        SharedValueHolder.setSharedValue(1);
    }
    /**
     * Eight lists, for own and dependent appointments, each split into past or future and all or
     * active. They are replaced with new objects rather than cleared, so a fragment still holding
     * an old list keeps its contents.
     */
    ArrayList pastAppts = new ArrayList();
    ArrayList futureAppts = new ArrayList();
    ArrayList pastActiveAppts = new ArrayList();
    ArrayList futureActiveAppts = new ArrayList();
    ArrayList dependentPastAppts = new ArrayList();
    ArrayList dependentFutureAppts = new ArrayList();
    ArrayList dependentPastActiveAppts = new ArrayList();
    ArrayList dependentFutureActiveAppts = new ArrayList();
    /**
     * An appointment is past only when now is strictly later than its time. One whose millisecond
     * value equals now counts as future. Example: a past appointment with status "-1" lands in
     * pastAppts but not pastActiveAppts.
     */
    private void splitAppointments() {
        pastAppts = new ArrayList();
        futureAppts = new ArrayList();
        pastActiveAppts = new ArrayList();
        futureActiveAppts = new ArrayList();
        // Split into past and upcoming; the "active" lists leave out entries whose status is "-1"
        if (basicAppointments != null){
            Date todayDate = new Date();
            for (int i = 0; i< basicAppointments.length; i++){
                if (todayDate.getTime() > basicAppointments[i].getApptDate().getTime()){
                    pastAppts.add(basicAppointments[i]);
                    if (! basicAppointments[i].getApptStatus().equals("-1")) {
                        pastActiveAppts.add(basicAppointments[i]);
                    }
                }else{
                    futureAppts.add(basicAppointments[i]);
                    if (! basicAppointments[i].getApptStatus().equals("-1")) {
                        futureActiveAppts.add(basicAppointments[i]);
                    }
                }
            }
        }

        // New fragment objects are created on each call, so any adapter built earlier still points
        // at the previous pair.
        this.pastFragment = new PastApptListFragment();
        this.pastFragment.setListener(this);
        this.futureFragment = new ApptListFragment();
        this.futureFragment.setListener(this);
        pastFragment.setMode("N");
        futureFragment.setMode("N");
        pastFragment.setFilter(dependentsFilter);
        futureFragment.setFilter(dependentsFilter);
        // The logged-in flag serves as the show-all switch: true gives the full lists, false the
        // lists without status "-1".
        if (LoginState.getInstance().getLoggedIn()) {
            pastFragment.setAppointments(pastAppts);
            futureFragment.setAppointments(futureAppts);
        } else {
            pastFragment.setAppointments(pastActiveAppts);
            futureFragment.setAppointments(futureActiveAppts);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Appointment appointment = (Appointment) data.getParcelableExtra("AppointmentBasic");
            }
        }
    }



    /**
     * Step order: restore saved state, reset to default mode, build the toolbar, apply intent
     * data, mark selected entries, read the filter, split, and only then build the pager from the
     * new fragments.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131492908);

        selectedAppointments = new ArrayList();
        // Saved appointments are restored first so that an intent array, read afterwards, takes
        // precedence over them.
        if (savedInstanceState != null){
            Parcelable[] apptBasicInfo = savedInstanceState.getParcelableArray("AppointmentBasic");
            if (apptBasicInfo != null) {
                this.basicAppointments = new Appointment[apptBasicInfo.length];
                for (int i = 0; i< apptBasicInfo.length; i++) {
                    this.basicAppointments[i] = (Appointment)apptBasicInfo[i];
                }
            }
            selectedAppointments = savedInstanceState.getParcelableArrayList("ArrayList");
        }

        setApptMode(defaultMode);
        setupToolbar();

        Intent inputIntent = this.getIntent();
        final Parcelable[] intentAppointments = inputIntent.getParcelableArrayExtra("AppointmentBasic");
        // Each intent appointment is copied into basicAppointments and also appended to
        // selectedAppointments.
        if (intentAppointments != null) {
            this.basicAppointments = new Appointment[intentAppointments.length];
            for (int i = 0; i< intentAppointments.length; i++) {
                this.basicAppointments[i] = (Appointment)intentAppointments[i];
                selectedAppointments.add((Appointment) intentAppointments[i]);
            }
        }
        // MyApplication.itemList is cast to strings and compared against each appointment's record
        // key; every match gets status 1. The check is a nested loop, so cost grows with both list
        // sizes.
        for (String selected : (ArrayList<String>) MyApplication.itemList) {
            for (Appointment appt : (ArrayList<Appointment>) selectedAppointments){
                if (appt.getRecordKey().equals(selected)) {
                    appt.setStatus(1);
                }
            }
        }

        // Any exception while decrypting is swallowed, leaving dependentsFilter at its earlier
        // value; whitespace-only output is ignored, and the stored value is trimmed.
        String signature = inputIntent.getStringExtra("HasDependentAppt");
        CryptoHelper crypto = new CryptoHelper();
        try {
            String deCodeString = crypto.decryptString(signature);
            if (deCodeString.trim().length()>0 ) {
                dependentsFilter = crypto.decryptString(signature).trim().toString();
            }
        }catch (Exception E) {}

        splitAppointments();
        setupViewPager();

        this.submitRequest("A5001", "00000", "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the pager position here lets setupViewPager reselect the same page the next time
        // it runs.
        this.currentTab = this.viewPager.getCurrentItem();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // basicAppointments may still be null if neither saved state nor the intent supplied any.
        outState.putParcelableArrayList("ArrayList", selectedAppointments);
        outState.putParcelableArray("AppointmentBasic", this.basicAppointments);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onShowAllToggled(final Boolean state) {
        String pastOrFuture = "";
        ArrayList pastAllAppointments = new ArrayList();
        ArrayList futureAllAppointments = new ArrayList();

        LoginState.getInstance().setLoggedIn(state);

        // Any tab index other than 0 is reported as "Future".
        if (this.currentTab == 0){
            pastOrFuture = "Past";
        } else {
            pastOrFuture = "Future";
        }
        String hasDependent = "N";

        if (state){
            if (apptMode == defaultMode){
                this.submitRequest("A5001", "00003", "From=Off;To=On;CurrentTab=" + pastOrFuture);
            }else{
                this.submitRequest("A5004", "00003", "From=Off;To=On;CurrentTab=" + pastOrFuture);
            }
        } else {
            if (apptMode == defaultMode){
                this.submitRequest("A5001", "00003", "From=On;To=Off;CurrentTab=" + pastOrFuture);
            }else{
                this.submitRequest("A5004", "00003", "From=On;To=Off;CurrentTab=" + pastOrFuture);
            }
        }

        // The fragments receive the activity's own list objects, not copies.
        if (apptMode == defaultMode) {
            if (state) {
                pastAllAppointments = this.pastAppts;
                futureAllAppointments = this.futureAppts;
                this.pastFragment.replaceAppointments(pastAllAppointments);
                this.futureFragment.replaceAppointments(futureAllAppointments);
            } else {
                pastAllAppointments = this.pastActiveAppts;
                futureAllAppointments = this.futureActiveAppts;
                this.pastFragment.replaceAppointments(pastAllAppointments);
                this.futureFragment.replaceAppointments(futureAllAppointments);
            }
            hasDependent = "N";
        } else {
            if (state) {
                pastAllAppointments = this.dependentPastAppts;
                futureAllAppointments = this.dependentFutureAppts;
                this.pastFragment.replaceAppointments(pastAllAppointments);
                this.futureFragment.replaceAppointments(futureAllAppointments);
            } else {
                pastAllAppointments = this.dependentPastActiveAppts;
                futureAllAppointments = this.dependentFutureActiveAppts;
                this.pastFragment.replaceAppointments(pastAllAppointments);
                this.futureFragment.replaceAppointments(futureAllAppointments);
            }
            hasDependent = "Y";
        }
        this.pastFragment.setFlag(state);
        this.futureFragment.setFlag(state);


        // Mode "Y" or "N" follows apptMode; the filter is passed again because fragments are not
        // rebuilt here.
        this.pastFragment.setMode(hasDependent);
        this.futureFragment.setMode(hasDependent);
        this.pastFragment.setFilter(dependentsFilter);
        this.futureFragment.setFilter(dependentsFilter);
        this.futureFragment.setFlag(state);

        // Because the adapter returns POSITION_NONE, this makes the pager treat both pages as
        // changed and fetch them again.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the task on the thread pool executor; the callback rebuilds the dependent lists. An
     * empty appointmentList changes nothing, leaving the activity in its current mode.
     */
    public void fetchAppointments(){
        new DependentAppointmentListTask(this, "", new JsonCallback() {
                @Override
                public void onResult(final JSONObject response) {
                    try {
                        JSONArray myAppointmentList = response.getJSONArray("appointmentList");

                        if (myAppointmentList.length() > 0){
                            fetchedAppointments = new Appointment[myAppointmentList.length()];
                            for (int i = 0; i < myAppointmentList.length(); i++) {
                                JSONObject apptJsonObject = myAppointmentList.getJSONObject(i);
                                // The language and date pattern are read again for every item.
                                // After NFKC normalization, "en" selects an English locale;
                                // anything else selects Traditional Chinese. The pattern comes
                                // from the "ApptDtm_DateTime_Format" setting.
                                String tmpLang = new LanguageSetting(MyApptFragActivity.this).getLanguage();
                                String normalizedString_tmpLang = Normalizer.normalize(tmpLang, Normalizer.Form.NFKC);
                                SimpleDateFormat sdf = null;
                                if (normalizedString_tmpLang.equals("en")) {
                                    sdf = new SimpleDateFormat(((String)PreferenceStore.getSetting( 2, "ApptDtm_DateTime_Format", 4, MyApptFragActivity.this).getValue()), Locale.ENGLISH);
                                } else {
                                    sdf = new SimpleDateFormat(((String)PreferenceStore.getSetting( 2, "ApptDtm_DateTime_Format", 4, MyApptFragActivity.this).getValue()), Locale.TRADITIONAL_CHINESE);
                                }
                                Appointment appointment = new Appointment(apptJsonObject, sdf);
                                String tmpClinicCode = myAppointmentList.getJSONObject(i).getString("clinicCode");
                                String tmpHospitalCode = myAppointmentList.getJSONObject(i).getString("hospitalCd");
                                // The clinic list is reloaded for each item. A match takes the
                                // first clinic whose hospital code equals the item's "hospitalCd",
                                // and the loop stops there.
                                List<ClinicInfo> clinicInfos = HospitalDataStore.loadClinicList(getApplicationContext());
                                // Without a clinic code, fall back to the first clinic of the same hospital
                                if (tmpClinicCode.equals("") || tmpClinicCode.equals(null)){
                                    for (int j = 0; j< clinicInfos.size(); j++){
                                        if (clinicInfos.get(j).getHospitalCode().equals(tmpHospitalCode)){
                                            tmpClinicCode = clinicInfos.get(j).getClinicCode();
                                            break;
                                        }
                                    }
                                }
                                appointment.setClinicCode(tmpClinicCode);

                                fetchedAppointments[i] = appointment;
                            }
                            String pastOrFuture = "";
                            if (currentTab == 0){
                                pastOrFuture = "Past";
                            } else {
                                pastOrFuture = "Future";
                            }
                            // Reports the page that was showing before the switch; currentTab is
                            // forced to 1 only further down.
                            submitRequest("A5001", "00004", "CurrentTab=" + pastOrFuture);
                            // Same past/future and status "-1" split as splitAppointments, applied
                            // to the parsed response.
                            dependentPastAppts = new ArrayList();
                            dependentPastActiveAppts = new ArrayList();
                            dependentFutureAppts = new ArrayList();
                            dependentFutureActiveAppts = new ArrayList();
                            if (fetchedAppointments != null) {
                                Date todayDate = new Date();
                                for (int i = 0; i < fetchedAppointments.length; i++) {
                                    if (todayDate.getTime() > fetchedAppointments[i].getApptDate().getTime()) {
                                        dependentPastAppts.add(fetchedAppointments[i]);
                                        if (!fetchedAppointments[i].getApptStatus().equals("-1")) {
                                            dependentPastActiveAppts.add(fetchedAppointments[i]);
                                        }

                                    } else {
                                        dependentFutureAppts.add(fetchedAppointments[i]);
                                        if (!fetchedAppointments[i].getApptStatus().equals("-1")) {
                                            dependentFutureActiveAppts.add(fetchedAppointments[i]);
                                        }
                                    }
                                }
                            }

                            // Uses replaceAppointments on the existing fragments instead of
                            // creating new ones, so the adapter's fragment list stays valid.
                            if (LoginState.getInstance().getLoggedIn()) {
                                pastFragment.replaceAppointments(dependentPastAppts);
                                futureFragment.replaceAppointments(dependentFutureAppts);
                            } else {
                                pastFragment.replaceAppointments(dependentPastActiveAppts);
                                futureFragment.replaceAppointments(dependentFutureActiveAppts);
                            }
                            pastFragment.setMode("Y");
                            futureFragment.setMode("Y");
                            // The mode must be set before setupToolbar, which picks the title and
                            // back behaviour from apptMode.
                            setApptMode(dependentsMode);
                            setupToolbar();
                            TabLayout tabLayout = (TabLayout) findViewById(R.id.myAppointmentTabLayout);
                            tabLayout.setSelectedTabIndicatorColor(Color.rgb(201, 67, 16));
                            tabLayout.setTabTextColors(Color.rgb(128, 128, 128), Color.rgb(201, 67, 16));
                            pagerAdapter.notifyDataSetChanged();
                            // The future page is forced; the 10 ms post lets the adapter refresh
                            // before the pager moves and the second request is sent.
                            MyApptFragActivity.setCurrentTab(1);
                            viewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    submitRequest("A5004", "00000", "");
                                    viewPager.setCurrentItem(currentTab, true);
                                }
                            }, 10);
                        }
                    } catch (JSONException e) {
                        AppUtils.logError(e.toString());
                    }
                }
            })
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Serves the two fragments given through setFragments, which must be called before the pager
     * asks for any page; getCount is fixed at 2, matching tabTitles.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        private List fragments;
        final int pageCount = 2;
        private String tabTitles[] = new String[] { "Past", "Future" };

        public TabPagerAdapter(final FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return 2;
        }
        @Override
        public Fragment getItem(final int position) {
            return (Fragment)this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Each English title in tabTitles is used as a settings key, and the stored text is
            // shown as the tab label.
            return (CharSequence)((String)PreferenceStore.getSetting( 2, this.tabTitles[position], 4, MyApptFragActivity.this).getValue());
        }

        public void setFragments(final List fragments) {
            this.fragments = fragments;
        }

        // POSITION_NONE, so pages are recreated on every data change
        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }
    }



    /**
     * These static helpers let the anonymous listeners reach fields through an explicit activity
     * reference; setCurrentTab and setCurrentTabIndex both write the same static field.
     */
    private static int getCurrentTab() {
        return currentTab;
    }

    private static PastApptListFragment getPastFragment(MyApptFragActivity activity) {
        return activity.pastFragment;
    }

    private static TabPagerAdapter getPagerAdapter(MyApptFragActivity activity) {
        return activity.pagerAdapter;
    }

    private static ViewPager getViewPager(MyApptFragActivity activity) {
        return activity.viewPager;
    }

    private static ApptListFragment getFutureFragment(MyApptFragActivity activity) {
        return activity.futureFragment;
    }

    public static void setCurrentTab(int value) {
        currentTab = value;
    }

    private static void setCurrentTabIndex(int position) {
        currentTab = position;
    }

    private static int getApptMode(MyApptFragActivity activity) {
        return activity.apptMode;
    }


    /**
     * Requires pastFragment and futureFragment from splitAppointments; the adapter stores their
     * references at this moment.
     */
    public void setupViewPager() {
        FragmentManager fm = this.getSupportFragmentManager();
        this.viewPager = (ViewPager)this.findViewById(R.id.hklRegFormPager);
        pagerAdapter = new TabPagerAdapter(fm);
        List fragments = new ArrayList();
        fragments.add(this.pastFragment);
        fragments.add(this.futureFragment);
        pagerAdapter.setFragments(fragments);
        pagerAdapter.notifyDataSetChanged();
        this.viewPager.setAdapter((FragmentPagerAdapter)pagerAdapter);

        // Posted with a 10 ms delay so the adapter is attached before the saved page index is
        // reselected.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(getCurrentTab(), true);
            }
        }, 10);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Each page change stores the index and refreshes the adapter, which with
            // POSITION_NONE rebuilds the pages on every swipe.
            @Override
            public void onPageSelected(int position) {
                MyApptFragActivity.setCurrentTabIndex(position);
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });

        // The container is shown if it is gone and then hidden 200 ms later in every case.
        final LinearLayout slayout = (LinearLayout)this.findViewById(R.id.tabLayoutContainer);
        if (slayout.getVisibility() == View.GONE) {
            slayout.setVisibility(View.VISIBLE);
        }
        slayout.postDelayed(new Runnable() {
                                public void run() {
                                    (slayout).setVisibility(View.GONE);
                                }
        }, 200);

        TabLayout tabLayout = (TabLayout)this.findViewById(R.id.myAppointmentTabLayout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab labels come from getPageTitle, so setupWithViewPager must run after the adapter is
        // set.
        tabLayout.setupWithViewPager(this.viewPager);

    }


    /**
     * defaultMode and dependentsMode are final with constant values, which lets them serve as case
     * labels. Any other value falls back to default, so setApptMode(5) stores 0.
     */
    public void setApptMode(int apptMode) {
        switch(apptMode){
            case defaultMode:
                this.apptMode = defaultMode;
                break;
            case dependentsMode:
                this.apptMode = dependentsMode;
                break;
            default:
                this.apptMode = defaultMode;
                break;
        }
    }

    /**
     * Called again on every mode switch: it re-registers the toolbar as the action bar, reassigns
     * progressBar, and replaces the navigation listener.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        TextView tv = toolbar.findViewById(R.id.title);

        // Both titles come from settings keys, chosen by apptMode; the text size is 20 in both
        // cases.
        if (this.apptMode == dependentsMode){
            tv.setText((String) PreferenceStore.getSetting( 2, "DependentsApptBookedByMe", 4, this).getValue());
            tv.setTextSize(20);
        } else {
            tv.setText((String) PreferenceStore.getSetting( 2, "MyAppointmentItems", 4, this).getValue());
            tv.setTextSize(20);

        }

        toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), 2131099652));
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), 2131099733));
        // Reads apptMode when clicked, not when the listener is attached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View v) {
                                                    SharedValueHolder.setSharedValue(1);
                                                    // In default mode the activity finishes after
                                                    // sending the request.
                                                    if (getApptMode(MyApptFragActivity.this) == defaultMode){
                                                        submitRequest("A5001", "00001", "");
                                                        Intent intent = new Intent();
                                                        intent.setClass(MyApptFragActivity.this, MSHRViewActivity.class);
                                                        finish();
                                                    }else{
                                                        // Leave the dependents view and go back to the user's own appointments
                                                        submitRequest("A5004", "00001", "");
                                                        if (LoginState.getInstance().getLoggedIn()) {
                                                            // Unlike fetchAppointments, this uses
                                                            // setAppointments with the own lists chosen by the
                                                            // same logged-in flag.
                                                            getPastFragment(MyApptFragActivity.this).setAppointments(pastAppts);
                                                            getFutureFragment(MyApptFragActivity.this).setAppointments(futureAppts);
                                                        } else {
                                                            getPastFragment(MyApptFragActivity.this).setAppointments(pastActiveAppts);
                                                            getFutureFragment(MyApptFragActivity.this).setAppointments(futureActiveAppts);
                                                        }
                                                        getPastFragment(MyApptFragActivity.this).setMode("N");
                                                        getFutureFragment(MyApptFragActivity.this).setMode("N");
                                                        // Mode must return to default before setupToolbar so
                                                        // the title and the next click follow the
                                                        // own-appointments branch.
                                                        setApptMode(defaultMode);
                                                        setupToolbar();

                                                        TabLayout tabLayout = (TabLayout)findViewById(R.id.myAppointmentTabLayout);
                                                        // Restores the tab colours that fetchAppointments
                                                        // changed to rgb(201, 67, 16) for the dependents
                                                        // view.
                                                        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#F57A3C"));
                                                        tabLayout.setTabTextColors(Color.rgb(128, 128, 128) , Color.parseColor("#F57A3C"));
                                                        getPagerAdapter(MyApptFragActivity.this).notifyDataSetChanged();
                                                        // As in fetchAppointments, the future page is forced
                                                        // and then selected after a 10 ms delay so the
                                                        // refreshed adapter is in place.
                                                        MyApptFragActivity.setCurrentTab(1);
                                                        getViewPager(MyApptFragActivity.this).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                getViewPager(MyApptFragActivity.this).setCurrentItem(currentTab, true);
                                                            }
                                                        }, 10);
                                                    }
                                                }
        });



    }
}
