/*
 * Shows six lab-test trend groups in an expandable list and fetches each group's rows page by page
 * with its own LabTrendTask. Positions 0 to 5 index parallel per-group state: loadingFlags marks a
 * fetch as pending, displayFlags says whether more pages may be requested, and loadedCounts holds
 * the list size when the group last settled. Expanding a group, or the adapter calling
 * onRequestTrend, runs loadGroup. Its callback parses the page, appends the rows, republishes them
 * in trendResults and calls refreshGroup, which keeps fetching until displayLimit new rows have
 * arrived. onBeforeOpenReport cancels the tasks; onResume restores the scroll position and
 * restarts groups still marked pending.
 */
package app.labreport;

import app.task.LabTrendTask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.drarevel.BaseActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class LabTrendFragment extends Fragment implements LabTrendAdapter.TrendActionListener {

    private ExpandableListView trendList;

    private boolean[] expandedFlags = {true, true, true, true, true, true};

    /**
     * One task per group. Each is kept so onBeforeOpenReport can cancel it and reloadPendingGroups
     * can test it with isIdle; every new page replaces the reference.
     */
    private LabTrendTask fastingGlucoseTask;
    private LabTrendTask hba1cTask;
    private LabTrendTask totalCholesterolTask;
    private LabTrendTask ldlTask;
    private LabTrendTask hdlTask;
    private LabTrendTask triglycerideTask;

    /**
     * Maps each test name from testNames to that group's accumulated row list. The adapter is
     * built over this map and receives it again after every page.
     */
    HashMap trendResults = new HashMap();

    /**
     * Display names for groups 0 to 5 in that order. Group positions everywhere index into this
     * list, so its order must match the switch cases and the category codes in loadGroup.
     */
    private ArrayList testNames = new ArrayList();

    /**
     * Each list grows with every parsed page and is never cleared in this class, so refreshGroup
     * measures progress by its size against loadedCounts.
     */
    private ArrayList fastingGlucoseItems = new ArrayList();
    private ArrayList hba1cItems = new ArrayList();
    private ArrayList totalCholesterolItems = new ArrayList();
    private ArrayList ldlItems = new ArrayList();
    private ArrayList hdlItems = new ArrayList();
    private ArrayList triglycerideItems = new ArrayList();

    //Reference DateTime For Pagination (Position Base - "0")
    private String fastingGlucoseRefDate = "";
    private String hba1cRefDate = "";
    private String totalCholesterolRefDate = "";
    private String ldlRefDate = "";
    private String hdlRefDate = "";
    private String triglycerideRefDate = "";

    CryptoHelper pdfPathConverter = new CryptoHelper();

    /**
     * False stops further fetches for a group. It is set after a page with no usable row or a
     * response without labTrends, and it is passed to the adapter with each page.
     */
    private boolean[] displayFlags = {true, true, true, true, true, true};
    /**
     * True from the moment a fetch is requested until its callback runs. Expand and onRequestTrend
     * both check it, so repeated taps don't start a second task while one is pending.
     */
    private boolean[] loadingFlags = {false, false, false, false, false, false};

    private HAScrollFrame scrollFrame;

    private BaseActivity logger = new BaseActivity();

    private LabTrendAdapter trendAdapter;

    /**
     * -1 means nothing has been saved yet, so onResume skips restoring. Otherwise it holds the
     * first visible position, and the next field holds that row's pixel offset from the list top.
     */
    private int savedScrollPosition = -1;
    private int savedScrollOffset = 0;
    /**
     * How many new rows a group must gain before it stops fetching and offers show more. It is
     * read from preferences each time the view is created.
     */
    private int displayLimit = 0;
    /**
     * Set when a response carries error info; refreshGroup then does nothing. The next response
     * that has labTrends clears it.
     */
    private boolean hasError = false;
    /**
     * While false, parseTrends moves the date cursors and shows show more as it reads rows. Every
     * callback resets it to false before parsing.
     */
    private boolean loading = false;

    //Load More Counter Arrays
    private int[] loadedCounts = {0,0,0,0,0,0};


    //Mount Point for Lab Trend Fragment View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lab_trend_fragment, container, false);

        trendList = (ExpandableListView) view.findViewById(R.id.exListView);
        // The setting is read as a string and parsed as an int, so a non-numeric value makes
        // parseInt throw here.
        displayLimit                = Integer.parseInt((String) PreferenceStore.getSetting(2, "LABTREND_DISPLAY_LIMIT", 3, getActivity()).getValue());

        scrollFrame = (HAScrollFrame)view.findViewById(R.id.scrollFrame);
        HAScrollFrame.addIconViews(getActivity(), scrollFrame);
        HAScrollFrame.attachToListView(trendList);

        // The check on the first name stops a recreated view, which reuses this fragment's fields,
        // from adding the six names a second time.
        if(!testNames.contains((String) PreferenceStore.getSetting(2, "FastingGlucose", 4, getActivity()).getValue())) {
            testNames.add((String) PreferenceStore.getSetting(2, "FastingGlucose", 4, getActivity()).getValue());
            testNames.add((String) PreferenceStore.getSetting(2, "HbA1C", 4, getActivity()).getValue());
            testNames.add((String) PreferenceStore.getSetting(2, "CholesterolTotal", 4, getActivity()).getValue());
            testNames.add((String) PreferenceStore.getSetting(2, "CholesterolLDL", 4, getActivity()).getValue());
            testNames.add((String) PreferenceStore.getSetting(2, "CholesterolHDL", 4, getActivity()).getValue());
            testNames.add((String) PreferenceStore.getSetting(2, "Triglycerides", 4, getActivity()).getValue());
        }


        // The adapter shares trendResults and testNames by reference. The fragment registers as
        // its listener before the list is given the adapter.
        trendAdapter = new LabTrendAdapter(getContext(), getActivity(), trendResults, testNames);
        trendAdapter.setListener(LabTrendFragment.this);
        trendList.setAdapter(trendAdapter);
        setLoading(false);

        trendList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                // Logs the test name with Close for the collapsed group; collapsing neither starts
                // nor stops a fetch.
                logger.submitRequest("A1204", "00001", "TestName=" + testNames.get(i) + "; Action=Close");

            }
        });

        trendList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                logger.submitRequest("A1204", "00001", "TestName=" + testNames.get(groupPosition) + "; Action=Open");

                // Every case does what onRequestTrend does for its group: it calls loadGroup only
                // if no fetch is pending. It passes displayFlags, so a group with loading switched
                // off only hides its indicators.
                switch(groupPosition){
                    case 0: //Fasting Glucose

                        if (!loadingFlags[0]) {
                            loadingFlags[0] = true;
                            loadGroup(0, displayFlags[0]);
                        }
                        break;
                    case 1: //HbA1C

                        if (!loadingFlags[1]) {
                            loadingFlags[1] = true;
                            loadGroup(1, displayFlags[1]);
                        }
                        break;
                    case 2: //Cholesterol Total

                        if (!loadingFlags[2]) {
                            loadingFlags[2] = true;
                            loadGroup(2, displayFlags[2]);
                        }
                        break;
                    case 3: //LDL Cholesterol

                        if (!loadingFlags[3]) {
                            loadingFlags[3] = true;
                            loadGroup(3, displayFlags[3]);
                        }
                        break;
                    case 4: //HDL Cholesterol

                        if (!loadingFlags[4]) {
                            loadingFlags[4] = true;
                            loadGroup(4, displayFlags[4]);
                        }
                        break;
                    case 5: //Triglycerides

                        if (!loadingFlags[5]) {
                            loadingFlags[5] = true;
                            loadGroup(5, displayFlags[5]);
                        }
                        break;
                }

            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any exception here is swallowed and leaves the previously saved position in place, so
        // pausing isn't interrupted.
        try {
            // Save top visible position and offset of ExpandableListView
            savedScrollPosition = trendList.getFirstVisiblePosition();
            View firstView = trendList.getChildAt(0);
            // With no child rows on screen, the offset falls back to 0.
            savedScrollOffset = (firstView != null) ? firstView.getTop() : 0;
        } catch (Exception ignored) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // restore scroll position
        if (savedScrollPosition != -1) {
            // Passing the saved pixel offset restores a partly scrolled row, not just the row
            // index.
            trendList.setSelectionFromTop(savedScrollPosition, savedScrollOffset);
        }

        // restore loading flag
        setLoading(false);

        // reload pending groups if needed
        reloadPendingGroups();

    }

    // Listener
    @Override
    public void onRequestTrend(int groupPosition) {

        // Same pending-fetch guard as group expansion, for requests that come in through the
        // adapter's listener.
        if (!loadingFlags[groupPosition]) {
            loadingFlags[groupPosition] = true;
            loadGroup(groupPosition, displayFlags[groupPosition]);
        }

    }


    @Override
    public void onBeforeOpenReport() {
        // Cancels with interrupt. loadingFlags is left unchanged, so groups that were mid-fetch
        // still count as pending when onResume calls reloadPendingGroups.
        if (fastingGlucoseTask != null) fastingGlucoseTask.cancel(true);
        if (hba1cTask != null) hba1cTask.cancel(true);
        if (totalCholesterolTask != null) totalCholesterolTask.cancel(true);
        if (ldlTask != null) ldlTask.cancel(true);
        if (hdlTask != null) hdlTask.cancel(true);
        if (triglycerideTask != null) triglycerideTask.cancel(true);
    }

    /**
     * Decides after each page whether a group has gained enough rows. Example with displayLimit 3
     * and loadedCounts 0: a 1-row page gives 1 - 0 = 1, below 3, so loading shows and loadGroup
     * fetches again. A following 2-row page brings the size to 3 and 3 - 0 = 3, so loading hides,
     * show more appears if fetching is still allowed, and loadedCounts becomes 3. When
     * displayFlags is false, that loadGroup call only hides both indicators, which ends the loop.
     */
    public void refreshGroup(int groupPosition) {
        // After an error response every group is collapsed, and this method leaves their
        // indicators as they are.
        if (hasError) return;

        if (((ArrayList) trendResults.get(testNames.get(groupPosition))).size() - loadedCounts[groupPosition] >= displayLimit) {
            trendAdapter.hideLoading(groupPosition);
            if (displayFlags[groupPosition]) {
                trendAdapter.showShowMore(groupPosition);
            }
            loadedCounts[groupPosition] = ((ArrayList) trendResults.get(testNames.get(groupPosition))).size();
        } else if (((ArrayList) trendResults.get(testNames.get(groupPosition))).size() - loadedCounts[groupPosition] < displayLimit) {
            trendAdapter.showLoading(groupPosition);
            loadGroup(groupPosition, displayFlags[groupPosition]);
        } else {
            trendAdapter.hideLoading(groupPosition);
            if (displayFlags[groupPosition]) {
                trendAdapter.showShowMore(groupPosition);
            }
        }
    }

    /**
     * Turns one response into LabTrendItems for the given group. Rows missing a required key are
     * skipped, and each complete row moves the group's date cursor. A response without labTrends
     * switches loading off for the group and hides its indicators.
     */
    public ArrayList parseTrends(JSONObject _response, int _groupPosition) {// 解析 JSONObject

        ArrayList _arrayList = new ArrayList();
        ArrayList _pdfPathArrayList = new ArrayList();

        if (_response.has("labTrends")) {
            hasError = false;
            try {

                // A labTrends value that isn't an array throws here, and the outer catch returns
                // an empty list.
                JSONArray arr = _response.getJSONArray("labTrends");

                if (arr != null) {

                    String _refDate = "";
                    String _refDateFormat = "";
                    String _desc = "";
                    String _descSeeReport = "";
                    String _unit = "";
                    String _ref = "";
                    String _refReport = "";
                    String _colorCode = "";
                    String _dtmCreated = "";

                    for (int i = 0; i < arr.length(); i++) {
                        // Each row is re-parsed from its text. A row that isn't a JSON object
                        // throws past the inner catch, which ends the loop and returns the rows
                        // gathered so far without running the empty-page check.
                        JSONObject obj = new JSONObject(arr.get(i).toString());

                        String iPathStr = "";
                        // A fresh list for each row, so every item keeps only its own PDF paths.
                        _pdfPathArrayList = new ArrayList();

                        try {
                            _refDate = obj.getString("refDate");
                            _refDateFormat = obj.getString("refDateFormat");
                            _desc = obj.getString("desc");
                            _descSeeReport = obj.getString("descSeeReport");
                            _unit = obj.getString("unit");
                            _ref = obj.getString("refRange");
                            _refReport = obj.getString("refRangeSeeReport");
                            _dtmCreated = obj.getString("refDtm");
                            // abnIndicator is optional and defaults to an empty string; the keys
                            // read above are required, and a missing one skips the row.
                            if (obj.has("abnIndicator")) {
                                _colorCode = obj.getString("abnIndicator");
                            } else {
                                _colorCode = "";
                            }
                            //LabReportPDF PathArray
                            if (obj.has("labReportPDFs")) {
                                if (obj.getJSONArray("labReportPDFs") != null) {

                                    for (int j = 0; j < obj.getJSONArray("labReportPDFs").length(); j++) {
                                        iPathStr = obj.getJSONArray("labReportPDFs").getString(j);
                                        // Each path is stored after passing through
                                        // CryptoHelper.encryptString, not as received.
                                        _pdfPathArrayList.add(pdfPathConverter.encryptString(iPathStr));
                                    }
                                }
                            }

                            // Update Last DateTime for pagination
                            if (!loading) {
                                switch(_groupPosition){
                                    case 0:
                                        fastingGlucoseRefDate = _dtmCreated;
                                        break;
                                    case 1:
                                        hba1cRefDate = _dtmCreated;
                                        break;
                                    case 2:
                                        totalCholesterolRefDate = _dtmCreated;
                                        break;
                                    case 3:
                                        ldlRefDate = _dtmCreated;
                                        break;
                                    case 4:
                                        hdlRefDate = _dtmCreated;
                                        break;
                                    case 5:
                                        triglycerideRefDate = _dtmCreated;
                                        break;
                                }

                                // Shown once per row here; refreshGroup later decides whether it
                                // stays visible.
                                trendAdapter.showShowMore(_groupPosition);

                            }

                        } catch (JSONException e) {
                            continue;
                        }

                        // An item is added only when the inner parse read every key.
                        LabTrendItem _p = new LabTrendItem(_refDate, _refDateFormat, _desc, _ref, _unit, _descSeeReport, _colorCode, _refReport, _pdfPathArrayList, _dtmCreated);

                        _arrayList.add(_p);
                    }

                    // A page that gives no item, empty or with no complete row, leaves the cursor
                    // where it was, so loading stops here instead of asking for it again.
                    if (_arrayList.size() == 0) {
                        displayFlags[_groupPosition] = false;
                    }
                }

                hasError = false;
            } catch (JSONException e) {
            }

        } else {
            // Handling Error
            switch(_groupPosition){
                case 0:
                    displayFlags[0]=false; //turn Load More off after error
                    break;
                case 1:
                    displayFlags[1]=false; //turn Load More off after error
                    break;
                case 2:
                    displayFlags[2]=false; //turn Load More off after error
                    break;
                case 3:
                    displayFlags[3]=false; //turn Load More off after error
                    break;
                case 4:
                    displayFlags[4]=false; //turn Load More off after error
                    break;
                case 5:
                    displayFlags[5]=false; //turn Load More off after error
                    break;
            }

            // Both indicators are hidden whether or not error info follows.
            trendAdapter.hideLoading(_groupPosition);
            trendAdapter.hideShowMore(_groupPosition);
            new StringBuilder().append("InCloseHeaderOutGetHashFromJson: ").append(_response.toString());

            // With error info, every group collapses and hasError blocks refreshGroup.
            // displayFlags goes back to true, so expanding the group again can start a new
            // request.
            if(_response.has("errorInfo") || _response.has("ErrorMessage")){
                new StringBuilder().append("InCloseHeaderInGetHashFromJson: ").append(_response.toString());

                for (int c = 0; c < trendAdapter.getGroupCount(); c++) {
                    trendList.collapseGroup(c);
                }

                hasError = true;
                displayFlags[_groupPosition] = true;
            }

        }

        // Empty in the error branch; callers append this result to the group's list, so an empty
        // result adds nothing.
        return _arrayList;
    }

    /**
     * Restarts groups still marked in flight whose task is no longer running, for example after
     * onBeforeOpenReport cancelled them. Groups with loading switched off are skipped and stay marked.
     */
    public void reloadPendingGroups() {

        // Each group needs both its pending mark and an idle task, so a fetch that is still
        // running is not started a second time.
        if (loadingFlags[0] && isIdle(fastingGlucoseTask)) {
            if (displayFlags[0]) loadGroup(0, displayFlags[0]);
        }
        if (loadingFlags[1] && isIdle(hba1cTask)) {
            if (displayFlags[1]) loadGroup(1, displayFlags[1]);
        }
        if (loadingFlags[2] && isIdle(totalCholesterolTask)) {
            if (displayFlags[2]) loadGroup(2, displayFlags[2]);
        }
        if (loadingFlags[3] && isIdle(ldlTask)) {
            if (displayFlags[3]) loadGroup(3, displayFlags[3]);
        }
        if (loadingFlags[4] && isIdle(hdlTask)) {
            if (displayFlags[4]) loadGroup(4, displayFlags[4]);
        }
        if (loadingFlags[5] && isIdle(triglycerideTask)) {
            if (displayFlags[5]) loadGroup(5, displayFlags[5]);
        }
    }

    /**
     * A task counts as idle if it was never created, was cancelled or has finished; a pending or
     * running task does not.
     */
    private static boolean isIdle(LabTrendTask task) {
        return task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * autoTrigger carries the group's displayFlags value. True starts the next page; false only
     * hides loading and show more and leaves loadingFlags unchanged.
     */
    public void loadGroup(int _groupPosition, boolean autoTrigger) {
        //get refDate group by group. equals to groupID

        new StringBuilder().append("gettingDateAgain: ").append(displayLimit)
                .append(PreferenceStore.getSetting(2, "LABTREND_DISPLAY_LIMIT", 3, getActivity()).getValue());
        // The cases differ only in the task field, date cursor, category code and item list they
        // use.
        switch (_groupPosition) {
            case 0: //Fasting Glucose

                if (autoTrigger) {
                    // Load Next
                    loadingFlags[_groupPosition] = true;

                    trendAdapter.showLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // The group's cursor is empty before its first page, so the first request goes
                    // out with an empty reference date.
                    fastingGlucoseTask = new LabTrendTask(LabTrendFragment.this,
                            getActivity(),
                            fastingGlucoseRefDate,
                            "LABTRENDCAT_FASTINGGLUCOSE"
                            , "1"
                            , new JsonCallback() {
                        @Override
                        public void onResult(JSONObject returnedJson) {
                            setLoading(false);
                            // Parsing comes first because parseTrends may move the cursor and
                            // change displayFlags, and both must be current before the map and
                            // flags go to the adapter.
                            fastingGlucoseItems.addAll(parseTrends(returnedJson, _groupPosition));
                            // The same list object is put back each time, so the map entry holds
                            // every page received so far.
                            trendResults.put(testNames.get(_groupPosition), fastingGlucoseItems);
                            trendAdapter.updateChildMap(trendResults, displayFlags, _groupPosition);
                            // Cleared before refreshGroup because refreshGroup may start the next
                            // page and set the flag again. Clearing it afterwards would mark that
                            // running fetch as not pending.
                            loadingFlags[_groupPosition] = false;
                            refreshGroup(_groupPosition);
                        }
                    });
                    // The thread-pool executor lets the groups fetch in parallel instead of
                    // queueing on AsyncTask's default serial executor.
                    fastingGlucoseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                } else {
                    // With loading switched off for this group, no request is made.
                    trendAdapter.hideLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Hide the Load More button
                }


                break;
            case 1: //HbA1C

                if (autoTrigger) {
                    // Load Next
                    loadingFlags[_groupPosition] = true;

                    trendAdapter.showLoading(_groupPosition);

                    trendAdapter.hideShowMore(_groupPosition);
                    // Same flow as group 0, using the HbA1C cursor, category code and list.
                    hba1cTask = new LabTrendTask(LabTrendFragment.this,
                            getActivity(),
                            hba1cRefDate,
                            "LABTRENDCAT_HBA1C"
                            , "1"
                            , new JsonCallback() {
                        @Override
                        public void onResult(JSONObject returnedJson) {
                            setLoading(false);
                            hba1cItems.addAll(parseTrends(returnedJson, _groupPosition));
                            trendResults.put(testNames.get(_groupPosition), hba1cItems);
                            trendAdapter.updateChildMap(trendResults, displayFlags, _groupPosition);
                            loadingFlags[_groupPosition] = false;
                            refreshGroup(_groupPosition);
                        }
                    });
                    hba1cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {

                    trendAdapter.hideLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Hide the Load More button

                }


                break;
            case 2: //Cholesterol Total

                if (autoTrigger) {
                    // Load Next
                    loadingFlags[_groupPosition] = true;
                    trendAdapter.showLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Same flow as group 0, using the total cholesterol cursor, category code and
                    // list.
                    totalCholesterolTask = new LabTrendTask(LabTrendFragment.this,
                            getActivity(),
                            totalCholesterolRefDate,
                            "LABTRENDCAT_CHOLETOTAL"
                            , "1"
                            , new JsonCallback() {
                        @Override
                        public void onResult(JSONObject returnedJson) {
                            setLoading(false);
                            totalCholesterolItems.addAll(parseTrends(returnedJson, _groupPosition));
                            trendResults.put(testNames.get(_groupPosition), totalCholesterolItems);
                            trendAdapter.updateChildMap(trendResults, displayFlags, _groupPosition);
                            loadingFlags[_groupPosition] = false;
                            refreshGroup(_groupPosition);
                        }
                    });
                    totalCholesterolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                } else {
                    trendAdapter.hideLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Hide the Load More button

                }


                break;
            case 3: //LDL Cholesterol

                if (autoTrigger) {
                    // Load Next
                    loadingFlags[_groupPosition] = true;
                    trendAdapter.showLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Same flow as group 0, using the LDL cursor, category code and list.
                    ldlTask = new LabTrendTask(LabTrendFragment.this,
                            getActivity(),
                            ldlRefDate,
                            "LABTRENDCAT_CHOLELDL"
                            , "1"
                            , new JsonCallback() {
                        @Override
                        public void onResult(JSONObject returnedJson) {
                            setLoading(false);
                            ldlItems.addAll(parseTrends(returnedJson, _groupPosition));
                            trendResults.put(testNames.get(_groupPosition), ldlItems);
                            trendAdapter.updateChildMap(trendResults, displayFlags, _groupPosition);
                            loadingFlags[_groupPosition] = false;
                            refreshGroup(_groupPosition);
                        }
                    });
                    ldlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                } else {
                    trendAdapter.hideLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Hide the Load More button

                }


                break;
            case 4: //HDL Cholesterol

                if (autoTrigger) {
                    // Load Next
                    loadingFlags[_groupPosition] = true;
                    trendAdapter.showLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Same flow as group 0, using the HDL cursor, category code and list.
                    hdlTask = new LabTrendTask(LabTrendFragment.this,
                            getActivity(),
                            hdlRefDate,
                            "LABTRENDCAT_CHOLEHDL"
                            , "1"
                            , new JsonCallback() {
                        @Override
                        public void onResult(JSONObject returnedJson) {
                            setLoading(false);
                            hdlItems.addAll(parseTrends(returnedJson, _groupPosition));
                            trendResults.put(testNames.get(_groupPosition), hdlItems);
                            trendAdapter.updateChildMap(trendResults, displayFlags, _groupPosition);
                            loadingFlags[_groupPosition] = false;
                            refreshGroup(_groupPosition);
                        }
                    });
                    hdlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    trendAdapter.hideLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Hide the Load More button
                }


                break;
            case 5: //Triglycerides

                if (autoTrigger) {
                    // Load Next
                    loadingFlags[_groupPosition] = true;
                    trendAdapter.showLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Same flow as group 0, using the triglyceride cursor, category code and list.
                    triglycerideTask = new LabTrendTask(LabTrendFragment.this,
                            getActivity(),
                            triglycerideRefDate,
                            "LABTRENDCAT_TRIGLYCERIDES"
                            , "1"
                            , new JsonCallback() {
                        @Override
                        public void onResult(JSONObject returnedJson) {
                            setLoading(false);
                            triglycerideItems.addAll(parseTrends(returnedJson, _groupPosition));
                            trendResults.put(testNames.get(_groupPosition), triglycerideItems);
                            trendAdapter.updateChildMap(trendResults, displayFlags, _groupPosition);
                            loadingFlags[_groupPosition] = false;
                            refreshGroup(_groupPosition);
                        }
                    });

                    triglycerideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    trendAdapter.hideLoading(_groupPosition);
                    trendAdapter.hideShowMore(_groupPosition);
                    // Hide the Load More button

                }


                break;
        }
    }


    /**
     * Read by parseTrends before it moves cursors or shows show more.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * This class sets it to false on view creation, on resume and at the start of every fetch
     * callback.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
