/*
 * Lists staff clinics as cards, each with a name area that opens the clinic's detail page and a
 * booking button that hands the clinic to an OnStaffItemClickListener. The highlighted row is not
 * kept here. It is read from and written to the hosting StaffClinicMasterActivity through
 * getTargetIndex and setCurrentIndex, so the activity passed in must be that class or every bind
 * and click fails its cast. Opening details encrypts the clinic fields with CryptoHelper, packs
 * them into a Bundle, logs an analytics event and asks the activity to navigate.
 */
package hk.org.ha.mshr.StaffClinic;

import app.analytics.model.ClinicInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseRecyclerAdapter;
import app.core.AppUtils;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.drarevel.BaseActivity;
import analytics.Analytics;
import appointment.PhoneCaller;

import hk.org.ha.mshr.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the staff clinic list
 */
public class StaffClinicAdapter extends BaseRecyclerAdapter {
    Context context;
    Activity activity;
    List items;
    PhoneCaller phoneCaller;
    AppUtils logger = AppUtils.getInstance(context);
    protected Set<Integer> selectedPositions = new HashSet<>();
    private int selectedPosition = -1;
    String buttonText;
    private String hospitalName;
    /**
     * This field is static, so all instances share it, and each new adapter resets it to -1.
     */
    private static int sharedSelection = -1;
    private String dependentId = "";
    private String dependentName = "";
    private String dependentIdType = "";

    private OnStaffItemClickListener listener;

    public StaffClinicAdapter(Context con, Activity activity, List it, String DependentName,
                              String type, String jsonEncryptedID) {
        context = con;
        this.activity = activity;
        items = it;
        phoneCaller = new PhoneCaller(con);
        // Stable ids are switched on while getItemId returns the position, so a row's id is its
        // index in items.
        setHasStableIds(true);
        // The label is fetched once here and then set on every view holder as it is created.
        buttonText = (String) PreferenceStore.getSetting(2, "Book", 4, con).getValue();
        sharedSelection = -1;// reset the share item selection
        dependentName = DependentName;
        dependentIdType = type;
        dependentId = jsonEncryptedID;
    }

    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.staff_item, parent, false);
        return new StaffViewHolder(view, context);
    }

    public void setListener(OnStaffItemClickListener _listener) {
        listener = _listener;
    }

    /**
     * 開啟員工詳細資訊頁面
     */
    public void openStaffDetail(ClinicInfo item) {
        Intent intent = new Intent();
        intent.setClass(context, StaffClinicDetailActivity.class);
        Bundle extras = new Bundle();

        CryptoHelper cryptoHelper = new CryptoHelper();
        // Each clinic field is encrypted separately. Name, location, opening hours and phone go
        // into a four-element array in that order, so a reader must index it the same way.
        String ClinicNameEN = cryptoHelper.encryptString(item.getName());
        String ClinicLocation = cryptoHelper.encryptString(item.getLocation());
        String ClinicOpeningHours = cryptoHelper.encryptString(item.getOpeningHour());
        String ClinicPhone = cryptoHelper.encryptString(item.getAppointmentTel());
        String ClinicShortname = cryptoHelper.encryptString(item.getShortName());

        intent.putExtra("Clinic_Short_Name", ClinicShortname);
        intent.putExtra("Encrypted_Staff_Item", new String[]{ClinicNameEN, ClinicLocation, ClinicOpeningHours, ClinicPhone});

        extras.putString("Clinic_Short_Name", ClinicShortname);
        extras.putStringArray("Encrypted_Staff_Item", new String[]{ClinicNameEN, ClinicLocation, ClinicOpeningHours, ClinicPhone});

        // The dependent flag is always sent as "N" with an empty ID and name, each encrypted like
        // the clinic fields.
        String IsForDepentdent="N";
        String EncryptedDependentID="";
        String DependentName ="";

        IsForDepentdent = cryptoHelper.encryptString(IsForDepentdent);
        EncryptedDependentID = cryptoHelper.encryptString(EncryptedDependentID);
        DependentName = cryptoHelper.encryptString(DependentName);

        intent.putExtra("IsForDependent", IsForDepentdent);
        intent.putExtra("EncryptedDependentID", EncryptedDependentID);
        intent.putExtra("DependentName", DependentName);

        extras.putString("IsForDependent",IsForDepentdent);
        extras.putString("EncryptedDependentID", EncryptedDependentID);
        extras.putString("DependentName", DependentName);

        try {
            // The item goes into extras unencrypted before it is serialised. If serialize throws
            // IOException, the error is logged and navigation still goes ahead with extras holding
            // this copy.
            extras.putSerializable("StaffClinicItem", item);
            StaffClinicMasterActivity staffClinicMasterActivity = (StaffClinicMasterActivity) activity;
            byte[] objByte = StaffClinicMasterActivity.serialize(item);
            intent.putExtra("StaffClinicItem", cryptoHelper.encryptBytes(objByte));

        } catch (IOException e) {
            AppUtils.logError(e.toString());
        }

        // The name in the analytics event is the PreferenceStore string for the clinic's full
        // name, and it is also kept in hospitalName.
        hospitalName = (String) PreferenceStore.getSetting(2, item.getName(), 4, context).getValue();

        Analytics.logEvent("A6001", "00002", "hospName=" + hospitalName);

        ((StaffClinicMasterActivity) activity).navigateTo(1, extras);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindStaffItem((StaffViewHolder) holder, pos);
    }

    /**
     * 綁定員工項目資料
     */
    public void bindStaffItem(StaffViewHolder holder, final int position) {
        // The position is captured at bind time, and both click handlers reuse it, so they act on
        // whatever item sits at that index when tapped.
        final ClinicInfo item = (ClinicInfo) items.get(position);
        holder.nameText.setText((String) PreferenceStore.getSetting(2, item.getShortName(), 4, context).getValue());
        // A row shows as selected when its position equals the activity's target index; for
        // example, target 2 highlights only the third row.
        holder.itemView.setSelected(((StaffClinicMasterActivity) activity).getTargetIndex() == position);

        // Tapping the name area first redraws the old highlighted row, then stores the new index
        // in the activity, then redraws the row at the index read back, and finally opens the
        // detail page. This order lets both rows rebind with the right selected state.
        holder.layout.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear last selected position
                notifyItemChanged(((StaffClinicMasterActivity) activity).getTargetIndex());
                // Set current selected/chosen position
                ((StaffClinicMasterActivity) activity).setCurrentIndex(position);
                // Update the selection effect
                notifyItemChanged(((StaffClinicMasterActivity) activity).getTargetIndex());
                openStaffDetail((ClinicInfo) items.get(position));
            }
        });

        holder.itemView.setSelected(((StaffClinicMasterActivity) activity).getTargetIndex() == position);

        // The book button moves the highlight the same way. Instead of opening details, it passes
        // the clinic, the activity and type 0 to the listener, if one is set.
        holder.actionButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear last selected position
                notifyItemChanged(((StaffClinicMasterActivity) activity).getTargetIndex());
                // Set current selected/chosen position
                ((StaffClinicMasterActivity) activity).setCurrentIndex(position);
                // Update the selection effect
                notifyItemChanged(((StaffClinicMasterActivity) activity).getTargetIndex());
                if (listener != null) {
                    listener.onItemClick((ClinicInfo) items.get(position), activity, 0);
                }
            }
        });
    }

    /**
     * 員工列表的項目點擊監聽介面
     */
    public interface OnStaffItemClickListener {
        /**
         * type tells the listener which action fired; this adapter only ever sends 0.
         */
        void onItemClick(ClinicInfo item, Activity activity, int type);
    }

    /**
     * 員工項目的view holder
     */
    public class StaffViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        TextView nameText;
        Button actionButton;
        CardView card;

        /**
         * The name view is looked up inside staffLayout and staffLayout inside cardView, so the
         * item layout must nest them that way.
         */
        public StaffViewHolder(View itemView, Context context) {
            super(itemView);
            card = itemView.findViewById(R.id.cardView);
            layout = card.findViewById(R.id.staffLayout);
            actionButton = itemView.findViewById(R.id.bookBtn);
            actionButton.setText(buttonText);

            // 取得螢幕解析度並設定字型大小
            int screenDensity = StaffClinicAdapter.this.context.getResources().getDisplayMetrics().densityDpi;
            Button btn = actionButton;
            BaseActivity.applyTextSize(btn, screenDensity, BaseActivity.ListItemType.Item);
            TextView tv = nameText = layout.findViewById(R.id.staffName);

            BaseActivity.applyTextSize(tv, screenDensity, BaseActivity.ListItemType.Item);
        }
    }
}
