/*
 * Shows a list of appointments in a RecyclerView inside a fragment. The host sets the list,
 * listener, flag, mode and filter through the setters before the view is built, because
 * onCreateView reads them only once. That method builds the adapter and decides whether the
 * dependants filter row appears. Before binding, it restores any saved list, sets status 1 on
 * every appointment whose record key is in MyApplication.itemList, and sorts with
 * DateComparator(true). It then fills the remark, filter and empty-state texts, and saves the list
 * under "ApptArrayList" so it survives recreation.
 */
package app.appointment;

import app.adapters.AppointmentListAdapter;
import app.config.PreferenceStore;
import app.model.Appointment;
import app.appointment.util.DateComparator;
import app.webservice.ErrorMessages;

import listener.AppointmentListener2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.MyAppointment.MyApptFragActivity;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ApptListFragment extends BaseApptFragment {
    /**
     * Raw list of Appointment objects, passed to the adapter in onCreateView; both list setters
     * clear and refill this same instance rather than replacing it.
     */
    private ArrayList appointments;
    private AppointmentListener2 listener;

    RecyclerView recyclerView;
    AppointmentListAdapter adapter;

    private Boolean flag;
    private String mode;
    private String filter;

    public ApptListFragment() {
        appointments = new ArrayList();
        mode = "";
        filter = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(hk.org.ha.mshr.R.layout.fragment_appt_list, null);
        // A restored list replaces the field, so on recreation the saved appointments win over
        // anything set through the setters before this point.
        if (savedInstanceState != null) {
            appointments = savedInstanceState.getParcelableArrayList("ApptArrayList");
        }
        // For each record key in MyApplication.itemList, every appointment with an equal record
        // key gets status 1; a repeated key just sets it again, and the cost is keys times
        // appointments.
        Iterator keyIterator = MyApplication.itemList.iterator();
        do {
            if (!keyIterator.hasNext())
                break;
            String apptRecordKey = (String) keyIterator.next();
            Iterator iterator = appointments.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                Appointment appointment = (Appointment) iterator.next();
                if (appointment.getRecordKey().equals(apptRecordKey))
                    appointment.setStatus(1);
            } while (true);
        } while (true);
        // Sorting runs after the status pass and before the adapter sees the list;
        // PastApptListFragment passes false to the same comparator.
        Collections.sort(appointments, new DateComparator(true));
        recyclerView = view.findViewById(hk.org.ha.mshr.R.id.futureApptList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // listener, flag and mode are read here only once, so setting them after the view exists
        // does not reach this adapter.
        adapter = new AppointmentListAdapter(getActivity(), listener, flag, mode);
        adapter.setAppointments(appointments);
        recyclerView.setAdapter(adapter);
        // The inflated footer is not attached and not used
        LayoutInflater.from(getContext()).inflate(hk.org.ha.mshr.R.layout.appt_list_footer, recyclerView, false);

        String s = (String) PreferenceStore.getSetting(2, "AppointmentListRemark", 4, getActivity()).getValue();
        TextView appointmentListRemark = view.findViewById(hk.org.ha.mshr.R.id.appointmentListRemark);
        appointmentListRemark.setText(s);

        RelativeLayout filterLayout = view.findViewById(hk.org.ha.mshr.R.id.dependentFilterLayout);
        s = (String) PreferenceStore.getSetting(2, "ViewDependentsApptBookedByMe", 4, getActivity()).getValue();
        TextView viewDependentsApptBookedByMe = view.findViewById(hk.org.ha.mshr.R.id.viewDependentsApptBookedByMe);
        viewDependentsApptBookedByMe.setText(s);

        // filter and mode default to empty strings, so the filter row keeps its layout visibility
        // unless the host sets filter to "Y" and mode to "N". Its click asks the host, which must
        // be a MyApptFragActivity, to fetch appointments again.
        if (filter.equals("Y") && mode.equals("N")) {
            filterLayout.setVisibility(View.VISIBLE);
            filterLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MyApptFragActivity) getActivity()).fetchAppointments();
                }
            });
        }
        // With no appointments, message 1002 is shown in tvTitle, but only when that view exists
        // and the message is not empty.
        if (appointments.size() == 0) {
            String message = ErrorMessages.getMessage(1002, getActivity());
            TextView t = (TextView) view.findViewById(hk.org.ha.mshr.R.id.tvTitle);
            if (t != null && !message.isEmpty()) {
                t.setText(message);
                t.setVisibility(View.VISIBLE);
            }
        }
        // The scroll frame gets its icon views first and is then attached to the list, after the
        // adapter has been set.
        HAScrollFrame v = view.findViewById(hk.org.ha.mshr.R.id.apptListScrollFrame);
        HAScrollFrame.addIconViews(getActivity(), v);
        HAScrollFrame.attachToRecyclerView(recyclerView);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the list under the same key that onCreateView reads back.
        outState.putParcelableArrayList("ApptArrayList", appointments);
        super.onSaveInstanceState(outState);
    }

    public void setAppointments(ArrayList arraylist) {
        appointments.clear();
        appointments.addAll(arraylist);
    }

    public void setFilter(String s) {
        filter = s;
    }

    public void setMode(String s) {
        mode = s;
    }

    public void setFlag(Boolean loadFlag) {
        flag = loadFlag;
    }

    public void setListener(AppointmentListener2 appointmentListener) {
        listener = appointmentListener;
    }

    public void replaceAppointments(ArrayList arraylist) {
        appointments.clear();
        appointments.addAll(arraylist);
    }
}
