/*
 * Binds a list of ClinicInfo rows into a RecyclerView; each row shows a text looked up from
 * PreferenceStore by the clinic's short name, plus a booking button. Tapping a row marks it
 * selected and opens StaffClinicDetailActivity, with the clinic fields encrypted by CryptoHelper
 * into intent extras. Tapping the button marks the row selected, tells the owning
 * StaffClinicActivity its index, and calls onClinicSelected. onClinicSelected branches on network
 * and login state: logged-in users start a StaffClinicBookingTask on the thread pool, other online
 * users go to SecondPwdActivity for a result, and offline users get an error dialog. selectedIndex
 * is shared by both click paths and by binding, which uses it to draw the selected state.
 */
package app.adapters;

import analytics.Analytics;
import app.analytics.model.ClinicInfo;
import app.analytics.model.Location;
import app.analytics.model.SessionState;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.PhoneCaller;
import app.dialogs.DialogHandler;
import app.task.StaffClinicBookingTask;
import app.adapter.BaseRecyclerAdapter;
import app.drarevel.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicDetailActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StaffClinicAdapter extends BaseRecyclerAdapter
{
    StaffClinicActivity activity;
    List items;
    PhoneCaller phoneCaller;
    String bookLabel;
    /**
     * Static, so one value is shared by every adapter instance; the five-argument constructor
     * resets it to -1.
     */
    private static int selectedPosition = -1;
    /**
     * Adapter position of the selected row, or -1 when none. Both click listeners update it, and
     * bindClinic compares each bound position against it.
     */
    private int selectedIndex;
    /**
     * These three start empty. The five-argument constructor fills them from its arguments, and
     * onClinicSelected overwrites them with session values before passing them to
     * StaffClinicBookingTask.
     */
    private String clinicCode;
    private String dependentFlag;
    private String encryptedDependentId;
    private String hospitalName;
    protected Set selectedKeys;
    AppUtils connectionChecker;

    /**
     * Sets only the empty defaults and leaves activity and items unset, so getItemCount reports 0
     * until items is assigned; the key argument is not read.
     */
    public StaffClinicAdapter(String key) {
        selectedKeys = new HashSet();
        selectedIndex = -1;
        clinicCode = "";
        dependentFlag = "";
        encryptedDependentId = "";
        connectionChecker = connectionChecker.getInstance(activity);
    }

    /**
     * Name, location, opening hour and appointment phone go into a four-element encrypted array,
     * and the short name gets its own extra. The dependent extras are fixed to an encrypted "N"
     * and two encrypted empty strings.
     */
    public void openClinicDetail(ClinicInfo info) {
        Intent intent = new Intent();

        intent.setClass(activity, StaffClinicDetailActivity.class);
        String[] arr = new String[4];
        CryptoHelper cryptoHelper = new CryptoHelper();
        arr[0] = cryptoHelper.encryptString(info.getName());
        arr[1] = cryptoHelper.encryptString(info.getLocation());
        arr[2] = cryptoHelper.encryptString(info.getOpeningHour());
        arr[3] = cryptoHelper.encryptString(info.getAppointmentTel());

        intent.putExtra("Clinic_Short_Name", cryptoHelper.encryptString(info.getShortName()));
        intent.putExtra("Encrypted_Staff_Item", arr);
        intent.putExtra("IsForDependent", cryptoHelper.encryptString("N"));
        intent.putExtra("EncryptedDependentID", cryptoHelper.encryptString(""));
        intent.putExtra("DependentName", cryptoHelper.encryptString(""));
        try {
            // The whole ClinicInfo is serialized through the activity and encrypted. If
            // serialization throws IOException, the error is only logged and the detail screen
            // still starts without this extra.
            intent.putExtra("StaffClinicItem", cryptoHelper.encryptBytes(activity.serialize(info)));
        } catch (IOException e) {
            AppUtils.logError(e.toString());
        }
        // The analytics event carries the setting value found under the clinic name, not the raw
        // name.
        hospitalName = (String) PreferenceStore.getSetting(2,
                info.getName(), 4, activity).getValue();
        Analytics.logEvent("A6001", "00002"
                , "hospName=" + hospitalName);

        activity.startActivity(intent);

    }

    public void bindClinic(ClinicViewHolder viewHolder, final int position) {
        ClinicInfo item = (ClinicInfo) items.get(position);
        // The row text is the setting value stored under the clinic's short name rather than the
        // short name itself; the selected state is redrawn from selectedIndex on every bind.
        String chiShortName = (String) PreferenceStore.getSetting(2, item.getShortName(), 4, activity).getValue();
        viewHolder.textView.setText(chiShortName);
        viewHolder.itemView.setSelected(selectedIndex == position);

        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old index goes to notifyItemChanged before selectedIndex changes and the new one after;
                // swapping the order would pass the new index twice.
                notifyItemChanged(selectedIndex);
                selectedIndex = position;
                notifyItemChanged(selectedIndex);
                // Uses the position captured when this row was bound, not the position at click
                // time.
                openClinicDetail((ClinicInfo) items.get(position));
            }
        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindClinic((ClinicViewHolder) holder, position);
    }



    /**
     * Stores the activity and list, and reads the booking button label once for all holders. It
     * also enables stable ids, which getItemId takes from each clinic's sequence number. The last
     * three arguments then overwrite the empty defaults set just above: isForDependent goes to
     * dependentFlag, encryptedDependentId to its field, and dependentName to clinicCode.
     */
    public StaffClinicAdapter(StaffClinicActivity act, List items, String isForDependent, String encryptedDependentId, String dependentName) {
        connectionChecker = connectionChecker.getInstance(activity);
        selectedKeys = new HashSet();
        selectedIndex = -1;
        clinicCode = "";
        dependentFlag = "";
        this.encryptedDependentId = "";
        this.activity = act;
        this.items = items;
        phoneCaller = new PhoneCaller(act);
        bookLabel = (String) PreferenceStore.getSetting(2, "Book", 4, act).getValue();
        setHasStableIds(true);
        selectedPosition = -1;
        dependentFlag = isForDependent;
        this.encryptedDependentId = encryptedDependentId;
        clinicCode = dependentName;
    }

    @Override
    public ClinicViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.l_staff_clinic_list, parent, false);
        return new ClinicViewHolder(itemView,activity);
    }

    @Override
    public long getItemId(int position) {
        // Two clinics with the same seq value would share one id.
        return ((ClinicInfo) items.get(position)).getSeq();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Inner, non-static class, so it reads the adapter's bookLabel, activity, items and
     * selectedIndex directly.
     */
    public class ClinicViewHolder extends RecyclerView.ViewHolder
    {
        CardView cardView;
        RelativeLayout layout;
        Button button;
        TextView textView;
        public ClinicViewHolder(View itemView, Context context) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardview);
            layout = (RelativeLayout) cardView.findViewById(R.id.staff_clinic_item);
            button = (Button) itemView.findViewById(R.id.clinic_book);
            button.setText(bookLabel);

            // Both the button and the clinic name are scaled for the screen density through
            // BaseActivity.applyTextSize.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            BaseActivity.applyTextSize(button, densityDpi, BaseActivity.ListItemType.Item);
            textView = (TextView) layout.findViewById(R.id.clinic_name);
            BaseActivity.applyTextSize(textView, densityDpi, BaseActivity.ListItemType.Item);


            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same old-then-new notify order as the row click, but the position comes from
                    // getAdapterPosition at click time, so it follows rows that have moved since
                    // binding.
                    StaffClinicAdapter.this.notifyItemChanged(selectedIndex);
                    selectedIndex = ClinicViewHolder.this.getAdapterPosition();
                    StaffClinicAdapter.this.notifyItemChanged(selectedIndex);
                    // The activity receives the index before onClinicSelected runs.
                    activity.setStaffIndex(ClinicViewHolder.this.getAdapterPosition());
                    onClinicSelected((ClinicInfo) items.get(ClinicViewHolder.this.getAdapterPosition()), activity);
                }
            });
        }
    }

    public void onClinicSelected(ClinicInfo clinicInfo, Activity activity) {

        // One of two analytics events is logged, depending on whether the session user id is
        // non-empty.
        hospitalName = (String) PreferenceStore.getSetting(2,
                clinicInfo.getName(), 4, activity).getValue();
        if(SessionState.getInstance().getUserId().length()>0) {
            Analytics.logEvent("A6001",
                    "00020",
                    "hospName=" + hospitalName);
        } else {
            Analytics.logEvent("A6001",
                    "00004",
                    "hospName=" + hospitalName);
        }

        CryptoHelper cryptoHelper = new CryptoHelper();
        Intent intent = new Intent();
        if (connectionChecker
                .isNetworkConnected()) {
            if (connectionChecker.isLoggedIn(activity.getBaseContext())) {
                // The session user id and token replace the constructor values in
                // encryptedDependentId and clinicCode. dependentFlag becomes "Y" only when the
                // token is non-empty; otherwise it keeps its earlier value.
                encryptedDependentId = SessionState.getInstance().getUserId();
                clinicCode = SessionState.getInstance().getToken();
                if (clinicCode.length() > 0) {
                    dependentFlag = "Y";
                }
                // Runs on THREAD_POOL_EXECUTOR, so it can overlap other AsyncTasks instead of
                // queuing on the serial default executor.
                new StaffClinicBookingTask(activity, clinicInfo.getClinicCode(), clinicInfo.getHospitalCode(), clinicInfo,
                        "StaffClinic", dependentFlag, encryptedDependentId, clinicCode, Boolean.TRUE, "")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                // Not logged in: the clinic and hospital codes go encrypted to SecondPwdActivity,
                // which is started with request code 200 so the activity's result handler can
                // recognise the reply.
                intent.setClass(activity, SecondPwdActivity.class);
                intent.putExtra("Clinic_Code", cryptoHelper.encryptString(clinicInfo.getClinicCode()));
                intent.putExtra("Hospital_Code", cryptoHelper.encryptString(clinicInfo.getHospitalCode()));
                intent.putExtra("StaffClinic", "StaffClinic");
                activity.startActivityForResult(intent, 200);
            }
        } else {
            // Offline: the failure text comes from settings and is shown in an error dialog,
            // together with an error string built from that same text.
            String connectionFailedMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, activity.getBaseContext()).getValue();

            Location location = new Location("A3001", "00003", connectionFailedMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + connectionFailedMessage);
            DialogHandler dialogHandler = new DialogHandler(activity);
            dialogHandler.showErrorDialog(location, "StaffClinic");
        }
    }
}
