/*
 * Backs an ExpandableListView of lab reports grouped under headings. groupNames sets the order of
 * the headings, and groupedReports maps each heading name to its list of LabRecordData.
 * getChildrenCount and getChild look up that list by name on every call, getGroupView draws a
 * heading, and getChildView inflates a new card for one report and wires its tap. A tap sends
 * action 3 to the ChildActionListener, records the group and child indexes as the selection,
 * redraws, then starts a LabReportDetailTask whose results come back as action 4 with a Bundle.
 * updateData swaps both collections and redraws.
 */
package app.labreport;

import app.task.LabReportDetailTask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.core.LocalizationCache;
import app.drarevel.BaseActivity;
import app.callback.ReportFilesCallback;

import hk.org.ha.mshr.MyLaboratoryReports.MyLaboratoryReportActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAListViewItem;

import java.util.ArrayList;
import java.util.HashMap;

public class LabReportExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private Activity activity;
    /**
     * Maps each heading name to an ArrayList of LabRecordData. Each name in groupNames needs an
     * entry here, because getChildrenCount reads the size of the looked-up list.
     */
    private HashMap groupedReports = new HashMap();
    private ArrayList groupNames;
    /**
     * Overwritten by every getChildrenCount and getChild call with the list of the group asked for
     * last, so it keeps no lasting state.
     */
    private ArrayList childReports = new ArrayList();
    private int density = 0;
    /**
     * Read once from the cache. "en" selects English hospital names; any other value selects the
     * Chinese ones.
     */
    private String language = LocalizationCache.getLanguage();
    private MyLaboratoryReportActivity reportHelper = new MyLaboratoryReportActivity();
    private LanguageSetting settings;
    private ChildActionListener listener;
    /**
     * Incremented on each updateData call.
     */
    private int groupUpdateCount = 0;
    private int pendingCount = 0;
    /**
     * Together with selectedChild this marks the highlighted card, and -1 means none. A card is
     * highlighted only when both its group index and its child index match.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;

    public LabReportExpandableAdapter(Context context,Activity activity,HashMap groupedReports, ArrayList groupNames) {
        this.context = context;
        this.activity = activity;
        this.groupedReports = groupedReports;
        this.groupNames = groupNames;
        settings = new LanguageSetting(activity);
    }

    /**
     * Replaces both collections by reference and redraws every group and child.
     */
    public void updateData(HashMap groupedReports, ArrayList groupNames) {
        groupUpdateCount++;
        this.groupedReports = groupedReports;
        this.groupNames = groupNames;
        notifyDataSetChanged();
    }

    /**
     * Ids are plain positions and hasStableIds returns false, so the list does not track items
     * across data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ignores convertView and inflates a new lab_item_2 view on every call, so rows are never
     * reused. Each row gets its own click handler bound to its group and child indexes.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        this.density = this.context.getResources().getDisplayMetrics().densityDpi;
        final BaseActivity baseActivity = new BaseActivity();
        new AppUtils(this.context);
        final LabRecordData childReport = getChild(groupPosition, childPosition);
        LayoutInflater factory = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        android.view.View childView = factory.inflate(R.layout.lab_item_2, null);
        TextView titleText = childView.findViewById(R.id.title);
        TextView hospitalText = childView.findViewById(R.id.hospitalName);
        TextView dateText = childView.findViewById(R.id.date);
        TextView descriptionText = childView.findViewById(R.id.description);
        final HAListViewItem card = childView.findViewById(R.id.layoutCard);

        BaseActivity.applyTextSize(titleText, density, BaseActivity.ListItemType.Item);
        BaseActivity.applyTextSize(hospitalText, density, BaseActivity.ListItemType.Item);
        BaseActivity.applyTextSize(dateText, density, BaseActivity.ListItemType.Item);
        BaseActivity.applyTextSize(descriptionText, density, BaseActivity.ListItemType.Item);
        // getChild returns null for a missing group or index. The inflated view is then returned
        // with its texts left unset.
        if(childReport != null) {
        titleText.setText(childReport.getProfileDesc());
            final String hospitalName;
            if (language.equals("en")) {
                hospitalName = childReport.getHospitalNameEng();
            } else {
                hospitalName = childReport.getHospitalNameChi();
            }
            // The "mSHRHA" token is replaced with the localized "HospitalAuthority" text, as in
            // the flat list.
            final String displayedHospitalName = hospitalName.replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this.context).getValue());
            hospitalText.setText(displayedHospitalName);
            dateText.setText(reportHelper.formatReportDate(childReport.getRefDate(), childReport.getRefDateFormat(), this.context));
            // A null site, or one of at most one character, hides the description.
            if (childReport.getSite() != null) {
                if (childReport.getSite().length() > 1) {
                    descriptionText.setVisibility(View.VISIBLE);
                    descriptionText.setText(childReport.getSite());
                } else {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                descriptionText.setVisibility(View.GONE);
            }
            // Action 3, with scrollTop set to true, is sent first, before the highlight, the
            // selection change and the detail fetch.
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onChildAction(view, 3, true,  null);
                    card.setBackgroundColor(Color.parseColor("#d4d4d4"));
                    selectedGroup = groupPosition;
                    selectedChild = childPosition;
                    // Redraws every row, so the previously highlighted card returns to white.
                    refresh();
                    // Passes the lab code, record key and hospital code to submitRequest as one
                    // string, under request code "A1202".
                    baseActivity.submitRequest("A1202","00002","labCode=" + childReport.getLabCode()+" ;recordKey=" + childReport.getRecordKey()+" ;hospitalCode:" + childReport.getHospitalCode());
                    // Index order is fixed: 0 title, 1 hospital text, 2 date, 3 site or "". The
                    // callback maps these indexes to desc, hospital, date and site.
                    final ArrayList reportDetail = new ArrayList();
                    reportDetail.add(childReport.getProfileDesc());
                    reportDetail.add(displayedHospitalName);
                    reportDetail.add(reportHelper.formatReportDate(childReport.getRefDate(), childReport.getRefDateFormat(), context));
                    // An empty site is stored as "". Otherwise the site is kept, so index 3 always
                    // holds a string.
                    if(childReport.getSite().equals("")){
                        reportDetail.add("");
                    }else{
                        reportDetail.add(childReport.getSite());
                    }
                    // Runs the fetch on the shared thread pool. The callback reads the
                    // reportDetail list it is given, by index, to fill the Bundle.
                    new LabReportDetailTask(activity,childReport.getLabCode(),childReport.getRecordKey(), reportDetail, new ReportFilesCallback() {
                        @Override
                        public void onFilesReady(ArrayList pdfPaths, ArrayList reportItems, ArrayList reportDetail) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("desc", (String) reportDetail.get(0));
                            bundle.putString("hospital", (String) reportDetail.get(1));
                            bundle.putString("date", (String) reportDetail.get(2));
                            bundle.putString("site", (String) reportDetail.get(3));
                            bundle.putStringArrayList("pdfPath", pdfPaths);
                            bundle.putSerializable("reportItem",reportItems);
                            // Action 4, with scrollTop set to false, carries the Bundle and
                            // reports the inflated row view.
                            listener.onChildAction(childView, 4, false, bundle);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            });
            // Every card is recolored when it is built, so only the card matching both stored
            // indexes turns grey.
            if(selectedChild == childPosition && selectedGroup == groupPosition){
                card.setBackgroundColor(Color.parseColor("#d4d4d4"));
            }else{
                card.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }
        return childView;
    }

    /**
     * Finds the group's list by the name at groupPosition and stores it in childReports. When
     * groupedReports is null the group counts as empty.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if(this.groupedReports != null) {
            String groupName = (String) this.groupNames.get(groupPosition);
            this.childReports = (ArrayList) this.groupedReports.get(groupName);
            return this.childReports.size();
        }else{
            return 0;
        }
    }

    /**
     * Returns the heading name, or Integer 0 when groupNames is null or the index is out of range.
     * getGroupView's String cast of that 0 is caught, and the header text is then left as it was.
     */
    @Override
    public Object getGroup(int groupPosition) {
        try {
            if (this.groupNames != null) {
                return this.groupNames.get(groupPosition);
            }
        }catch (Exception e){
        }
        return 0;
    }

    @Override
    public int getGroupCount() {
        if(this.groupNames != null) {
            return this.groupNames.size();
        }else{
            return 0;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike child rows, headers reuse convertView and inflate lab_gp_item only when none is
     * given.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        this.density = this.context.getResources().getDisplayMetrics().densityDpi;
        new BaseActivity();
        new AppUtils(this.context);
        if (convertView == null) {
            LayoutInflater factory = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = factory.inflate(R.layout.lab_gp_item, null);
        }
        TextView labHeaderText = (TextView) convertView.findViewById(R.id.labHeaderText);
        // Headers use the labHeader text size instead of the Item size used for cards.
        BaseActivity.applyTextSize(labHeaderText, this.density, BaseActivity.ListItemType.labHeader);

        try {
            String group = (String) getGroup(groupPosition);
            labHeaderText.setText(group );
        }catch(Exception e){

        }

        return convertView;
    }

    /**
     * Any failure, such as a bad index, a missing group entry or a null collection, is caught and
     * returns null, which getChildView treats as a blank row.
     */
    @Override
    public LabRecordData getChild(int groupPosition, int childPosition) {
        try {
            String group = (String) this.groupNames.get(groupPosition);
            this.childReports = (ArrayList) this.groupedReports.get(group);
            return (LabRecordData) this.childReports.get(childPosition);
        }catch(Exception e){
            return null;
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Child taps are handled by the click listener that getChildView sets on each row.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Lets the adapter notify its host. action 3 arrives with scrollTop true and no bundle when a
     * card is tapped; action 4 arrives with scrollTop false and the details Bundle once the files
     * are ready.
     */
    public interface ChildActionListener {
        void onChildAction(View view, int action, boolean scrollTop, Bundle bundle);
    }

    public int getSelectedChild() {
        return this.selectedChild;
    }

    public int getSelectedGroup() {
        return this.selectedGroup;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Sets both indexes before redrawing, so the highlight moves in a single pass; passing -1
     * clears it.
     */
    public void selectChild(int groupIndex, int childIndex){
        this.selectedGroup = groupIndex;
        this.selectedChild = childIndex;
        refresh();
    }

    /**
     * Must be set before any child is tapped, because the click handlers call the listener
     * directly.
     */
    public void setListener(ChildActionListener listener) {
        this.listener = listener;
    }
}
