/*
 * Shows one report's result items in a RecyclerView through LabReportAdapter. The items come from
 * the "listItem" argument, but only when LabReportState's record key is "N". onPause saves the
 * adapter's selected position, and onResume reapplies it unless the activity's previous state is
 * 1. Actions from the adapter reset the key to "N" and ask the activity to switch fragments.
 */
package app.labreport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;

public class ReportItemFragment extends Fragment implements LabReportAdapter.ItemActionListener {
    private RecyclerView recyclerView;
    private LabReportAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList items=new ArrayList<>();
    private Bundle argsBundle;
    private Bundle sharedArgs;
    private int savedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_labreport_item, container, false);

        recyclerView = view.findViewById(R.id.recyclerViewItems);
        recyclerView.setHasFixedSize(true);
        this.layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        argsBundle=this.getArguments();
        sharedArgs = LabReportState.getBundle();
        if (argsBundle != null) {
            // With any other record key, the list stays empty even if arguments are present.
            if (LabReportState.getRecordKey().equals("N")) {
                items = (ArrayList) argsBundle.getSerializable("listItem");
            }
        }
        // Guards against a missing "listItem" entry so the adapter always gets a non-null list.
        if (items == null) items = new ArrayList<>();

        adapter = new LabReportAdapter(items, getContext(), getActivity(), this);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);


        HAScrollFrame hasf = (HAScrollFrame) view.findViewById(R.id.relativeLayoutList);
        HAScrollFrame.addIconViews(getActivity(), hasf);
        HAScrollFrame.attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the selected row for the restore in onResume. Any exception is swallowed so this step
        // never interrupts the fragment.
        try {
            savedPosition = adapter.getSelectedPosition();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int previousState = ((MyLaboratoryReportActivity) getActivity()).getPreviousState();
        if (previousState != 1) {
            adapter.selectPosition(savedPosition);
        }
    }

    @Override
    public void onAction(View view, int reportPage, Bundle bundle) {
        // Resets the key before switching. Page 4 receives the adapter's bundle; every other page
        // receives this fragment's own arguments.
        LabReportState.setRecordKey("N");

        if (reportPage==4) {
            ((MyLaboratoryReportActivity) getActivity()).switchFragment(reportPage, bundle);
        }
        else ((MyLaboratoryReportActivity) getActivity()).switchFragment(reportPage, getArguments());
    }

}
