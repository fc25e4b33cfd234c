/*
 * Renders a list of Appointment objects in a RecyclerView and appends one extra footer row after
 * them. Each appointment row shows the dependent name, location, service type and formatted date.
 * Its colour bar and status text are chosen from the appointment time, the dependent id, the
 * status flag and the cancellation code. Tapping a row highlights it through the shared
 * selectedPosition. When the network is up the tap then logs an analytics event and starts
 * AppointmentDetailTask; otherwise it shows an error dialog. The footer holds a switch whose
 * changes go to the AppointmentListener2, and the footer is pushed down when there are no
 * appointments.
 */
package app.adapters;

import listener.AppointmentListener2;

import app.task.AppointmentDetailTask;
import app.analytics.model.Location;
import app.model.Appointment;
import app.core.AppUtils;
import app.drarevel.BaseActivity;
import app.reminder.LoginState;
import app.config.PreferenceStore;
import app.dialogs.DialogHandler;
import analytics.Analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AppointmentListAdapter extends RecyclerView.Adapter {

    /**
     * Appointments in display order. getItemCount and getItemViewType read its size, so it must be
     * set (by the list constructor or setAppointments) before the adapter is attached.
     */
    List appointments;
    Context context;
    private Boolean loadFlag;
    /**
     * When this equals "Y", openAppointment and the offline error path use code A5004; any other
     * value, including null, uses A5001.
     */
    private String serviceCode;
    AppointmentListener2 toggleListener;
    AppUtils connectivity;
    Boolean enabled = Boolean.FALSE;
    String filterValue;
    int tabIndex;
    /**
     * Static, so every adapter instance shares one highlighted position. Both constructors reset
     * it to -1, which matches no row.
     */
    private static int selectedPosition = -1;

    public void setEnabled(Boolean b){
        this.enabled = b;
    }

    public void setTabIndex(int index){
        this.tabIndex = index;
    }

    public AppointmentListAdapter(Context context, List appts) {
        this.context = context;
        this.connectivity = AppUtils.getInstance(context);
        selectedPosition = -1;
        this.appointments = appts;
    }

    public AppointmentListAdapter(Context context, AppointmentListener2 toggleListener, Boolean loadFlag, String serviceCode){
        this.context = context;
        this.connectivity = AppUtils.getInstance(context);
        selectedPosition = -1;
        this.toggleListener = toggleListener;
        this.loadFlag = loadFlag;
        this.serviceCode = serviceCode;
    }

    /**
     * One holder class serves both row types. findViewById returns null for ids absent from the
     * inflated layout, which is why the switch is null-checked before anything footer-specific is
     * touched.
     */
    public class AppointmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView locationView;
        TextView dateView;
        TextView typeView;
        TextView statusView;
        LinearLayout colorBar;
        ImageView flagIcon;
        ImageView iconView;
        LinearLayout rowLayout;
        RelativeLayout container;
        TextView cancelledView;
        Switch toggleSwitch;

        public AppointmentViewHolder(View view) {
            super(view);

            rowLayout = (LinearLayout) view.findViewById(R.id.card_appt);
            titleView = (TextView) view.findViewById(R.id.appt_list_hosp_txt);
            locationView = (TextView) view.findViewById(R.id.appt_list_location_txt);
            dateView = (TextView) view.findViewById(R.id.appt_list_datetime_txt);
            typeView = (TextView) view.findViewById(R.id.appt_list_type_txt);
            statusView = (TextView) view.findViewById(R.id.appt_list_cancelled_txt);
            colorBar = (LinearLayout) view.findViewById(R.id.appt_color_bar);
            flagIcon = (ImageView) view.findViewById(R.id.appt_flag_icon);
            view.setOnClickListener(this);
            cancelledView = view.findViewById(R.id.appt_txt_cancelled);
            toggleSwitch = view.findViewById(R.id.appt_togglebutton);
            iconView = view.findViewById(R.id.appt_iv_meat);
            container = view.findViewById(R.id.instruction_txt1);
            // Only the footer row has the switch
            if(toggleSwitch!=null){
                if(toggleSwitch!=null) {
                    // The switch starts out reflecting the current login state. It is set before
                    // the listener is attached, so this initial value is not reported to the
                    // listener.
                    toggleSwitch.setChecked(LoginState.getInstance().getLoggedIn());
                }
                toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener is null when the adapter was built with the list-only
                        // constructor, so toggles are then ignored.
                        if (toggleListener != null) toggleListener.onShowAllToggled(isChecked);
                    }
                });
                // Fresh WRAP_CONTENT params replace whatever the container had. For example, an
                // empty list gives getItemCount() = 0 + 1 = 1, so the container gets a top margin
                // of 380.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Push the footer down when the list has no appointments
                if(getItemCount() == 1) params.setMargins(0,380,0,0);
                else params.setMargins(0,0,0,0);
                container.setLayoutParams(params);
            }
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Parses the appointment's date string using that appointment's own pattern, then reformats it
     * with the "DateTime_Appt_Full_Format" setting. On ParseException the error is logged and null
     * is returned, which leaves the date view empty.
     */
    private String formatApptDate(int index) {
        String dateString = null;
        try {
            Date date;
            date = new SimpleDateFormat(((Appointment)appointments.get(index)).getApptDtmFormat()).parse(((Appointment)appointments.get(index)).getApptDtm());
            dateString = BaseActivity.formatDate(context, date, (String) PreferenceStore.getSetting(2, "DateTime_Appt_Full_Format", 4, context).getValue());
        } catch (ParseException e) {
            AppUtils.logError(e.toString());
        }
        return dateString;
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 2 is an appointment row and gets the list-item layout. Any other type, i.e. the
        // footer's 1, gets banner_ads.
        if (viewType == 2){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_appointments_list_item, parent, false);
            return new AppointmentViewHolder(view);
        }
        else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.banner_ads, parent, false);
            return new AppointmentViewHolder(view);
        }
    }

    /**
     * Logs the tap with the appointment's date, type and location packed as semicolon-separated
     * key=value pairs. It then loads the details on the shared thread-pool executor, so the task
     * can run alongside other AsyncTasks instead of waiting on the serial default executor.
     */
    public void openAppointment(int position) {

        Appointment appt = (Appointment)appointments.get(position);

        if("Y".equals(serviceCode)){
            Analytics.logEvent("A5004", "00002",
                    "ApptDate=" + appt.getApptDtm() + ";" +
                            "ServiceType=" + appt.getServiceTypeDesc() + ";" +
                            "ServiceLocation=" + appt.getServiceLocationDesc());
        }else{
            Analytics.logEvent("A5001", "00002",
                    "ApptDate=" + appt.getApptDtm() + ";" +
                            "ServiceType=" + appt.getServiceTypeDesc() + ";" +
                            "ServiceLocation=" + appt.getServiceLocationDesc());
        }

        AppointmentDetailTask task = new AppointmentDetailTask(this.context);
        task.setAppointmentInfo((Appointment) appt);
        task.setFromActivity("MyApptFragActivity");
        task.setButtonClick("");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only swaps the list reference and does not notify the RecyclerView, so callers must call a
     * notify method for the change to show.
     */
    public void setAppointments(List apptList) {
        appointments = apptList;
    }

    public void setFilterValue(String value) {
        filterValue = value;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer
        return appointments.size() + 1;
    }

    /**
     * Example: with 3 appointments, positions 0 to 2 return 2 (appointment rows) and position 3
     * returns 1 (the footer).
     */
    @Override
    public int getItemViewType(int position){
        if (position >= appointments.size())
            return 1;
        else return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        bindItem((AppointmentViewHolder)rvHolder, position);
    }

    public void bindItem(AppointmentViewHolder holder, int position) {
        // Footer branch. The footer gets the localized "ShowCancelledAppointment" label and the
        // same empty-list margin rule used in the holder constructor.
        if (position >= appointments.size()) {
            holder.cancelledView.setText((String) PreferenceStore.getSetting(2, "ShowCancelledAppointment", 4, context).getValue());
            // Push the footer down when the list has no appointments
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.container.getLayoutParams();
            // Unlike the holder constructor, this reuses the container's existing RelativeLayout
            // params, so its other layout rules are kept and only the top margin changes.
            params.setMargins(0, getItemCount() == 1 ? 380 : 0, 0, 0);
            holder.container.setLayoutParams(params);
        }else{
            Appointment item = (Appointment)appointments.get(position);
            holder.titleView.setText(item.getDependentName());
            holder.locationView.setText(item.getServiceLocationDesc());
            holder.typeView.setText(item.getServiceTypeDesc());
            String dataString = formatApptDate(position);
            holder.dateView.setText(dataString);

            // Recycled holders keep the previous appointment's visibility and strike-through.
            // Every property the branches below may change is therefore reset first.
            holder.statusView.setVisibility(View.GONE);
            holder.locationView.setPaintFlags(0);
            holder.typeView.setPaintFlags(0);
            holder.dateView.setPaintFlags(0);
            holder.iconView.setVisibility(View.VISIBLE);

            // Appointments whose time has already passed get the pastAppt colour, and status "2"
            // adds the "NotAttended" text. Future appointments are coloured by whether they belong
            // to a dependent, i.e. have a non-blank encrypted dependent id.
            Date date = new Date();
            if (date.getTime() > item.getApptDate().getTime()) {
                holder.colorBar.setBackgroundColor(ContextCompat.getColor(context, R.color.pastAppt));
                if (item.getApptStatus().equals("2")) {
                    String notAttended = (String) PreferenceStore.getSetting(2, "NotAttended", 4, context).getValue();
                    holder.statusView.setText(notAttended);
                    holder.statusView.setVisibility(View.VISIBLE);
                }
            } else {
                if (item.getEncryptedDependentId().trim().toString().length() > 0) {
                    holder.colorBar.setBackgroundColor(Color.rgb(201, 67, 16));
                } else {
                    holder.colorBar.setBackgroundColor(ContextCompat.getColor(context, R.color.mainAppt));
                }
            }

            // Whitespace-only ids count as blank because of trim, so the dependent name is hidden
            // for them.
            if (item.getEncryptedDependentId().trim().toString().length() > 0)
                holder.titleView.setVisibility(View.VISIBLE);
            else
                holder.titleView.setVisibility(View.GONE);

            // Status 1 shows the flag and overwrites the time-based colour with the url colour.
            // The cancelled check below overwrites it again, so the precedence is cancelled, then
            // flagged, then time-based.
            if (item.getStatus() == 1) {
                holder.flagIcon.setVisibility(View.VISIBLE);
                holder.colorBar.setBackgroundColor(ContextCompat.getColor(context, R.color.url));
            } else {
                holder.flagIcon.setVisibility(View.INVISIBLE);
            }

            // position is captured at bind time. The tap marks it selected, and
            // notifyDataSetChanged rebinds every row so only this one gets lighter_gray. Setting a
            // click listener also makes the row clickable again when the holder was last used for
            // a cancelled row.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    AppointmentListAdapter.this.notifyDataSetChanged();

                    if (connectivity.isNetworkConnected()) {
                        openAppointment(position);
                    } else {
                        String customError = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, context).getValue();
                        Location errorLocation;
                        if("Y".equals(serviceCode)){
                            errorLocation = new Location("A5004", "00100", customError, "00101", "ErrorCde=E90001;ErrorMsg=" + customError);
                        }else{
                            errorLocation = new Location("A5001", "00100", customError, "00101", "ErrorCde=E90001;ErrorMsg=" + customError);
                        }
                        // The cast requires the adapter to have been built with an Activity
                        // context.
                        DialogHandler dialogHandler = new DialogHandler((Activity)context);
                        dialogHandler.showErrorDialog(errorLocation, "MyAppointment");
                    }
                }
            });
            // Status "-1" marks a cancelled appointment. The strike-through flag is OR'd onto
            // statusView's paint flags. setClickable(false) has to come after setOnClickListener
            // above, because that call makes the row clickable.
            if (item.getApptStatus().equals("-1")) {
                holder.colorBar.setBackgroundColor(ContextCompat.getColor(context, R.color.CancelledAppt));
                String cancelled = (String) PreferenceStore.getSetting(2, "Cancelled", 4, context).getValue();
                holder.statusView.setText(cancelled);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.locationView.setPaintFlags(holder.statusView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.typeView.setPaintFlags(holder.statusView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.dateView.setPaintFlags(holder.statusView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.rowLayout.setClickable(false);
                holder.iconView.setVisibility(View.GONE);
            }
            // Only the row matching the shared selectedPosition is highlighted; -1 leaves every
            // row white_smoke.
            if (selectedPosition == position) {
                holder.rowLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.lighter_gray));
            } else {
                holder.rowLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white_smoke));
            }
        }
    }
}
