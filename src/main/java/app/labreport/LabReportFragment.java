/*
 * Shows one lab report: fills title, hospital, date and an optional site line from the fragment's
 * arguments, scales their text by screen density and lists the report items in a RecyclerView
 * through ReportItemAdapter. Tapping the report button logs an event and opens the PDF viewer with
 * the path list when it has entries, or the no-report screen when it is empty. Both screens start
 * for a result with request code 999 on the host activity.
 */
package app.labreport;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drarevel.BaseActivity;
import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryNoReportActivity;
import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportPdfActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;

public class LabReportFragment extends Fragment  {

    /**
     * Only reportSite starts as an empty string; the other three stay null until arguments supply
     * them, and the site check further down handles null or empty.
     */
    private String reportDescription, hospitalName, reportDate, reportSite = "";
    private TextView titleView, hospitalView, dateView, siteView;
    private RecyclerView reportRecyclerView;
    private LinearLayout reportButton;
    private RecyclerView.Adapter reportAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Default only; it is replaced by the number of PDF paths before the adapter is built.
     */
    private int columnCount = 5;
    /**
     * Both lists start empty, so without arguments the button opens the no-report screen. When
     * arguments are present, they replace both lists.
     */
    private ArrayList pdfPaths = new ArrayList();
    private ArrayList reportItems = new ArrayList();

    /**
     * Used here only for its submitRequest calls, which tag the screen opening and the button tap
     * with event codes.
     */
    final BaseActivity logger = new BaseActivity();
    int densityDpi = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lab_report_fragment, container, false);

        // Sent before any view is bound, so it is sent even if the arguments turn out to be empty.
        logger.submitRequest("A1206", "00000","");

        // Get References
        titleView = (TextView) view.findViewById(R.id.titleTextView);
        hospitalView = (TextView) view.findViewById(R.id.hospitalTextView);
        dateView = (TextView) view.findViewById(R.id.dateTextView);
        siteView = (TextView) view.findViewById(R.id.siteTextView);
        reportRecyclerView = (RecyclerView) view.findViewById(R.id.reportRecyclerView);
        // Read before the applyTextSize calls below, which size each text view by this density.
        densityDpi = (int) (getResources().getDisplayMetrics().densityDpi);
        reportRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        reportRecyclerView.setLayoutManager(layoutManager);
        reportButton = (LinearLayout) view.findViewById(R.id.reportLinearLayout);

        Bundle bundle = this.getArguments();

        // Extract data from arguments
        if (bundle != null) {
            reportDescription = bundle.getString("desc");
            hospitalName = bundle.getString("hospital");
            reportDate = bundle.getString("date");
            reportSite = bundle.getString("site");
            pdfPaths = bundle.getStringArrayList("pdfPath");
            reportItems = (ArrayList) bundle.getSerializable("reportItem");
        }

        // Apply Data
        titleView.setText(reportDescription);
        hospitalView.setText(hospitalName);
        dateView.setText(reportDate);
        siteView.setVisibility(View.GONE);

        // One column per PDF path: three paths give a count of 3 for the adapter.
        columnCount = pdfPaths.size();

        // The site line shows only for a non-null, non-empty value; null or an empty string keeps
        // it GONE.
        if(reportSite!=null && !reportSite.equals("")) {
            siteView.setVisibility(View.VISIBLE);
            siteView.setText(reportSite);
        }else{
            siteView.setVisibility(View.GONE);
        }

        // Adjust Text Size
        BaseActivity.applyTextSize(titleView, densityDpi, BaseActivity.ListItemType.labItem);
        BaseActivity.applyTextSize(hospitalView, densityDpi, BaseActivity.ListItemType.labItem);
        BaseActivity.applyTextSize(dateView, densityDpi, BaseActivity.ListItemType.labItem);
        BaseActivity.applyTextSize(siteView, densityDpi, BaseActivity.ListItemType.labItem);

        reportButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  Intent intent = new Intent();

                                                  // Both branches log the same event and use request
                                                  // code 999. Only the target screen differs, and the
                                                  // path list is forwarded only when it holds at least
                                                  // one path.
                                                  if(pdfPaths.size()>0){

                                                      logger.submitRequest("A1206","00002","");
                                                      intent.setClass(getContext(), MyLaboratoryReportPdfActivity.class);
                                                      intent.putStringArrayListExtra("pdfPath", pdfPaths);
                                                      getActivity().startActivityForResult(intent, 999);
                                                  }else {

                                                      logger.submitRequest("A1206","00002","");
                                                      intent.setClass(getContext(), MyLaboratoryNoReportActivity.class);
                                                      getActivity().startActivityForResult(intent, 999);
                                                  }
                                              }
                                          }

        );

        // The adapter gets the item list, the same path list the button forwards, and the column
        // count worked out above.
        reportAdapter = new ReportItemAdapter(reportItems, pdfPaths, columnCount, getContext(), getActivity());
        reportRecyclerView.setAdapter(reportAdapter);

        HAScrollFrame scrollFrame = (HAScrollFrame)view.findViewById(R.id.labReportScrollFrame);
        // The frame's icon views are added first, then the frame is bound to this RecyclerView.
        HAScrollFrame.addIconViews(getActivity(), scrollFrame);
        HAScrollFrame.attachToRecyclerView(reportRecyclerView);

        return view;
    }
}
