/*
 * Runs the staff clinic booking screen. A fragment area switches between the clinic list and a
 * clinic detail page, the toolbar takes its colour and title from the selected service, and a
 * bottom navigation bar sets whether a booking is for the user or for a dependent. Picking the
 * dependent tab fetches dependents through DependentLoader; checkStaffAndProceed and
 * proceedToBooking then show a notice, a message or a picker, and openBookingFor rebuilds the
 * fragment arguments and calls navigateTo. The chosen dependent is held in selectedDependentIndex
 * and in the SessionState singleton (token holds the name, userId the encrypted id), where
 * updateMenuTitles, bookClinic and the booking tasks read it back. An "Entry" extra in the
 * launching intent can switch the screen into an amend mode tied to an existing appointment.
 */
package hk.org.ha.mshr.StaffClinic;

import app.model.AppointmentDetail;

import app.analytics.model.ClinicInfo;
import app.analytics.model.Department;
import app.analytics.model.Location;
import app.analytics.model.SessionState;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;

import app.core.AppUtils;
import app.core.IntentWrapper;

import app.dialogs.DialogHandler;

import app.drarevel.BaseActivity;

import app.task.DependentLoader;
import app.task.StaffClinicBookingTask;
import app.task.StartDependentBookingTask;

import analytics.Analytics;

import data.HospitalDataStore;

import app.callback.ResultCallback;

import app.callback.JsonCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as listener for both the list and the detail fragment; onAttachFragment registers it on
 * each fragment as that fragment attaches.
 */
public class StaffClinicMasterActivity extends BaseActivity implements StaffClinicListFragment.ClinicListener, StaffClinicDetailFragment.DetailListener {

    private BottomNavigationView bottomNavigation;
    private Toolbar toolbar;
    private String staffClinicServiceId;
    String clinicShortName;
    String[] encryptedStaffItem;
    /**
     * Clinic item rebuilt in onCreate from an encrypted, serialized intent extra and handed to the
     * detail page.
     */
    private ClinicInfo staffClinicItem;
    /**
     * Set only in amend mode; its dependent name drives the menu shape, the dependent tab title
     * and the dependent flag for amend bookings.
     */
    AppointmentDetail appointmentDetail;
    private String hospitalName;
    /**
     * Holds the callback from the most recent checkAccess call; onActivityResult answers it for
     * request code 203, and a later checkAccess replaces it.
     */
    private ResultCallback remarkCallback;
    /**
     * Mode that openBookingFor passes to navigateTo: -1 places or refreshes the list, and 10 (set
     * by clearFragmentState) pops the detail page, after which navigateTo sets it back to -1.
     */
    private int pendingFragmentState = -1;
    private final String firstNoticeKey = "FamilyMemberFirstNoticeForHAStaff";
    /**
     * Both start true and are overwritten from the "isCS" and "notExistInPAS" flags of every
     * loadDependents response; isCS "Y" makes notCsStaff false, and notExistInPAS "Y" sends
     * proceedToBooking to the no-HKID message.
     */
    private Boolean notCsStaff = true, notExistInPas = true;

    /**
     * Parallel lists: position i in dependentNames belongs to position i in encryptedDependentIds.
     * loadDependents clears and refills both, and selectedDependentIndex indexes both.
     */
    private ArrayList<String> dependentNames = new ArrayList<>();
    private ArrayList<String> encryptedDependentIds = new ArrayList<>();
    /**
     * Obtained while the activity object is built, before onCreate; bookClinic uses it for the
     * network and login checks.
     */
    AppUtils appUtils = AppUtils.getInstance(this);
    private String dependentName = "";
    private String isForDependent = "";
    private String encryptedDependentId = "";
    private String appointmentMode = "new";
    /**
     * currentIndex mirrors the SessionState login status through setCurrentIndex.
     * selectedDependentIndex is -1 when booking for the user; otherwise it is a position in the
     * two dependent lists.
     */
    private int currentIndex = -1, selectedDependentIndex = -1;
    /**
     * listShown starts "Y" and becomes "N" once the list fragment is placed, so later mode -1
     * calls only pass the dependent flag to the list. detailShown is set "Y" by markDetailShown
     * and back to "N" when the detail page is popped.
     */
    private String listShown = "Y", detailShown = "N",  staffType = "",  pressButton = "";
    /**
     * Becomes "MyAppointmentDetail2" only when readAppointmentIntent decrypts that value from the
     * "Entry" extra. It then controls menu shape, back behaviour and which booking task is
     * started.
     */
    private String entrySource = "";
    private String extraText = "";

    /**
     * Tabs are told apart by menu order, not id: order 0 books for the user and order 1 starts the
     * dependent flow. Returning true lets the tapped tab show as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener menuListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getOrder()) {
                case 0:
                    // Clears the session dependent before anything reads it, so
                    // openBookingFor(false) and later title updates fall back to the user.
                    setBookingTarget("Myself");
                    // The second tab exists only in the two-tab menu, so its default title is
                    // restored only when the menu has more than one item.
                    if (bottomNavigation.getMenu().size() > 1) {
                        bottomNavigation.getMenu().getItem(1).setTitle((String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, getApplicationContext()).getValue());
                    }
                    selectedDependentIndex = -1;
                    openBookingFor(false);
                    if (getStaffType().equals("StaffClinic")) {
                        Analytics.logEvent("A6001","00008","");
                    } else if (getStaffType().equals("StaffClinicDetail")) {
                        Analytics.logEvent("A6002","00009","");
                    }
                    break;
                case 1:
                    setBookingTarget("Dependent");
                    // Asynchronous: the tab is selected at once, but the dialogs shown after the
                    // response decide whether a dependent is actually chosen or the screen falls
                    // back to the user.
                    loadDependents();
                    if (getStaffType().equals("StaffClinic")) {
                        Analytics.logEvent("A6001","00009","");
                    } else if (getStaffType().equals("StaffClinicDetail")) {
                        Analytics.logEvent("A6002","00010","");
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Writes the object with standard Java serialization into an in-memory byte array. The object
     * graph must be Serializable, or writeObject throws NotSerializableException, which is an
     * IOException.
     */
    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(object);
        return out.toByteArray();
    }

    /**
     * Reverses serialize by reading one object from the bytes. onCreate casts the result to
     * ClinicInfo, and a class that cannot be found raises ClassNotFoundException.
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    // Mode -1 shows the clinic list, 10 pops the detail page, 1 and 2 open the detail page (1 animated).
    public void navigateTo(int mode, Bundle arguments) {
        Fragment detailFragment;
        // One transaction is started up front, but only the branches that place a fragment commit
        // it; the pop and flag-update branches leave it uncommitted.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first mode -1 call places the list and puts it on the back stack. Because listShown
        // then becomes "N", every later -1 call falls through to the last branch and only passes
        // the dependent flag to the existing list fragment.
        if (mode == -1 && listShown.equals("Y")) {
            transaction.replace(R.id.master_content_view, StaffClinicListFragment.newInstance(arguments));
            transaction.addToBackStack("list");
            transaction.commit();
            pendingFragmentState = mode;
            listShown = "N";
            detailShown = "N";
            // Resets the toolbar to the list title and primary colour, replacing any service
            // colour set earlier by applyServiceHeader.
            setupToolbar(0);
            Analytics.logEvent("A6001","00000","");
        } else if (mode == 10 && detailShown.equals("Y")) {
            // Worked trace: back on the detail page calls clearFragmentState (pending 10), then
            // openBookingFor passes 10. With detailShown "Y" and pending not -1, the detail is
            // popped and pending returns to -1, so the next openBookingFor only updates the list.
            if (pendingFragmentState != -1) {
                fragmentManager.popBackStack();
                detailShown = "N";
                pendingFragmentState = -1;
                Analytics.logEvent("A6001","00000","");
            }
        } else if (mode == 1) {
            detailFragment = new StaffClinicDetailFragment();
            detailFragment.setArguments(arguments);
            // The four animations are enter, exit, pop-enter and pop-exit, so returning from the
            // detail page slides the opposite way. Mode 2 below is the same replace without
            // animations.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.master_content_view, detailFragment);
            transaction.addToBackStack("detail");
            transaction.commit();
        } else if (mode == 2) {
            detailFragment = new StaffClinicDetailFragment();
            detailFragment.setArguments(arguments);
            transaction.replace(R.id.master_content_view, detailFragment);
            transaction.addToBackStack("detail");
            transaction.commit();
        } else if (mode == -1 && fragmentManager.getFragments().size() > 0) {
            Fragment listFragment = fragmentManager.getFragments().get(0);
            if (listFragment instanceof StaffClinicListFragment) {
                ((StaffClinicListFragment)listFragment).setDependentFlag(arguments.getString("strIsForDependent", "N"));
            }
        }
    }

    @Override
    public void onServiceChanged(final String serviceId) {
        // The stored id is read by the next openBookingFor. setCurrentIndex(-1) resets both the
        // local index and the SessionState login status.
        staffClinicServiceId = serviceId;
        setCurrentIndex(-1);
    }

    /**
     * Any type other than "Dependent" empties the session dependent name and id. "Dependent"
     * leaves them alone, because openBookingFor(true) fills them from the selected index.
     */
    protected void setBookingTarget(String type) {
        if (!type.equals("Dependent")) {
            SessionState.getInstance().setToken("");
            SessionState.getInstance().setUserId("");
        }
    }

    @Override
    public void onDetailShown(ClinicInfo item) {
        // A null item, or one that allows dependents, keeps the two-tab menu. Colour 0 tells
        // applyServiceHeader to leave the toolbar background as it is.
        applyServiceHeader(0, (String) PreferenceStore.getSetting(2, "ClinicDetails", 4, this).getValue(), item == null || item.isAllowDependent());
    }

    @Override
    public void onServiceRefresh(final String serviceId) {
        // Starts from the primary colour, the generic booking title and an enabled menu. A found
        // group replaces all three, reading its title string as a hex colour with "#" prepended;
        // Color.parseColor throws IllegalArgumentException if that string is not a valid colour.
        Department group = HospitalDataStore.getServiceGroup(serviceId);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark);
        String title = (String) PreferenceStore.getSetting(2, "ServiceBooking", 4, this).getValue();
        boolean hasItems = true;
        if (group != null) {
            color = Color.parseColor("#" + group.getTitle());
            title = (String)PreferenceStore.getSetting(2, group.getCode(), 4, this).getValue();
            hasItems = group.hasItems();
        }
        applyServiceHeader(color, title, hasItems);
    }

    /**
     * Sets white title text, the colour (unless 0) and the title, then reshapes the bottom menu.
     * Each menu is re-inflated only when the current shape differs from the target, so a menu that
     * already matches is left untouched.
     */
    private void applyServiceHeader(int color, String title, boolean enabled) {
        TextView titleText = (TextView) toolbar.findViewById(R.id.textview_screenTitle);
        titleText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        if (color != 0) {
            toolbar.setBackgroundColor(color);
        }
        titleText.setText(title);
        // In amend mode the menu follows the existing appointment and ignores enabled: a single
        // dependent tab when the appointment names a dependent, otherwise a single myself tab.
        if (entrySource.equals("MyAppointmentDetail2")) {
            if (appointmentDetail.getAppointment().getDependentName().length() > 0) {
                // Re-inflates when there are two tabs, or when the single tab is not the dependent
                // option.
                if (bottomNavigation.getMenu().size() > 1 || bottomNavigation.getMenu().getItem(0).getItemId() != R.id.menu_dependent_option) {
                    bottomNavigation.getMenu().clear();
                    bottomNavigation.inflateMenu(R.menu.medicine_pickup_navigation_items);
                }
            } else {
                if (bottomNavigation.getMenu().size() > 1 || bottomNavigation.getMenu().getItem(0).getItemId() != R.id.menu_myself_option) {
                    bottomNavigation.getMenu().clear();
                    bottomNavigation.inflateMenu(R.menu.myself_navigation_items);
                }
            }
        } else {
            // Outside amend mode, enabled asks for the two-tab default menu and disabled for a
            // single myself tab. Size alone tells which one is shown.
            if (enabled) {
                if (bottomNavigation.getMenu().size() < 2) {
                    bottomNavigation.getMenu().clear();
                    bottomNavigation.inflateMenu(R.menu.default_navigation_items);
                }
            } else {
                if (bottomNavigation.getMenu().size() > 1) {
                    bottomNavigation.getMenu().clear();
                    bottomNavigation.inflateMenu(R.menu.myself_navigation_items);
                }
            }
        }
        // Re-inflating resets titles to the menu resource values, so the localized and
        // dependent-specific titles are applied again here.
        updateMenuTitles();
    }

    public String getStaffType() {
        return staffType;
    }

    protected Boolean getFirstNoticeShown() {
        // Reads the stored flag that saveFirstNoticeShown writes under the same key and casts it
        // to Boolean.
        return (Boolean)PreferenceStore.getSetting(4, "FamilyMemberFirstNoticeForHAStaff", 2, this).getValue();
    }

    public int getTargetIndex() {
        // Prefers the session login status and falls back to currentIndex only when that status is
        // -1. For example, status 3 gives 3; status -1 with currentIndex 2 gives 2.
        return SessionState.getInstance().getLoginStatus() != -1 ? SessionState.getInstance().getLoginStatus() : currentIndex;
    }

    /**
     * Walks the current menu once. The myself tab gets its localized title. The dependent tab
     * title is picked in order of priority: the amend appointment's dependent name, then the
     * session token (the chosen dependent's name), then the default family member label.
     */
    public void updateMenuTitles() {
        MenuItem selectedItem = null, deselectedItem = null;
        for (int i = 0; i < bottomNavigation.getMenu().size(); i++) {
            MenuItem item = bottomNavigation.getMenu().getItem(i);
            switch (item.getItemId()) {
                case R.id.menu_myself_option: {
                    item.setTitle((String) PreferenceStore.getSetting(2, "Myself", 4, this).getValue());
                    deselectedItem = item;
                    break;
                }
                case R.id.menu_dependent_option: {
                    String value = (String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, this).getValue();
                    // A non-empty token means openBookingFor(true) has stored a dependent, so that
                    // name replaces the generic label.
                    if (SessionState.getInstance().getToken().length() > 0) {
                        value = SessionState.getInstance().getToken();
                    }
                    if (appointmentDetail != null && !appointmentDetail.getAppointment().getDependentName().isEmpty()) {
                        value = appointmentDetail.getAppointment().getDependentName();
                    }
                    item.setTitle(value);
                    selectedItem = item;
                    break;
                }
            }
        }
        // Checks the dependent tab when a dependent is in session and that tab exists; otherwise
        // it checks the myself tab, if present.
        if (SessionState.getInstance().getToken().length() > 0 && selectedItem != null) {
            selectedItem.setChecked(true);
        } else if (deselectedItem != null) {
            deselectedItem.setChecked(true);
        }
    }

    protected void checkStaffAndProceed() {
        // "isCS" staff see their notice whenever no dependent is in session. Other staff see their
        // notice only until saveFirstNoticeShown has stored true. OK in either notice ends in
        // proceedToBooking.
        if (!notCsStaff) {
            if (SessionState.getInstance().getToken().length() == 0) {
                showCsStaffNotice();
            } else {
                proceedToBooking();
            }
        } else {
            if (!getFirstNoticeShown()) {
                showHaStaffNotice();
            } else {
                proceedToBooking();
            }
        }
    }

    protected void proceedToBooking() {
        // A dependent lookup flagged as not in PAS always gets the no-HKID message, even when the
        // response held dependents. Otherwise a non-empty list opens the picker and an empty one
        // gets the no-dependent message.
        if (this.notExistInPas) {
            showDependentWithoutHkidDialog();
        } else {
            if (dependentNames.size() > 0) {
                showDependentPicker();
            } else {
                showNoDependentDialog();
            }
        }
    }

    private void loadDependents() {
        // Clearing before the request means a response without dependents, or one flagged not in
        // PAS, leaves both lists empty rather than stale.
        this.dependentNames.clear();
        this.encryptedDependentIds.clear();
        new DependentLoader(this, this, "StaffClinicMaster", new JsonCallback() {
            @Override
            public void onResult(JSONObject data) {
                try {
                    // getString throws JSONException when a key is missing. The catch below then
                    // only logs and refreshes titles, so no notice or picker is shown.
                    String isCs = data.getString("isCS");
                    String notExistInPasFlag = data.getString("notExistInPAS");
                    if (isCs.equals("Y")) {
                        notCsStaff = false;
                    } else {
                        notCsStaff = true;
                    }
                    if (notExistInPasFlag.equals("Y")) {
                        notExistInPas = true;
                    } else {
                        notExistInPas = false;
                    }
                    // Dependents are read only when the account is in PAS. Names and ids are
                    // appended pairwise, keeping the two lists index-aligned.
                    if (!notExistInPas && data.has("dependents")) {
                        JSONArray dependentsJson = data.getJSONArray("dependents");
                        if (dependentsJson.length() > 0) {
                            for (int i = 0; i < dependentsJson.length(); ++i) {
                                JSONObject dependentJson = dependentsJson.getJSONObject(i);
                                String dependentName = dependentJson.getString("dependentName").toString();
                                String encryptedDependentId = dependentJson.getString("encryptedDependentID").toString();
                                dependentNames.add(dependentName);
                                encryptedDependentIds.add(encryptedDependentId);
                            }
                        }
                    }
                    // Runs after both flags and the lists are updated, since the notice and picker
                    // choices read them.
                    checkStaffAndProceed();
                } catch (JSONException e) {
                    AppUtils.logError(e.toString());
                    updateMenuTitles();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void setupToolbar(int mode) {
        // Re-looks up and re-installs the toolbar each time. Mode 0 shows the list title, mode 1
        // the details title, and any other mode keeps the current text.
        this.toolbar = (Toolbar) this.findViewById(R.id.app_toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleText = (TextView) this.toolbar.findViewById(R.id.textview_screenTitle);
        if (mode == 0) {
            titleText.setText((String) PreferenceStore.getSetting(2, "HAStaffClinic", 4, this).getValue());
        } else if (mode == 1) {
            titleText.setText((String) PreferenceStore.getSetting(2, "ClinicDetails", 4, this).getValue());
        }
        this.toolbar.setNavigationIcon(R.drawable.arrow_back_button);
        // Forces the primary colour, overriding a service colour set by applyServiceHeader.
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimaryDark));
        titleText.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.white));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same three cases as onBackPressed: pop the detail page, close in amend mode, or
                // reset login status and return to the main view.
                if (detailShown.equals("Y")) {
                    clearFragmentState();
                    openBookingFor(false);
                    Analytics.logEvent("A6002","00001","");
                } else if(entrySource.equals("MyAppointmentDetail2")) {

                    finish();
                }else{
                    SessionState.getInstance().setLoginStatus(-1);
                    Analytics.logEvent("A6001","00001","");
                    // finishAffinity closes this activity and the ones below it in the task before
                    // the main view is started fresh.
                    finishAffinity();
                    Intent intent = new Intent(StaffClinicMasterActivity.this, MSHRViewActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    protected void saveFirstNoticeShown(Boolean shown) {
        // Stores the flag under the same key that getFirstNoticeShown reads, so after OK in the
        // notice for non-"isCS" staff it is skipped from then on.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "FamilyMemberFirstNoticeForHAStaff",shown), 2, this);
    }

    public void setMenuChecked(BottomNavigationView menu, boolean check) {
        // Expects at least two items. Item 1 is set to check, and then item 0 is checked; in a
        // bottom navigation menu only one item stays checked, so myself ends up selected.
        Menu childMenu = menu.getMenu();
        childMenu.getItem(1).setChecked(check);
        childMenu.getItem(0).setChecked(true);
    }

    public void setStaffType(String type) {
        this.staffType = type;
    }

    public void setCurrentIndex(int index) {
        // Writes both SessionState and the local field, so getTargetIndex gives the same value
        // either way after this call.
        SessionState.getInstance().setLoginStatus(index);
        this.currentIndex = index;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Runs for every attaching fragment, including ones restored by the fragment manager, so
        // each list or detail fragment reports back to this activity.
        super.onAttachFragment(fragment);
        if (fragment instanceof StaffClinicListFragment) {
            ((StaffClinicListFragment)fragment).setListener(this);
        } else if (fragment instanceof StaffClinicDetailFragment) {
            ((StaffClinicDetailFragment)fragment).setListener(this);
        }
    }

    protected void openBookingFor(final Boolean dependent) {
        // Builds the arguments the fragments read. The dependent branch needs both a dependent
        // request and a selected index; otherwise user arguments with "N" and empty strings are
        // used.
        Bundle arguments = new Bundle();
        if (dependent && selectedDependentIndex > -1) {
            // The session keeps the untrimmed name while the arguments get trimmed values;
            // updateMenuTitles and showDependentPicker compare against the session name.
            SessionState.getInstance().setToken(dependentNames.get(selectedDependentIndex));
            SessionState.getInstance().setUserId(encryptedDependentIds.get(selectedDependentIndex).trim().toString());
            arguments.putString("staffClinicServiceID", staffClinicServiceId);
            arguments.putString("strIsForDependent", "Y");
            arguments.putString("strEncryptedDependentID", encryptedDependentIds.get(selectedDependentIndex).trim().toString());
            arguments.putString("strDependentName", dependentNames.get(selectedDependentIndex).trim().toString());
            // isAmendBooking is true only in amend mode, in both branches.
            arguments.putBoolean("isAmendBooking",entrySource.equals("MyAppointmentDetail2") );
        } else {
            arguments.putString("staffClinicServiceID", staffClinicServiceId);
            arguments.putString("strIsForDependent", "N");
            arguments.putString("strEncryptedDependentID", "");
            arguments.putString("strDependentName", "");
            arguments.putBoolean("isAmendBooking",entrySource.equals("MyAppointmentDetail2") );
        }
        // Uses pendingFragmentState, so the same call places the list on first use, pops the
        // detail after clearFragmentState, or just refreshes the list's dependent flag.
        this.navigateTo(pendingFragmentState, arguments);
    }

    protected void showCsStaffNotice() {
        DialogFragment noticeFragment = new CsStaffNoticeDialog();
        // Not cancelable, so the dialog closes only through OK or Cancel, and both lead to a
        // defined booking target.
        noticeFragment.setCancelable(false);
        noticeFragment.show(getSupportFragmentManager(), "csstaffs");
    }

    protected void showHaStaffNotice() {
        DialogFragment noticeFragment = new HaStaffNoticeDialog();
        noticeFragment.setCancelable(false);
        noticeFragment.show(getSupportFragmentManager(), "hastaffs");
    }

    protected void showNoDependentDialog() {
        // Shown when the dependent list is empty. OK falls back to booking for the user: session
        // cleared, myself tab checked, index reset and arguments rebuilt.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        if (staffType.equals("StaffClinic")){
            Analytics.logEvent("A6001","00016","");
        } else if (staffType.equals("StaffClinicDetail")) {
            Analytics.logEvent("A6002","00017","");
        }
        dialog.setMessage((String) PreferenceStore.getSetting(2, "BookForDependentNoDependent", 4, this).getValue());
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, (String) PreferenceStore.getSetting(2, "OK", 4, this).getValue(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                setBookingTarget("Myself");
                setMenuChecked(bottomNavigation, false);
                updateMenuTitles();
                selectedDependentIndex = -1;
                openBookingFor(false);
                if (getStaffType().equals("StaffClinic")) {
                    Analytics.logEvent("A6001","00017","");
                } else if (getStaffType().equals("StaffClinicDetail")) {
                    Analytics.logEvent("A6002","00018","");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    protected void showDependentWithoutHkidDialog() {

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        if (staffType.equals("StaffClinic")){
            Analytics.logEvent("A6001","00014","");
        } else if (staffType.equals("StaffClinicDetail")) {
            Analytics.logEvent("A6002","00015","");
        }
        dialog.setMessage((String) PreferenceStore.getSetting(2, "DependentWithoutHKIDAndNotInPAS", 4, this).getValue());
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, (String) PreferenceStore.getSetting(2, "OK", 4, this).getValue(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                setBookingTarget("Myself");
                setMenuChecked(bottomNavigation, false);
                updateMenuTitles();
                selectedDependentIndex = -1;
                openBookingFor(false);
                if (getStaffType().equals("StaffClinic")) {
                    Analytics.logEvent("A6001","00015","");
                } else if (getStaffType().equals("StaffClinicDetail")) {
                    Analytics.logEvent("A6002","00016","");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    protected void showDependentPicker() {
        // Preselects the dependent whose name matches the session token. With duplicate names the
        // last match wins, and with no match the previous index, possibly -1 (nothing checked), is
        // kept.
        for (int i = 0; i < dependentNames.size(); i++) {
            if (dependentNames.get(i).equals(SessionState.getInstance().getToken())) {
                selectedDependentIndex = i;
            }
        }

        AlertDialog.Builder optionBuilder = new AlertDialog.Builder(this);
        optionBuilder.setCancelable(false);
        optionBuilder.setTitle((String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, this).getValue());
        optionBuilder.setSingleChoiceItems((CharSequence[])dependentNames.toArray(new String[dependentNames.size()]), selectedDependentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int listIndex) {
                // A tap applies the choice at once. The second-tab title, session and arguments
                // change only when the two-tab menu is shown; the dialog is dismissed in either
                // case.
                selectedDependentIndex = listIndex;
                if (bottomNavigation.getMenu().size() > 1) {
                    bottomNavigation.getMenu().getItem(1).setTitle(dependentNames.get(listIndex).toString());
                    setBookingTarget("Dependent");
                    openBookingFor(true);

                    if (getStaffType().equals("StaffClinic")) {
                        Analytics.logEvent("A6001","00010","EncryptedDependentID=" + encryptedDependentIds.get(listIndex).toString() + ";DependentName=" + dependentNames.get(listIndex).toString());
                    } else if (getStaffType().equals("StaffClinicDetail")) {
                        Analytics.logEvent("A6002","00011","EncryptedDependentID=" + encryptedDependentIds.get(listIndex).toString() + ";DependentName=" + dependentNames.get(listIndex).toString());
                    }
                    updateMenuTitles();
                }
                dialogInterface.dismiss();
            }
        });
        optionBuilder.setNegativeButton((String) PreferenceStore.getSetting(2, "Cancel", 4, this).getValue(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel with no earlier choice reverts to the user; with an earlier choice it
                // reopens for that dependent, leaving the session values openBookingFor(true) set
                // from that index.
                if (selectedDependentIndex < 0) {
                    setBookingTarget("Myself");
                    setMenuChecked(bottomNavigation, false);
                    updateMenuTitles();
                    openBookingFor(false);
                } else {
                    setBookingTarget("Dependent");
                    openBookingFor(true);
                }
                updateMenuTitles();
            }
        });

        optionBuilder.show();
    }

    private void readAppointmentIntent() {
        // Each extra is normalized to NFKC before decryption. Amend mode is entered only when the
        // decrypted "Entry" value equals "MyAppointmentDetail2"; then the appointment and the
        // pressed button value are kept.
        Intent intent = this.getIntent();
        if (intent != null && this.getIntent().getExtras() != null) {
            Bundle extras = this.getIntent().getExtras();
            CryptoHelper cryptoHelper = new CryptoHelper();
            if (cryptoHelper.decryptString(Normalizer.normalize(extras.getString("Entry"),Normalizer.Form.NFKC)).equals("MyAppointmentDetail2")) {
                appointmentDetail = (AppointmentDetail) intent.getParcelableExtra("AppointmentDetail");
                pressButton = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("pressButton"),Normalizer.Form.NFKC));
                entrySource = "MyAppointmentDetail2";
            }
        }
    }

    @Override
    public void onBookRequested(ClinicInfo clinic) {
        // Click source 1 marks the detail page; bookItem passes 0 for the list.
        bookClinic(clinic, this, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 returns from SecondPwdActivity with the encrypted hospital and clinic codes.
        // 201 reloads dependents only when the result is also 201, 202 pops the detail page, and
        // 203 reports the remark result to the stored callback.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                CryptoHelper cryptoHelper = new CryptoHelper();
                ClinicInfo clinic = HospitalDataStore.getUnit(cryptoHelper.decryptString(data.getStringExtra("Hospital_Code")), cryptoHelper.decryptString(data.getStringExtra("Clinic_Code")));
                // Codes that do not map to a known clinic end the handling with no booking
                // started.
                if (clinic == null) {
                    return;
                }
                String dependentFlag = "N", encryptedId = "", dependentName = "";
                // Outside amend mode, dependent values come from the picker index; with no
                // selection they stay "N" and empty.
                if (selectedDependentIndex > -1) {
                    dependentFlag = "Y";
                    encryptedId = encryptedDependentIds.get(selectedDependentIndex).trim().toString();
                    dependentName = dependentNames.get(selectedDependentIndex).trim().toString();
                }
                // Amend mode uses the appointment's own sequence, encrypted dependent id and name,
                // and sets the flag to "Y" when the appointment names a dependent.
                if(entrySource.equals("MyAppointmentDetail2")) {
                    if(appointmentDetail.getAppointment().getDependentName().length()>0){
                        dependentFlag = "Y";
                    }
                    new StartDependentBookingTask(this, clinic.getHospitalCode(), clinic.getClinicCode(), appointmentDetail.getAppointment().getApptSeq(), appointmentDetail,pressButton,entrySource,dependentFlag,appointmentDetail.getAppointment().getEncryptedDependentId(),appointmentDetail.getAppointment().getDependentName(),clinic.getHospitalCode()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                }else{
                    new StaffClinicBookingTask(this, clinic.getClinicCode(), clinic.getHospitalCode(), clinic, "StaffClinicMaster", dependentFlag, encryptedId, dependentName, false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                }
            }
        } else if (requestCode == 201 && resultCode == 201) {
            loadDependents();
        } else if (requestCode == 202) {
            clearFragmentState();
            openBookingFor(false);
        } else if (requestCode == 203) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK reports true and every other result reports false; with no stored
                // callback nothing is reported.
                if (remarkCallback != null) remarkCallback.onResult(true);
            } else {
                if (remarkCallback != null) remarkCallback.onResult(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the detail page, back pops to the list via clearFragmentState and openBookingFor
        // instead of leaving; in amend mode it just finishes; otherwise it resets login status and
        // restarts the main view.
        if (detailShown.equals("Y")) {
            clearFragmentState();
            openBookingFor(false);
        }else if(entrySource.equals("MyAppointmentDetail2")) {
            finish();
        }else{
            SessionState.getInstance().setLoginStatus(-1);
            Analytics.logEvent("A6001","00001","");
            finishAffinity();
            Intent intent = new Intent(this, MSHRViewActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_activity);

        // Must run before the menu and service setup, because entrySource decides the amend
        // handling below.
        readAppointmentIntent();
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(menuListener);
        // Assumes the layout's default menu has two items for these initial titles.
        bottomNavigation.getMenu().getItem(0).setTitle((String) PreferenceStore.getSetting(2, "Myself", 4, this).getValue());
        bottomNavigation.getMenu().getItem(1).setTitle((String) PreferenceStore.getSetting(2, "MyFamilyMember", 4, this).getValue());
        setupToolbar(0);
        ArrayList serviceGroups = HospitalDataStore.getAllServiceGroups(this);
        if (serviceGroups.size() > 0) {

            // Defaults the service to the first group's code. With no groups, the navigation and
            // content are hidden and a message is shown in their place.
            staffClinicServiceId = ((Department)serviceGroups.get(0)).getCode();
        } else {
            bottomNavigation.setVisibility(View.INVISIBLE);
            this.findViewById(R.id.master_content_view).setVisibility(View.GONE);
            TextView messageText = (TextView)this.findViewById(R.id.textview_noInternet);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText((String) PreferenceStore.getSetting(2, "NoAvailableService", 4, this).getValue());
            applyTextSize(messageText, getResources().getDisplayMetrics().densityDpi, ListItemType.Item);
            messageText.setTypeface((Typeface) null, Typeface.ITALIC);
        }

        if(entrySource.equals("MyAppointmentDetail2")) {
            // In amend mode tab taps are ignored, and the service is taken from the appointment's
            // hospital and clinic. If no group matches, the id is set to null and the same message
            // view is shown.
            bottomNavigation.setOnNavigationItemSelectedListener(null);
            if (appointmentDetail != null) {
                Department serviceGroup = HospitalDataStore.findServiceGroup(appointmentDetail.getAppointment().getHospitalCd(), appointmentDetail.getAppointment().getClinicCode());
                if (serviceGroup != null) {
                    staffClinicServiceId = serviceGroup.getCode();
                } else {
                    staffClinicServiceId = null;
                    bottomNavigation.setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.master_content_view).setVisibility(View.GONE);
                    TextView messageText = (TextView)this.findViewById(R.id.textview_noInternet);
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setText((String) PreferenceStore.getSetting(2, "NoAvailableService", 4, this).getValue());
                    applyTextSize(messageText, getResources().getDisplayMetrics().densityDpi, ListItemType.Item);
                    messageText.setTypeface((Typeface) null, Typeface.ITALIC);
                }
            }
        }

        // With pendingFragmentState at -1 and listShown "Y", this first call places the list
        // fragment.
        openBookingFor(false);
        if (getIntent() != null) {
            Bundle arguments = new Bundle();
            // Any exception escaping the inner block, for example from getExtras() or
            // serviceGroups.get(0) on an empty list, skips opening the detail page, leaving the
            // list shown.
            try {
                CryptoHelper cryptoHelper = new CryptoHelper();

                try {
                    encryptedStaffItem = getIntent().getStringArrayExtra("Encrypted_Staff_Item");
                    clinicShortName = cryptoHelper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("Clinic_Short_Name"),Normalizer.Form.NFKC));
                    if (getIntent().hasExtra("StaffClinicItem")) {
                        IntentWrapper intentWrapper = new IntentWrapper(getIntent());
                        intentWrapper.setWrappedIntent(getIntent());
                        // The extra is read as text, normalized, decrypted to bytes and
                        // deserialized into a ClinicInfo.
                        staffClinicItem = (ClinicInfo) deserialize(cryptoHelper.decryptBytes(Normalizer.normalize((CharSequence) intentWrapper.requireExtra("StaffClinicItem").getExtras().get("StaffClinicItem"),Normalizer.Form.NFKC)));
                    }
                    isForDependent = cryptoHelper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("IsForDependent"),Normalizer.Form.NFKC));
                    encryptedDependentId = cryptoHelper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("EncryptedDependentID"),Normalizer.Form.NFKC));
                    dependentName = cryptoHelper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("DependentName"), Normalizer.Form.NFKC));
                } catch (IOException e) {
                    AppUtils.logError(e.toString());
                } catch (ClassNotFoundException e) {
                    AppUtils.logError(e.toString());
                }

                arguments.putString("Clinic_Short_Name", clinicShortName);
                arguments.putStringArray("Encrypted_Staff_Item", encryptedStaffItem);
                // The detail page always receives the encrypted forms of "N" and empty strings for
                // the dependent values, not the values decrypted above.
                arguments.putString("IsForDependent", cryptoHelper.encryptString("N"));
                arguments.putString("EncryptedDependentID", cryptoHelper.encryptString(""));
                arguments.putString("DependentName", cryptoHelper.encryptString(""));
                // Reads the first service group again rather than using staffClinicServiceId, so
                // amend mode's service choice does not reach these arguments.
                arguments.putString("staffClinicServiceID", ((Department)serviceGroups.get(0)).getCode());
                arguments.putSerializable("StaffClinicItem", staffClinicItem);
                // Mode 2 stacks the detail page above the list with no animation.
                this.navigateTo(2, arguments);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes titles and the checked tab from SessionState, which another screen may have
        // changed while this one was paused.
        updateMenuTitles();
    }

    @Override
    public boolean isDependent() {
        // True whenever a dependent index is selected, regardless of what the session holds.
        return selectedDependentIndex > -1;
    }

    @Override
    public void checkAccess(final String serviceId, ResultCallback callback) {
        // Only one pending callback is kept; onActivityResult answers it once the remark screen
        // returns with request code 203.
        remarkCallback = callback;
        Intent intent = new Intent(this, StaffClinicServiceRemarkActivity.class);
        intent.putExtra("staffClinicServiceID", serviceId);
        startActivityForResult(intent, 203);
    }

    @Override
    public void bookItem(ClinicInfo clinic) {
        bookClinic(clinic, this, 0);
    }

    public void bookClinic(ClinicInfo clinic, final Activity activity, int clickSource) {
        // Source 0 is the list and 1 the detail page. The source picks the analytics event family,
        // and the sign-in branch passes the staff item array only for source 1.
        final boolean isClinicFragment = (clickSource == 0);
        new StringBuilder().append("bookClicked: ").append(getTargetIndex()).append(clinic.getName());
        // Uses the clinic name as the lookup key for the displayed hospital name, which is then
        // added to the analytics events.
        hospitalName = (String) PreferenceStore.getSetting(2, clinic.getName(), 4, activity).getValue();

        // A non-empty session user id means a dependent is selected, which selects the dependent
        // variant of each event.
        if (SessionState.getInstance().getUserId().length() > 0) {
            if (isClinicFragment) {
                Analytics.logEvent("A6001","00020","hospName=" + hospitalName);
            } else {
                Analytics.logEvent("A6002","00021","hospName=" + hospitalName);
            }
        } else {
            if (isClinicFragment) {
                Analytics.logEvent("A6001","00004","hospName=" + hospitalName);
            } else {
                Analytics.logEvent("A6002","00005","hospName=" + hospitalName);
            }
        }

        CryptoHelper cryptoHelper = new CryptoHelper();
        final Intent bookingIntent = new Intent();
        if (appUtils.isNetworkConnected()) {
            if (appUtils.isLoggedIn(activity.getBaseContext())) {
                // When logged in, the dependent values come from SessionState, not the picker
                // index. isForDependent is "Y" when a dependent name is set and "" otherwise; for
                // example, token "" gives "".
                this.encryptedDependentId = SessionState.getInstance().getUserId();
                this.dependentName = SessionState.getInstance().getToken();
                this.isForDependent = "";
                if (this.dependentName.length() > 0) {
                    isForDependent = "Y";
                }
                // Amend mode starts StartDependentBookingTask with the appointment's own dependent
                // values; otherwise StaffClinicBookingTask uses the session values and the current
                // staff type.
                if(entrySource.equals("MyAppointmentDetail2")) {
                    if(appointmentDetail.getAppointment().getDependentName().length()>0){
                        this.isForDependent="Y";
                    }
                    new StartDependentBookingTask(this, clinic.getHospitalCode(), clinic.getClinicCode(), appointmentDetail.getAppointment().getApptSeq(), appointmentDetail,pressButton,entrySource,this.isForDependent,appointmentDetail.getAppointment().getEncryptedDependentId(),appointmentDetail.getAppointment().getDependentName(),clinic.getHospitalCode()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                }else{
                    new StaffClinicBookingTask(activity, clinic.getClinicCode(), clinic.getHospitalCode(), clinic, getStaffType(), isForDependent, encryptedDependentId, dependentName, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                }
            } else {
                // When not logged in, SecondPwdActivity is started for result 200 with encrypted
                // codes, and onActivityResult resumes the booking. A source other than 0 or 1
                // starts nothing.
                if (clickSource == 0) {
                    bookingIntent.setClass(activity, SecondPwdActivity.class);
                    bookingIntent.putExtra("Clinic_Code", cryptoHelper.encryptString(clinic.getClinicCode()));
                    bookingIntent.putExtra("Hospital_Code", cryptoHelper.encryptString(clinic.getHospitalCode()));
                    bookingIntent.putExtra("StaffClinicMaster", "StaffClinicMaster");
                    activity.startActivityForResult(bookingIntent, 200);
                } else if (clickSource == 1) {
                    String.valueOf(appUtils.isLoggedIn(getBaseContext()));
                    Intent authIntent = new Intent(this, SecondPwdActivity.class);
                    authIntent.setClass(activity, SecondPwdActivity.class);
                    authIntent.putExtra("StaffClinicMaster", "StaffClinicMaster");
                    authIntent.putExtra("Clinic_Code", cryptoHelper.encryptString(clinic.getClinicCode()));
                    authIntent.putExtra("Hospital_Code", cryptoHelper.encryptString(clinic.getHospitalCode()));
                    authIntent.putExtra("Encrypted_Staff_Item", encryptedStaffItem);
                    activity.startActivityForResult(authIntent, 200);
                }
            }
        } else {
            // Without a network connection, an error dialog built from the localized message and
            // error fields is shown, and nothing else happens.
            String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, activity.getBaseContext()).getValue();
            Location logDataEntity = new Location("A3001", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);
            DialogHandler dialogHandler = new DialogHandler(activity);
            dialogHandler.showErrorDialog(logDataEntity, "StaffClinicMaster");
        }
    }

    public void clearFragmentState() {
        // Marks the next openBookingFor to pop the detail page through navigateTo mode 10.
        pendingFragmentState = 10;
    }

    public void markDetailShown() {
        // Sets the flag that makes back navigation and navigateTo mode 10 pop the detail page.
        detailShown = "Y";
    }

    /**
     * Notice for staff not flagged "isCS". It casts its host to StaffClinicMasterActivity and so
     * only works inside that activity. OK stores the shown flag and continues to proceedToBooking;
     * Cancel reverts to booking for the user.
     */
    public static class HaStaffNoticeDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage((String) PreferenceStore.getSetting(2, "BookForDependentEligableWarning", 4, this.getContext()).getValue());
            builder.setTitle((String) PreferenceStore.getSetting(2, "ImportantNotice", 4, this.getContext()).getValue());
            if (((StaffClinicMasterActivity) this.getActivity()).getStaffType().equals("StaffClinic")){
                Analytics.logEvent("A6001","00011","StaffType=HA");
            } else if (((StaffClinicMasterActivity) this.getActivity()).getStaffType().equals("StaffClinicDetail")) {
                Analytics.logEvent("A6002","00012","StaffType=HA");
            }

            builder.setPositiveButton((String) PreferenceStore.getSetting(2, "OK", 4, this.getContext()).getValue(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinic")) {
                        Analytics.logEvent("A6001","00012","StaffType=HA");
                    } else if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinicDetail")) {
                        Analytics.logEvent("A6002","00013","StaffType=HA");
                    }
                    ((StaffClinicMasterActivity) getActivity()).saveFirstNoticeShown(true);
                    ((StaffClinicMasterActivity) getActivity()).proceedToBooking();
                }
            });
            builder.setNegativeButton((String) PreferenceStore.getSetting(2, "Cancel", 4, this.getContext()).getValue(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinic")) {
                        Analytics.logEvent("A6001","00013","StaffType=HA");
                    } else if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinicDetail")) {
                        Analytics.logEvent("A6002","00014","StaffType=HA");
                    }
                    ((StaffClinicMasterActivity) getActivity()).setBookingTarget("Myself");
                    ((StaffClinicMasterActivity) getActivity()).setMenuChecked(((StaffClinicMasterActivity) getActivity()).bottomNavigation, false);
                    ((StaffClinicMasterActivity) getActivity()).selectedDependentIndex = -1;
                    ((StaffClinicMasterActivity) getActivity()).openBookingFor(false);
                }
            });
            return builder.create();
        }
    }

    /**
     * Notice for "isCS" staff with the same message and buttons as HaStaffNoticeDialog, but OK
     * stores no flag, so it appears again whenever no dependent is in session.
     */
    public static class CsStaffNoticeDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.create().setCanceledOnTouchOutside(false);
            builder.setMessage((String) PreferenceStore.getSetting(2, "BookForDependentEligableWarning", 4, this.getContext()).getValue());
            builder.setTitle((String) PreferenceStore.getSetting(2, "ImportantNotice", 4, this.getContext()).getValue());
            if (((StaffClinicMasterActivity) this.getActivity()).getStaffType().equals("StaffClinic")){
                Analytics.logEvent("A6001","00011","StaffType=CS");
            } else if (((StaffClinicMasterActivity) this.getActivity()).getStaffType().equals("StaffClinicDetail")) {
                Analytics.logEvent("A6002","00012","StaffType=CS");
            }

            builder.setPositiveButton((String) PreferenceStore.getSetting(2, "OK", 4, this.getContext()).getValue(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinic")) {
                        Analytics.logEvent("A6001","00012","StaffType=CS");
                    } else if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinicDetail")) {
                        Analytics.logEvent("A6002","00013","StaffType=CS");
                    }
                    ((StaffClinicMasterActivity) getActivity()).proceedToBooking();
                }
            });
            builder.setNegativeButton((String) PreferenceStore.getSetting(2, "Cancel", 4, this.getContext()).getValue(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinic")) {
                        Analytics.logEvent("A6001","00013","StaffType=CS");
                    } else if (((StaffClinicMasterActivity) getActivity()).getStaffType().equals("StaffClinicDetail")) {
                        Analytics.logEvent("A6002","00014","StaffType=CS");
                    }
                    ((StaffClinicMasterActivity) getActivity()).setBookingTarget("Myself");
                    ((StaffClinicMasterActivity) getActivity()).setMenuChecked(((StaffClinicMasterActivity) getActivity()).bottomNavigation, false);
                    ((StaffClinicMasterActivity) getActivity()).selectedDependentIndex = -1;
                    ((StaffClinicMasterActivity) getActivity()).openBookingFor(false);
                }
            });
            return builder.create();
        }
    }
}
