/*
 * Lists appointments using the past-list layout and its own view ids. onCreateView restores a
 * saved list, sets status 1 on appointments whose record key appears in MyApplication.itemList,
 * and sorts with DateComparator(false). Only then does it inflate the layout and bind the adapter.
 * The host must call the setters before the view is built, since listener, flag, mode and filter
 * are read there once.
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

public class PastApptListFragment extends BaseApptFragment {
    /**
     * Cleared and refilled in place by setAppointments and replaceAppointments; after a restore it
     * is the saved list instead.
     */
    private ArrayList appointments;
    private AppointmentListener2 listener;

    RecyclerView recyclerView;
    AppointmentListAdapter adapter;

    private Boolean flag;
    private String mode;
    private String filter;

    public PastApptListFragment() {
        appointments = new ArrayList();
        mode = "";
        filter = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved list replaces the field, discarding whatever the host set before recreation.
        if (savedInstanceState != null)
            appointments = savedInstanceState.getParcelableArrayList("ApptArrayList");
        // Each key is compared against every appointment's record key; matches get status 1, and a
        // repeated key changes nothing more.
        Iterator keyIterator = MyApplication.itemList.iterator();
        do {
            if (!keyIterator.hasNext())
                break;
            String apptRecordKey = (String) keyIterator.next();
            Iterator iterator = appointments.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                Appointment appt = (Appointment) iterator.next();
                if (appt.getRecordKey().equals(apptRecordKey))
                    appt.setStatus(1);
            } while (true);
        } while (true);
        // Sorting ahead of inflation is fine because nothing reads the list until the adapter
        // receives it below; ApptListFragment uses the true-flag variant.
        Collections.sort(appointments, new DateComparator(false));
        View view = inflater.inflate(hk.org.ha.mshr.R.layout.fragment_appt_past_list, null);
        recyclerView = view.findViewById(hk.org.ha.mshr.R.id.pastApptList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter takes listener, flag and mode as they stand now; later setter calls do not
        // reach it.
        adapter = new AppointmentListAdapter(getActivity(), listener, flag, mode);
        adapter.setAppointments(appointments);
        recyclerView.setAdapter(adapter);

        String s = (String) PreferenceStore.getSetting(2, "PastAppointmentListFootnote", 4, getActivity()).getValue();
        TextView pastAppointmentListFootnote = view.findViewById(hk.org.ha.mshr.R.id.pastApptListfootnote);
        pastAppointmentListFootnote.setText(s);

        RelativeLayout filterLayout = view.findViewById(hk.org.ha.mshr.R.id.pastDependentFilterLayout);
        s = (String) PreferenceStore.getSetting(2, "ViewDependentsApptBookedByMe", 4, getActivity()).getValue();
        TextView viewDependentsApptBookedByMe = view.findViewById(hk.org.ha.mshr.R.id.pastViewDependentsApptBookedByMe);
        viewDependentsApptBookedByMe.setText(s);

        // The empty-string defaults keep this row at its layout visibility; it is shown only for
        // filter "Y" with mode "N", and its click needs the host to be a MyApptFragActivity.
        if (filter.equals("Y") && mode.equals("N")) {
            filterLayout.setVisibility(View.VISIBLE);
            filterLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MyApptFragActivity) getActivity()).fetchAppointments();
                }
            });
        }
        // Empty list: message 1002 goes into tvTitle1 when that view exists and the text is
        // non-empty; otherwise nothing is shown.
        if (appointments.size() == 0) {
            String message = ErrorMessages.getMessage(1002, getActivity());
            TextView t = (TextView) view.findViewById(hk.org.ha.mshr.R.id.tvTitle1);
            if (t != null && !message.isEmpty()) {
                t.setText(message);
                t.setVisibility(View.VISIBLE);
            }
        }
        // Runs after the adapter is set, so the scroll frame attaches to a list that already has
        // its data.
        HAScrollFrame v = view.findViewById(hk.org.ha.mshr.R.id.apptListScrollFrame);
        HAScrollFrame.addIconViews(getActivity(), v);
        HAScrollFrame.attachToRecyclerView(recyclerView);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the current list under "ApptArrayList", the key read back in onCreateView.
        outState.putParcelableArrayList("ApptArrayList", appointments);
        super.onSaveInstanceState(outState);
    }

    public void setFilter(String s) {
        filter = s;
    }

    public void setMode(String s) {
        mode = s;
    }

    public void setAppointments(ArrayList arraylist) {
        appointments.clear();
        appointments.addAll(arraylist);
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
