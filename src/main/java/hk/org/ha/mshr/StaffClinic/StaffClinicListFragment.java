/*
 * Lists the clinics of one service, a Department looked up by code in HospitalDataStore, and
 * offers the other services in a bottom sheet. rebuildAdapters derives the groups and adapters
 * from the service and the dependent flag. updateListVisibility then shows an expandable group
 * list for more than one group, a flat RecyclerView for exactly one, and neither for none. Both
 * steps run again whenever the dependent flag or the service changes. Choosing a service with a
 * non-blank remark waits for ClinicListener.checkAccess to report true; other services load at
 * once. Row taps open the detail screen through StaffClinicMasterActivity.navigateTo.
 */
package hk.org.ha.mshr.StaffClinic;

import analytics.Analytics;
import app.callback.ResultCallback;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import data.HospitalDataStore;
import hk.org.ha.mshr.R;
import app.analytics.model.ClinicInfo;
import app.analytics.model.Department;
import app.analytics.model.SpecialtyGroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import hk.org.ha.view.HAScrollFrame;

import java.io.IOException;
import java.util.ArrayList;

public class StaffClinicListFragment extends Fragment implements StaffClinicAdapter.OnStaffItemClickListener,
        ServiceGroupAdapter.ServiceActionListener, OptionListAdapter.OnOptionSelectedListener {

    HAScrollFrame scrollFrame;
    ExpandableListView groupList;
    RecyclerView itemList;
    RecyclerView otherServicesList;
    TextView otherServicesTitle;
    View otherServicesDivider;
    View bottomSheet;
    /**
     * Holds SpecialtyGroup objects. It is null until rebuildAdapters runs with a non-null service,
     * and updateListVisibility reads it only in that case.
     */
    ArrayList groups;
    boolean isDependent;
    boolean isAmendBooking;
    /**
     * rebuildAdapters replaces only the adapter that matches the current group count, so the other
     * one may still hold an older instance. updateListVisibility picks between them by the same
     * count.
     */
    StaffClinicAdapter singleAdapter;
    ServiceGroupAdapter groupAdapter;
    OptionListAdapter otherServicesAdapter;
    private Department service;
    String isForDependentValue;
    String encryptedDependentId;
    String dependentName;
    /**
     * Defaults to an empty string when the argument is missing. It is the key for lookups and
     * refreshes, and it keeps the current service out of the other-services list.
     */
    private String clinicServiceId;
    private ClinicListener listener;

    interface ClinicListener {
        void checkAccess(String targetService, final ResultCallback listener);
        void onServiceChanged(String serviceId);
        void onServiceRefresh(String serviceId);
        void bookItem(ClinicInfo entry);
        boolean isDependent();
    }

    /**
     * The arguments must include strIsForDependent, which onCreate reads before any null check.
     */
    public static StaffClinicListFragment newInstance(Bundle args) {
        StaffClinicListFragment f = new StaffClinicListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clinicServiceId = getArguments().getString("staffClinicServiceID", "");
        service = HospitalDataStore.getServiceGroup(clinicServiceId);

        isForDependentValue = getArguments().getString("strIsForDependent");
        encryptedDependentId = getArguments().getString("strEncryptedDependentID");
        dependentName = getArguments().getString("strDependentName");
        isAmendBooking = getArguments().getBoolean("isAmendBooking", false);
        new StringBuilder().append("onCreateView: ").append(isForDependentValue);
        // Only "Y", in any letter case, turns dependent mode on; any other non-null value turns it
        // off.
        isDependent = isForDependentValue.equalsIgnoreCase("Y");
        // Runs before any view exists. The adapters are attached later, when onCreateView calls
        // updateListVisibility.
        rebuildAdapters();
        // Access is checked only when the service has a non-blank remark, and then only if this is
        // not an amendment or the service is available. It happens only if setListener was called
        // before onCreate.
        if (service != null && service.getRemark() != null && !service.getRemark().trim().isEmpty() &&
            (!isAmendBooking || service.isAvailable())) {
            if (listener != null) {
                listener.checkAccess(clinicServiceId, new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        handleResult((Boolean) result);
                    }

                    public void handleResult(Boolean result) {
                        // The result must be a non-null Boolean, because unboxing null throws. A
                        // false result calls finish on getActivity().
                        if (!result) {
                            getActivity().finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sc_staff_clinic_group_list, container, false);

        scrollFrame = v.findViewById(R.id.hima_h_scroll);
        HAScrollFrame.addIconViews(getContext(), scrollFrame);
        groupList = v.findViewById(R.id.STC_GroupList);
        itemList = v.findViewById(R.id.STC_ItemList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        itemList.setLayoutManager(linearLayoutManager);
        itemList.setHasFixedSize(true);
        otherServicesList = v.findViewById(R.id.service_other_list);
        LinearLayoutManager otherLayoutManager = new LinearLayoutManager(getContext());
        otherServicesList.setLayoutManager(otherLayoutManager);
        otherServicesList.setHasFixedSize(true);
        otherServicesTitle = v.findViewById(R.id.service_other_title);
        otherServicesDivider = v.findViewById(R.id.service_other_divider);
        bottomSheet = v.findViewById(R.id.bottom_sheet_layout);
        // The sheet cannot be swiped away and sizes itself to its content. The handlers below only
        // collapse it.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setHideable(false);
        behavior.setFitToContents(true);

        ((StaffClinicMasterActivity)getActivity()).setStaffType("StaffClinic");

        // Uses the groups and adapters built in onCreate to choose which list to show.
        updateListVisibility();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before the dependent state is checked. If the flag changed, setDependentFlag
        // refreshes a second time with the rebuilt lists.
        if (listener != null) listener.onServiceRefresh(clinicServiceId);
        syncDependentState();
    }

    /**
     * Rebuilds only when the listener's dependent state differs from the current one, which avoids
     * rebuilding on every resume.
     */
    private void syncDependentState() {
        if (listener == null) return;
        boolean newDependent = listener.isDependent();
        if (isDependent != newDependent) {
            isDependent = newDependent;
            setDependentFlag(isDependent ? "Y" : "N");
        }
    }

    /**
     * Groups, the single-group adapter and the other-services list are all derived from service
     * and isDependent, so any change to either must be followed by this method and then
     * updateListVisibility.
     */
    private void rebuildAdapters() {
        if (service != null) {
            groups = new ArrayList<>();
            for (SpecialtyGroup group : (ArrayList<SpecialtyGroup>) service.getSpecialtyGroups()) {
                // In dependent mode, groups without items are dropped. For example, groups A (with
                // items) and B (empty) leave only A, so the flat single list is used.
                if (isDependent && !group.hasItems()) continue;
                groups.add(group);
            }

            if (groups.size() > 1) {
                groupAdapter = new ServiceGroupAdapter(getContext(), groups, isDependent, this);
            } else if (groups.size() == 1) {
                // Copies the group's entries for the current mode, so the flat adapter never sees
                // later changes to the group.
                ArrayList list = new ArrayList<>(((SpecialtyGroup) groups.get(0)).getItems(isDependent));
                StaffClinicAdapter adapter = new StaffClinicAdapter(getContext(), getActivity(), list, isForDependentValue, encryptedDependentId, dependentName);
                singleAdapter = adapter;
                singleAdapter.setListener(this);
            }
        }

        ArrayList otherItems = new ArrayList<>();
        for (Department item : (ArrayList<Department>) HospitalDataStore.getAllServiceGroups(getContext())) {
            // Leaves out the current service, matched by its code. In dependent mode it also
            // leaves out services without items.
            if (!clinicServiceId.equals(item.getCode())){
                if (!isDependent || item.hasItems()) {
                    otherItems.add(item);
                }
            }
        }
        otherServicesAdapter = new OptionListAdapter(getContext(), otherItems, this);
    }

    /**
     * Both lists are hidden first, so at most one is visible afterwards and neither is visible
     * when no groups remain.
     */
    private void updateListVisibility() {
        groupList.setVisibility(View.GONE);
        itemList.setVisibility(View.GONE);
        if (service != null) {
            if (groups.size() > 1) {
                groupList.setVisibility(View.VISIBLE);
                groupList.setAdapter(groupAdapter);
                HAScrollFrame.attachToListView(groupList);
                groupList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if(bottomSheet != null) {
                            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                });
                groupList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        if(bottomSheet != null) {
                            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                        // Returning false leaves expanding and collapsing the group to the list.
                        return false;
                    }
                });
            } else if (groups.size() == 1){
                itemList.setVisibility(View.VISIBLE);
                itemList.setAdapter(singleAdapter);
                HAScrollFrame.attachToRecyclerView(itemList);
                // On Android M and later, the sheet collapses only when scrolling starts or
                // settles, not when it stops. The older path collapses on every state change,
                // including idle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if(bottomSheet != null && newState != RecyclerView.SCROLL_STATE_IDLE) {
                                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
                } else {
                    //noinspection deprecation
                    itemList.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if(bottomSheet != null) {
                                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
                }

            }

            // Every rebuild starts with the sheet collapsed.
            if(bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        // Other services are offered only outside amend mode and only when at least one exists.
        // The scroll frame then gets a 148dp bottom margin, for example 296 px at density 2.0, so
        // the sheet does not cover the last rows.
        if (!isAmendBooking && otherServicesAdapter.getItemCount() > 0) {
            otherServicesList.setVisibility(View.VISIBLE);
            otherServicesTitle.setVisibility(View.VISIBLE);
            otherServicesDivider.setVisibility(View.VISIBLE);
            bottomSheet.setVisibility(View.VISIBLE);
            otherServicesTitle.setText((String)PreferenceStore.getSetting(2, "OtherServices",
                    4, getContext()).getValue());

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) scrollFrame.getLayoutParams();
            params.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, getResources().getDisplayMetrics());
            scrollFrame.setLayoutParams(params);

            otherServicesList.setAdapter(otherServicesAdapter);
        } else {
            otherServicesTitle.setVisibility(View.GONE);
            otherServicesDivider.setVisibility(View.GONE);
            otherServicesList.setVisibility(View.GONE);
            bottomSheet.setVisibility(View.GONE);

            // With no sheet shown, the margin goes back to 0 so the list uses the full height.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) scrollFrame.getLayoutParams();
            params.bottomMargin = 0;
            scrollFrame.setLayoutParams(params);
        }
    }

    private int selectedIndex = -1;

    /**
     * Books through the hosting activity with the mode chosen by the adapter.
     */
    @Override
    public void onItemClick(ClinicInfo clinicInfo, Activity a, int mode) {
        ((StaffClinicMasterActivity)getActivity()).bookClinic(clinicInfo, getActivity(), mode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setListener(ClinicListener l) {
        listener = l;
    }

    /**
     * Calls updateListVisibility, which touches views, so this must run only after onCreateView
     * has built them.
     */
    public void setDependentFlag(String flag) {
        isForDependentValue = flag;
        isDependent = isForDependentValue.equalsIgnoreCase("Y");
        rebuildAdapters();
        updateListVisibility();
        if (listener != null) listener.onServiceRefresh(clinicServiceId);
    }

    /**
     * An unknown code leaves everything unchanged. service and clinicServiceId are updated before
     * the rebuild so that the new service is excluded from the other-services list. The listener
     * then hears of the change before the refresh.
     */
    private void loadService(String serviceCode) {
        Department newService = HospitalDataStore.getServiceGroup(serviceCode);
        if (newService != null) {
            service = newService;
            clinicServiceId = serviceCode;
            rebuildAdapters();
            updateListVisibility();
            if (listener != null) {
                listener.onServiceChanged(serviceCode);
                listener.onServiceRefresh(serviceCode);
            }
        }
    }

    /**
     * Encrypts the clinic's fields with CryptoHelper under the keys the detail fragment reads. Its
     * decryptStaffFields takes the four array entries in this order. The dependent values are
     * always "N" and empty strings, so the detail screen opens in non-dependent mode.
     */
    @Override
    public void onItemSelected(ClinicInfo item) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(getContext(), StaffClinicDetailActivity.class);
        CryptoHelper aesHelper = new CryptoHelper();
        String encryptedName = aesHelper.encryptString(item.getName());
        String encryptedLocation = aesHelper.encryptString(item.getLocation());
        String encryptedOpening = aesHelper.encryptString(item.getOpeningHour());
        String encryptedAppt = aesHelper.encryptString(item.getAppointmentTel());
        String encryptedShortName = aesHelper.encryptString(item.getShortName());
        String[] staffArr = new String[]{encryptedName, encryptedLocation, encryptedOpening, encryptedAppt};
        intent.putExtra("Clinic_Short_Name", encryptedShortName);
        intent.putExtra("Encrypted_Staff_Item", staffArr);
        intent.putExtra("IsForDependent", aesHelper.encryptString("N"));
        intent.putExtra("EncryptedDependentID", aesHelper.encryptString(""));
        intent.putExtra("DependentName", aesHelper.encryptString(""));
        bundle.putString("Clinic_Short_Name", encryptedShortName);
        bundle.putStringArray("Encrypted_Staff_Item", staffArr);
        bundle.putString("IsForDependent", aesHelper.encryptString("N"));
        bundle.putString("EncryptedDependentID", aesHelper.encryptString(""));
        bundle.putString("DependentName", aesHelper.encryptString(""));
        // putSerializable comes before serialize, so the bundle holds the item even when
        // serialization throws and the error is only logged.
        try {
            bundle.putSerializable("StaffClinicItem", item);
            byte[] encryptedItem = StaffClinicMasterActivity.serialize(item);
            intent.putExtra("StaffClinicItem", aesHelper.encryptBytes(encryptedItem));
        } catch (IOException e) {
            AppUtils.logError(e.toString());
        }

        Analytics.logEvent("A6001", "00002",
                "hospName=" + (String) PreferenceStore.getSetting(2, item.getName(), 4, getContext()).getValue());
        // Navigation happens only when getActivity() is a StaffClinicMasterActivity.
        if (getActivity() instanceof StaffClinicMasterActivity) {
            ((StaffClinicMasterActivity) getActivity()).navigateTo(1, bundle);
        }
    }

    /**
     * Without a listener, a booking tap from the group list has no effect.
     */
    @Override
    public void onBookClicked(ClinicInfo item) {
        if (listener != null) listener.bookItem(item);
    }

    /**
     * An unknown code is ignored. A service with a blank or missing remark loads immediately.
     * Otherwise it loads only after checkAccess reports true, and nothing happens when no listener
     * is set.
     */
    @Override
    public void onOptionSelected(final String otherServiceCode) {
        Department targetService = HospitalDataStore.getServiceGroup(otherServiceCode);
        if (targetService != null) {
            Analytics.logEvent("A6001", "00024", "serviceId=" + otherServiceCode);
            if (targetService.getRemark() == null || targetService.getRemark().trim().isEmpty()) {
                loadService(otherServiceCode);
            } else {
                if (listener != null) {
                    Analytics.logEvent("A6001", "00025", "");
                    listener.checkAccess(otherServiceCode, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            handleResult((Boolean) result);
                        }

                        // The result must be a non-null Boolean, since unboxing null throws; false
                        // leaves the current service in place.
                        public void handleResult(Boolean result) {
                            if (result) {
                                loadService(otherServiceCode);
                            }
                        }
                    });
                }
            }
        }
    }
}
