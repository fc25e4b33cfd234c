/*
 * Backs an ExpandableListView of lab trend groups, where each group key maps to a list of trend
 * items. Each group expands into a header row, one row per item, a show more row and a loading
 * row. Per-group loading and show-more flags, toggled by the show and hide methods, decide what
 * the last two rows display, and each toggle calls notifyDataSetChanged so the list rebinds. Taps
 * on show more, or on the range of an expanded item, call back into the TrendActionListener. Taps
 * on an item with PDF paths also record it as selected and open the PDF report screen with request
 * code 999. The selected group and child positions persist across rebinds, so the chosen row stays
 * gray.
 */
package app.labreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.PreferenceStore;
import app.core.AppUtils;
import app.drarevel.BaseActivity;
import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportActivity;
import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportPdfActivity;
import hk.org.ha.mshr.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LabTrendAdapter extends BaseExpandableListAdapter {

    private Context context;
    private Activity activity;
    /**
     * Maps each group key to its trend items and is replaced wholesale by updateChildMap. A key
     * may be absent, which yields a group with only the three fixed rows.
     */
    private HashMap<String,ArrayList<LabTrendItem>> childMap = new HashMap<>();
    /**
     * Scratch reference that getChildrenCount, getChild and countChildren reassign to whichever
     * group's list they last read. It carries no meaning between calls.
     */
    private ArrayList<LabTrendItem> currentChildren = new ArrayList<>();

    private ArrayList<String> groupKeys;
    /**
     * Both flag lists hold six entries indexed by group position. Groups at position 6 or beyond
     * make the flag methods and getChildView throw IndexOutOfBoundsException.
     */
    private ArrayList<Boolean> loadingFlags;
    private ArrayList<Boolean> showMoreFlags;

    private int densityDpi=0;
    private TrendActionListener listener;
    private MyLaboratoryReportActivity reportActivity;

    final BaseActivity styleHelper = new BaseActivity();

    /**
     * Holds the position of the row last tapped to open a report, or -1 for none. getChildView
     * paints that child gray and every other child white.
     */
    private int selectedGroup, selectedChild;
    final AppUtils reportStore;

    // Interface for callbacks
    public interface TrendActionListener {
        /**
         * Asks the host to load trend data for the group. It is called from the show more row and
         * from a tap on an already expanded range.
         */
        void onRequestTrend(int groupPosition);
        /**
         * Called just before the report screen is launched from a row tap or a range tap.
         */
        void onBeforeOpenReport();
    }

    // Constructor to initialize the adapter with context, activity, child map, and group keys
    public LabTrendAdapter(Context context, Activity activity, HashMap<String,ArrayList<LabTrendItem>> childMap, ArrayList<String> groupKeys) {
        // The context field is not assigned yet at this point
        this.reportStore = new AppUtils(this.context);

        // Initialize flags for loading and showing more
        loadingFlags = new ArrayList<>(Arrays.asList(false, false, false, false, false, false));
        showMoreFlags = new ArrayList<>(Arrays.asList(false, false, false, false, false, false));
        // Held only to call formatReportDate when binding data rows.
        this.reportActivity = new MyLaboratoryReportActivity();
        selectedGroup = -1;
        selectedChild = -1;

        // Assign values to instance variables
        this.context = context;
        this.activity = activity;
        this.childMap = childMap;
        this.groupKeys = groupKeys;
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    /**
     * Child positions map to row types. With n items, position 0 is the header, 1 to n are data
     * rows for items 0 to n-1, n+1 is show more and n+2 is loading. For n = 3 that gives 6 rows,
     * with show more at 4 and loading at 5. The passed-in view is not reused; every branch
     * inflates a fresh layout.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean last, View view, ViewGroup viewGroup) {

        // Density is read again on every bind and feeds applyTextSize for each text view.
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // This local shadows the styleHelper field, and the click handlers below report taps
        // through it.
        BaseActivity styleHelper = new BaseActivity();
        new AppUtils(context);

        // Inflate the layout based on the type of child
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loading is tested before the other cases, so with no items (n = 0) position 2 is loading
        // and position 1 is show more, while position 0 stays the header.
        if (childPosition == countChildren(groupPosition,childPosition)+2) {
            // Loading indicator view
            view = inflater.inflate(R.layout.item_loading, null);
            TextView txtLoading = view.findViewById(R.id.loading);
            ProgressBar loadingSpinner = view.findViewById(R.id.loadingSpinner);
            txtLoading.setText((String) PreferenceStore.getSetting(2, "MyLaboratoryLoading", 4, activity).getValue());
            // The loading row always stays in the list; only its text and spinner are hidden when
            // the group is not loading.
            if (loadingFlags.get(groupPosition)) {
                txtLoading.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.VISIBLE);
            } else {
                txtLoading.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.GONE);
            }
        } else  if (childPosition == countChildren(groupPosition,childPosition)+1) {
                // "Show more" view
                view = inflater.inflate(R.layout.item_show_more_trend, null);
                TextView txtShowMore = view.findViewById(R.id.txt_show_more);

                txtShowMore.setText((String) PreferenceStore.getSetting( 2, "ShowMoreTrendReports", 4, activity).getValue());
                BaseActivity.applyTextSize(txtShowMore, densityDpi, BaseActivity.ListItemType.Item); // Apply text size based on DPI

                if (showMoreFlags.get(groupPosition)) {
                    txtShowMore.setVisibility(View.VISIBLE);
                } else {
                    txtShowMore.setVisibility(View.GONE);
                }

                // Set click listener for "Show more"
                txtShowMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap is reported, the row hidden and its flag cleared before the
                        // listener is asked for more data. A later rebind therefore keeps the row
                        // hidden until showShowMore is called again.
                        styleHelper.submitRequest("A1204","00007","");
                        txtShowMore.setVisibility(View.GONE);
                        showMoreFlags.set(groupPosition, false);
                        listener.onRequestTrend(groupPosition); // Trigger callback for more trend reports
                    }
                });


            }
        else if (childPosition == 0) {
            // Header row view
            view = inflater.inflate(R.layout.item_laboratory_report_row_header, null);

            // Initialize header text views
            TextView reportDate = view.findViewById(R.id.report_date);
            TextView reportResult = view.findViewById(R.id.report_result);
            TextView reportRange = view.findViewById(R.id.report_range);

            // Apply text size based on DPI
            BaseActivity.applyTextSize(reportDate, densityDpi, BaseActivity.ListItemType.Item);
            BaseActivity.applyTextSize(reportResult, densityDpi, BaseActivity.ListItemType.Item);
            BaseActivity.applyTextSize(reportRange, densityDpi, BaseActivity.ListItemType.Item);

            // Set text labels
            reportDate.setText((String) PreferenceStore.getSetting(2, "TrendDate", 4, activity).getValue());
            reportResult.setText((String) PreferenceStore.getSetting( 2, "TrendResults", 4, activity).getValue());
            reportRange.setText((String) PreferenceStore.getSetting( 2, "TrendReferenceRange", 4, activity).getValue());

            // Adjust header when there's no trend record
            if (getChild(groupPosition, childPosition) == null) {
                // getChild with position 0 is null when the key is missing or its list is empty.
                // While loading, all three labels are hidden; otherwise the date column shows the
                // no-record message alone.
                if (loadingFlags.get(groupPosition)) {
                    reportDate.setVisibility(View.GONE);
                    reportRange.setVisibility(View.GONE);
                    reportResult.setVisibility(View.GONE);
                } else {
                    reportDate.setText((String) PreferenceStore.getSetting(2, "NoTrendRecord", 4, activity).getValue());
                    reportRange.setVisibility(View.GONE); // Hide for empty test
                    reportResult.setVisibility(View.GONE); // Hide for empty test
                }
            }
        } else  {
            // Lab test row
            View rowView = inflater.inflate(R.layout.item_laboratory_report_row_lab, null);

            // Initialize row view elements
            ImageView status_icon = rowView.findViewById(R.id.status_icon);
            TextView report_date = rowView.findViewById(R.id.report_date);
            TextView report_result = rowView.findViewById(R.id.report_result);
            TextView report_range = rowView.findViewById(R.id.report_range);
            TextView report_comment = rowView.findViewById(R.id.report_comment);

            // Apply text size based on item type
            BaseActivity.applyTextSize(report_date, densityDpi, BaseActivity.ListItemType.labItem);
            BaseActivity.applyTextSize(report_result, densityDpi, BaseActivity.ListItemType.labItem);
            BaseActivity.applyTextSize(report_range, densityDpi, BaseActivity.ListItemType.labItem);
            BaseActivity.applyTextSize(report_comment, densityDpi, BaseActivity.ListItemType.labItem);

            // Data rows are offset by one because position 0 is the header.
            LabTrendItem item = getChild(groupPosition, childPosition - 1);

            // Populate row data if item exists
            if (item != null) {
                report_date.setText(reportActivity.formatReportDate(item.getReportDate(),item.getReportTime(), context));
                report_comment.setText(item.getComment());
                report_range.setText(item.getReferenceRange());
                status_icon.setVisibility(View.GONE);
                // Set text value with color based on trend
                report_result.setText(item.getResult());

                // Flag 1 prefixes an up arrow and flag 2 a down arrow. Only the arrow character is
                // red and the rest uses bg_end: for result 5.2 with flag 1, the text is ↑5.2, span
                // 0–1 is red and span 1–4 is bg_end. Any other flag value paints both result and
                // comment black.
                if (item.getAbnormalFlag().equals("1")) {
                    SpannableString spannable = new SpannableString("↑" + item.getResult());
                    spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.bg_end)), 1, spannable.length(), 0);
                    report_result.setText(spannable);
                    report_comment.setTextColor(ContextCompat.getColor(activity, R.color.bg_end));
                } else if (item.getAbnormalFlag().equals("2")) {
                    SpannableString spannable = new SpannableString("↓" + item.getResult());
                    spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.bg_end)), 1, spannable.length(), 0);
                    report_result.setText(spannable);
                    report_comment.setTextColor(ContextCompat.getColor(activity, R.color.bg_end));
                } else {
                    report_result.setTextColor(Color.BLACK);
                    report_comment.setTextColor(Color.BLACK);
                }

                // Check if restricted result
                if (item.getResultRestricted().equals("Y")) {
                    report_result.setText((String) PreferenceStore.getSetting( 2, "SeeReport", 4, activity).getValue());
                    report_comment.setVisibility(View.GONE);
                } else {
                    report_comment.setVisibility(View.VISIBLE);
                }

                // Check if restricted range
                if (item.getRangeRestricted().equals("Y")) {
                    report_range.setText((String) PreferenceStore.getSetting( 2, "SeeReport", 4, activity).getValue());
                }

                // Set maximum lines and click listener for range field
                if (!childMap.get(groupKeys.get(groupPosition)).get(childPosition-1).isExpanded()) {
                    report_range.setMaxLines(2);
                    report_range.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The first tap lifts the two-line cap and flags the item expanded
                            // without rebinding. A later tap on the same bound view opens the
                            // report, if the item has PDF paths, and also requests the group's
                            // trend.
                            report_range.setMaxLines(50);

                            // First tap expands the text, a later tap opens the report
                            if (!childMap.get(groupKeys.get(groupPosition)).get(childPosition - 1).isExpanded()) {
                                childMap.get(groupKeys.get(groupPosition)).get(childPosition - 1).setExpanded(true);
                            } else if (childMap.get(groupKeys.get(groupPosition)).get(childPosition - 1).isExpanded()) {
                                if (item.getPdfPaths().size() > 0) {
                                    styleHelper.submitRequest("A1204","00002","PDFLink=" + item.getPdfPaths().get(0).toString());
                                    listener.onBeforeOpenReport();
                                    listener.onRequestTrend(groupPosition);

                                    // The gray is set at once. After refresh rebinds, the
                                    // selection check at the end of getChildView keeps the row
                                    // gray.
                                    rowView.setBackgroundColor(Color.parseColor("#d4d4d4"));
                                    selectedGroup = groupPosition;
                                    selectedChild = childPosition;
                                    refresh();

                                    Intent intent = new Intent();

                                    // The PDF screen receives the item's path list under pdfPath
                                    // and a fromTrend marker.
                                    intent.setClass(context, MyLaboratoryReportPdfActivity.class);
                                    intent.putExtra("fromTrend", "fromTrend");
                                    intent.putStringArrayListExtra("pdfPath", item.getPdfPaths());
                                    activity.startActivityForResult(intent, 999);
                                }
                            }
                        }

                    }); // end of click listener
                }

                // Set click listener for the row if PDF exists
                if (item.getPdfPaths().size() > 0) {
                    // The status icon, hidden above for every bound item, is shown only when the
                    // row can open a report. Unlike the range tap, this path does not call
                    // onRequestTrend.
                    status_icon.setVisibility(View.VISIBLE);
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            styleHelper.submitRequest("A1204", "00002", "PDFLink=" + item.getPdfPaths().get(0).toString());
                            listener.onBeforeOpenReport();

                            rowView.setBackgroundColor(Color.parseColor("#d4d4d4"));
                            selectedGroup = groupPosition;
                            selectedChild = childPosition;
                            refresh();

                            Intent intent = new Intent();

                            intent.setClass(context, MyLaboratoryReportPdfActivity.class);
                            intent.putExtra("fromTrend", "fromTrend");
                            intent.putStringArrayListExtra("pdfPath", item.getPdfPaths());
                            activity.startActivityForResult(intent, 999);
                        }
                    });
                }
            }
            view = rowView;
        }

        // Applied to every row type. Selection is matched by position only, so it does not follow
        // an item if the group's list changes.
        if (selectedChild == childPosition && selectedGroup == groupPosition){
            view.setBackgroundColor(Color.parseColor("#d4d4d4"));
        }
        else {view.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        return view;
    }


    /**
     * Adds three fixed rows (header, show more, loading) to the item count, so a group whose key
     * is absent from childMap still reports 3. Only a null childMap gives 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        if (childMap != null) {
            currentChildren = new ArrayList<LabTrendItem>();
            String key = groupKeys.get(groupPosition);
            if (childMap.containsKey(key)) {
                currentChildren = childMap.get(key);
            }
            return currentChildren.size() + 3;
        } else {
            return 0;
        }
    }

    /**
     * Returns the group key, or Integer 0 when groupKeys is null or the position is out of range.
     * getGroupView's String cast of that 0 fails inside its try, which leaves an empty header.
     */
    @Override
    public Object getGroup(int groupPosition) {
        Object group;
        try {
            if (groupKeys != null)
                group = groupKeys.get(groupPosition);
            else
                group = 0;
        } catch (Exception ex) {
            group = 0;
        }
        return group;
    }


    @Override
    public int getGroupCount() {
        if (groupKeys != null)
            return groupKeys.size();
        else
            return groupKeys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        String currentGroup = "";
        try {
            currentGroup = (String) getGroup(groupPosition);
        } catch (Exception ex) {

        }
        // Group headers reuse the recycled view when one is passed in, unlike child rows.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_laboratory_report_header, null);
        }

        TextView tvHeader = (TextView) view.findViewById(R.id.group_header);
        BaseActivity.applyTextSize(tvHeader, densityDpi, BaseActivity.ListItemType.labHeader);
        tvHeader.setText(currentGroup);
        return view;
    }

    /**
     * Group and child ids are plain positions, so they are declared unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Replaces the whole map and clears the loading flag for the given group before rebinding.
     * index must be a valid flag position, 0 to 5.
     */
    public void updateChildMap(HashMap<String,ArrayList<LabTrendItem>> map, boolean[] forceShow, int index) {
        this.childMap = map;
        loadingFlags.set(index,false);
        notifyDataSetChanged();
    }

    /**
     * Children are not selectable through the list itself; taps are handled by the click listeners
     * set in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    /**
     * Each show or hide method only sets one group's flag and rebinds. getChildView reads the
     * flags to decide what the last two rows display.
     */
    public void hideLoading(int groupPosition) {

        loadingFlags.set(groupPosition, false);
        notifyDataSetChanged();
    }
    public void hideShowMore(int groupPosition) {
        showMoreFlags.set(groupPosition, false);
        notifyDataSetChanged();
    }

    public void showLoading(int groupPosition) {

        loadingFlags.set(groupPosition, true);
        notifyDataSetChanged();
    }

    public void showShowMore(int groupPosition) {
        showMoreFlags.set(groupPosition, true);
        notifyDataSetChanged();
    }

    /**
     * Returns null when the key is absent, the list is empty or the position is past its end.
     * getChildView relies on this both for the header test and for binding data rows.
     */
    @Override
    public LabTrendItem getChild(int groupPosition, int childPosition) {
        LabTrendItem child = null;
        String key = groupKeys.get(groupPosition);
        if (childMap.containsKey(key)) {
            currentChildren = childMap.get(key);
            try {
                if (currentChildren.size() == 0)
                    return null;
                else
                    child = currentChildren.get(childPosition);
            } catch (IndexOutOfBoundsException ex) {
                child = null;
            }
        } else
            child = null;
        return child;
    }

    /**
     * Returns the number of items stored for the group, or 0 when the key is absent. getChildView
     * uses it to locate the show more and loading rows.
     */
    public int countChildren(int groupPosition, int childPosition) {
        int numChildren = 0;
        String key = groupKeys.get(groupPosition);
        if (childMap.containsKey(key)) {
            currentChildren = childMap.get(key);
            try {
                if (currentChildren.size() == 0)
                    numChildren = 0;
                else
                    numChildren = currentChildren.size();
            } catch (IndexOutOfBoundsException ex) {
                numChildren = 0;
            }
        } else
            numChildren = 0;
        return numChildren;
    }


    /**
     * Rebinds every visible row. The click handlers call it after changing the selection.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Must be set before any show more, range or row tap, since those handlers call the listener
     * directly.
     */
    public void setListener(TrendActionListener listener) {
        this.listener = listener;
    }
}
