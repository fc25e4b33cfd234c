/*
 * Shows lab reports grouped into expandable groups and fetches them with LabReportSummaryTask,
 * keeping load progress in the static LabReportState. A record key of "N" makes loadLabReports
 * start a task; any other value makes it only show what is already held. onCreateView builds the
 * views and an adapter over LabReportState's collections, then calls loadLabReports, and each
 * successful callback refreshes the adapter and may call loadLabReports again. Pull to refresh and
 * a pending refresh flag in onResume reset the key to "N" to restart loading. onPause and onResume
 * save and restore scroll position and selection, and onChildAction lets the adapter cancel
 * loading or open page 4.
 */
package app.labreport;

import app.callback.JsonCallback;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.drarevel.BaseActivity;
import app.task.LabReportSummaryTask;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportActivity;
import hk.org.ha.mshr.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements ChildActionListener so the adapter can report row actions back through onChildAction.
 */
public class LabReportListFragment extends Fragment implements LabReportExpandableAdapter.ChildActionListener {
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView expandableList;
    private LabReportExpandableAdapter adapter;
    private ProgressBar progressBar;
    private TextView loadingText;
    private LabReportSummaryTask loadTask;
    private int densityDpi;
    /**
     * Together with savedChildIndex, holds the adapter's selection captured in onPause so onResume
     * can reapply it.
     */
    private int savedGroupIndex;
    private ArrayList yearKeys = new ArrayList<>();
    /**
     * Replaced by the "hashMap" argument when one is supplied; groupKeys likewise takes the
     * "groupKey" argument.
     */
    private HashMap yearRecords = new HashMap<>();
    private ArrayList groupKeys=new ArrayList<String>();
    private ImageView scrollUpButton;
    private ImageView scrollDownButton;
    /**
     * These three start empty or take the matching arguments, then are overwritten after each
     * successful load with LabReportState's header title, header subtitle and footer text.
     */
    private String lastLabCode="";
    private String lastRecordKey="";
    private String lastRefDate="";
    /**
     * A BaseActivity created directly rather than the host activity; here it is used only for
     * submitRequest and applyTextSize.
     */
    final BaseActivity baseActivity = new BaseActivity();
    final AppUtils tracker = new AppUtils(getActivity());
    /**
     * Set to true by cancelLoading and by onChildAction when asked to cancel.
     */
    private boolean loadCancelled = false;
    /**
     * -1 means no scroll position has been saved yet, so the restore step in onResume is skipped
     * until onPause has run at least once.
     */
    private int savedFirstPosition = -1;
    /**
     * Pixel offset of the first visible row's top edge, passed to setSelectionFromTop; for example
     * -40 puts that row back 40 pixels above the list's top edge, as it was.
     */
    private int savedTop = 0;
    private int savedChildIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_labreport_list, container, false);

        refreshLayout = view.findViewById(R.id.myLabRefreshList);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                refreshReports();
            }
        });

        expandableList = view.findViewById(R.id.expandableLabList);
        loadingText = view.findViewById(R.id.labReportListLoadingTextView);
        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.emptyText);
        // The loading caption is read from PreferenceStore under the key "MyLaboratoryLoading";
        // refreshReports sets it again before each reload.
        String str = (String) PreferenceStore.getSetting(2, "MyLaboratoryLoading", 4, getActivity()).getValue();
        loadingText.setText(str);

        // Scroll buttons overlay layout
        ViewGroup layout = view.findViewById(R.id.relativeLayoutList);

        // Create and add the up arrow button
        scrollUpButton = new ImageView(getContext());
        scrollUpButton.setImageResource(R.drawable.ic_scroll_up);
        // Both buttons start hidden; updateScrollButtons sets their visibility on each scroll
        // callback.
        scrollUpButton.setVisibility(View.INVISIBLE);
        scrollUpButton.setId(R.id.scrollUpButton); // Set a unique ID
        RelativeLayout.LayoutParams upParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // setMargins takes pixels, so the gap from the edges changes in apparent size with screen
        // density.
        upParams.setMargins(50, 50, 50, 50);
        upParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  // Align to right of parent
        upParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // Align to top of parent

        layout.addView(scrollUpButton, upParams);

        // Create and add the down arrow button
        scrollDownButton = new ImageView(getContext());
        scrollDownButton.setImageResource(R.drawable.ic_scroll_down);
        scrollDownButton.setVisibility(View.INVISIBLE);
        scrollDownButton.setId(R.id.scrollDownButton); // Set a unique ID
        RelativeLayout.LayoutParams downParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        downParams.setMargins(50, 50, 50, 50);
        downParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);  // Align to right of parent
        downParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // Align to bottom of parent

        layout.addView(scrollDownButton, downParams);

        // Show scroll buttons based on scroll position
        expandableList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Pull to refresh is enabled only when row 0 is first and its top is not above the
            // list edge. For example, row 0 with top -30 disables it, so a downward swipe scrolls
            // the list instead of starting a refresh.
            public void onScroll(AbsListView recyclerView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateScrollButtons(firstVisibleItem, visibleItemCount, totalItemCount);
                int topRowVerticalPosition = (expandableList == null || expandableList.getChildCount() == 0) ?
                        0 : expandableList.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Cached for applyTextSize when the empty-state text is shown.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;

        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        // Each argument replaces a field only when present, so missing keys leave the initial
        // empty values.
        Bundle bundle= this.getArguments();
        if (bundle != null) {
            HashMap hashMap = (HashMap) bundle.getSerializable("hashMap");
            if (hashMap != null) yearRecords = hashMap;
            ArrayList groupKey = bundle.getStringArrayList("groupKey");
            if (groupKey != null) groupKeys = groupKey;
            String labCode=bundle.getString("lastLabCode");
            if (labCode != null) lastLabCode=labCode;
            String recordKey=bundle.getString("lastRecordKey");
            if (recordKey != null) lastRecordKey=recordKey;
            String refDate=bundle.getString("lastRefDate");
            if (refDate != null) lastRefDate=refDate;
        }

        // Handle expand/collapse
        expandableList.setOnGroupCollapseListener(groupPosition -> {
            String label = "Year=" + (String) LabReportState.getReports().get(groupPosition) + "CLOSE";
            baseActivity.submitRequest("A1202", "00001", label);
        });

        expandableList.setOnGroupExpandListener(groupPosition -> {
            String label = "Year=" + (String) LabReportState.getReports().get(groupPosition) + "OPEN";
            baseActivity.submitRequest("A1202", "00001", label);
        });

        // The adapter starts on LabReportState's current collections; the load callback later
        // swaps in new ones with updateData, so it must exist before loadLabReports runs.
        adapter = new LabReportExpandableAdapter(getContext(), getActivity(), LabReportState.getGroupedReports(), LabReportState.getReports());
        adapter.setListener(this);
        expandableList.setAdapter(adapter);
        loadLabReports();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception here is swallowed so that saving the position never interrupts pausing.
        try {
            savedGroupIndex = adapter.getSelectedGroup();
            savedChildIndex = adapter.getSelectedChild();
            savedFirstPosition = expandableList.getFirstVisiblePosition();
            View itemView = expandableList.getChildAt(0);
            // With no child views, for example an empty list, the saved offset falls back to 0.
            savedTop = (itemView == null) ? 0 : itemView.getTop();
        } catch (Exception e) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (savedFirstPosition != -1) {
            expandableList.setSelectionFromTop(savedFirstPosition, savedTop);
            int previousState = ((MyLaboratoryReportActivity) getActivity()).getPreviousState();
            // The selection is reapplied unless the activity reports a previous state of 1; the
            // scroll position is restored in both cases.
            if (previousState != 1) {
                adapter.selectChild(savedGroupIndex,savedChildIndex);
            }
        }
        // A pending refresh flag is consumed once: the flag is cleared and the key reset to "N" so
        // loading restarts.
        if (LabReportState.isRefreshing()) {
            LabReportState.setRecordKey("N");
            LabReportState.setRefreshing(false);
            loadLabReports();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a running summary task before the view goes away, since its callback writes to
        // this fragment's views.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    // Scroll buttons handler
    private void updateScrollButtons(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > visibleItemCount) { // Ensure scrolling is possible
            boolean isAtTop = firstVisibleItem == 0;
            boolean isAtBottom = firstVisibleItem + visibleItemCount == totalItemCount;

            if (isAtTop) {
                scrollUpButton.setVisibility(View.INVISIBLE);
                scrollDownButton.setVisibility(View.VISIBLE);
                scrollDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        expandableList.smoothScrollToPosition(totalItemCount);
                    } });
            } else if (isAtBottom) {
                scrollUpButton.setVisibility(View.VISIBLE);
                scrollDownButton.setVisibility(View.INVISIBLE);
                scrollUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        expandableList.smoothScrollToPosition(0);
                    } });
            } else {
                scrollUpButton.setVisibility(View.VISIBLE);
                scrollDownButton.setVisibility(View.VISIBLE);
                scrollUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        expandableList.smoothScrollToPosition(0);
                    } });
                scrollDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        expandableList.smoothScrollToPosition(totalItemCount);
                    } });
            }
        } else {
            scrollUpButton.setVisibility(View.INVISIBLE);
            scrollDownButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only restarts loading once the previous load has set the loaded flag; otherwise a swipe just
     * stops the swipe spinner. The swipe spinner is always stopped at once, because progress is
     * shown by this fragment's own progress bar.
     */
    private void refreshReports() {
        if (LabReportState.isLoaded()) {
            LabReportState.setRecordKey("N");
            LabReportState.setLoaded(false);
            String str=(String) PreferenceStore.getSetting(2, "MyLaboratoryLoading", 4, getActivity()).getValue();
            loadingText.setText(str);
            loadLabReports();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Stops the current task and hides the indicators, but leaves LabReportState's record key and
     * loaded flag as they were.
     */
    public void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadCancelled=true;
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onChildAction(View view, int page, boolean cancel, Bundle bundle) {
        if (cancel) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadCancelled=true;
            loadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        if (page==4) {
            ((MyLaboratoryReportActivity) getActivity()).switchFragment(page, bundle);
        }
    }

    TextView emptyText;
    /**
     * Reads the record key from LabReportState: "N" starts a task with the header values held
     * there; any other key shows the empty state if nothing is grouped, then hides the loading
     * indicators.
     */
    public void loadLabReports() {
        if (LabReportState.getRecordKey().equals("N")) {
            loadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadTask = new LabReportSummaryTask(getActivity(), "1", LabReportState.getHeaderTitle(), LabReportState.getHeaderSubtitle(), LabReportState.getFooterText(),
                    new JsonCallback() {
                        @Override
                        public void onResult(JSONObject obj) {
                            // An error reply ends loading: the key becomes "Y" and the loaded flag
                            // is set, so later calls start no task and refresh is allowed again.
                            // The empty message appears only if nothing was loaded before, so
                            // groups already shown stay visible.
                            if (obj.has("ErrorMessage") || obj.has("errorInfo")) {
                                loadingText.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                LabReportState.setRecordKey("Y");
                                LabReportState.setLoaded(true);
                                if (LabReportState.getGroupedReports().size() == 0) {
                                    expandableList.setVisibility(View.GONE);
                                    emptyText.setVisibility(View.VISIBLE);
                                    emptyText.setText((String) PreferenceStore.getSetting(2, "NoFurtherLabReportRecord", 4, getActivity()).getValue());
                                    emptyText.setTypeface(null, Typeface.ITALIC);
                                    baseActivity.applyTextSize(emptyText, densityDpi, BaseActivity.ListItemType.Item);
                                }
                            } else {
                                // The callback reads its outcome from LabReportState rather than
                                // from the reply; a key of "Y" here means no further task is
                                // started.
                                if (LabReportState.getRecordKey().equals("Y")) {
                                    loadingText.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    if (LabReportState.getGroupedReports().size() == 0) {
                                        expandableList.setVisibility(View.GONE);
                                        emptyText.setVisibility(View.VISIBLE);
                                        emptyText.setText((String) PreferenceStore.getSetting(2, "NoFurtherLabReportRecord", 4, getActivity()).getValue());
                                        emptyText.setTypeface(null, Typeface.ITALIC);
                                        baseActivity.applyTextSize(emptyText, densityDpi, BaseActivity.ListItemType.Item);
                                    }
                                } else if (LabReportState.getRecordKey().equals("N")) {
                                    if (LabReportState.getGroupedReports() != null) {
                                        emptyText.setVisibility(View.GONE);
                                        expandableList.setVisibility(View.VISIBLE);
                                        adapter.updateData(LabReportState.getGroupedReports(), LabReportState.getReports());
                                        lastLabCode = LabReportState.getHeaderTitle();
                                        lastRecordKey = LabReportState.getHeaderSubtitle();
                                        lastRefDate = LabReportState.getFooterText();

                                        if (LabReportState.isLoading()) {
                                            loadingText.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        else {
                                            loadLabReports();
                                        }
                                    }
                                }
                            }
                        }
                    });
            // Runs on THREAD_POOL_EXECUTOR so this task can run alongside other AsyncTasks instead
            // of queuing on the default serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (LabReportState.getGroupedReports().size() == 0) {
                expandableList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText((String) PreferenceStore.getSetting(2, "NoFurtherLabReportRecord", 4, getActivity()).getValue());
                emptyText.setTypeface(null, Typeface.ITALIC);
                baseActivity.applyTextSize(emptyText, densityDpi, BaseActivity.ListItemType.Item);
            }
            loadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

}
