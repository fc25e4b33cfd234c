/*
 * Feeds an ExpandableListView with specialty groups as headers and their clinic entries as rows.
 * Children are read through each group's getItems(isDependent), so the dependent flag fixed at
 * construction decides which entries appear. Each row shows a looked-up label and a book button.
 * Tapping a row stores its group and child positions, redraws every view so only that row is
 * highlighted, and passes the item to the listener. The button passes a booking request instead.
 * The two selection indices are the only state shared between click handlers and later
 * getChildView calls.
 */
package hk.org.ha.mshr.StaffClinic;

import app.config.PreferenceStore;
import hk.org.ha.mshr.R;
import app.analytics.model.ClinicInfo;
import app.analytics.model.SpecialtyGroup;
import app.drarevel.BaseActivity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ServiceGroupAdapter extends BaseExpandableListAdapter {

    Context context;
    /**
     * Holds SpecialtyGroup objects and is cast on each read. The constructor copies the caller's
     * list, so adding or removing entries in that list afterwards does not change what this
     * adapter shows.
     */
    ArrayList groups;
    ServiceActionListener listener;
    String bookLabel;
    /**
     * -1 means no row has been tapped yet. A row click sets both indices together, and
     * getChildView compares both, so a row is highlighted only when its group and child positions
     * both match.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;
    /**
     * Passed to every getItems call so that getChildrenCount and getChild index the same filtered
     * list. It cannot change after construction.
     */
    boolean isDependent;

    /**
     * Both callbacks are skipped when the listener is null.
     */
    interface ServiceActionListener {
        void onItemSelected(ClinicInfo item);
        void onBookClicked(ClinicInfo item);
    }

    public ServiceGroupAdapter(Context context, ArrayList groups, boolean isDependent, ServiceActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.isDependent = isDependent;
        this.groups = new ArrayList<>();
        this.groups.addAll(groups);
        // Looked up once per adapter instead of once per row, so every row's button shows the same
        // label.
        bookLabel = (String)PreferenceStore.getSetting(2, "Book", 4, context).getValue();
    }

    @Override
    public ClinicInfo getChild(final int groupPosition, final int childPosition) {
        // A group position past the end returns null instead of raising an index exception. The
        // child position check below does the same for the group's list.
        if (groupPosition >= groups.size()) {
            return null;
        }
        SpecialtyGroup group = (SpecialtyGroup) groups.get(groupPosition);
        if (childPosition >= group.getItems(isDependent).size()) {
            return null;
        }
        return (ClinicInfo) group.getItems(isDependent).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Density is passed to applyTextSize, which sizes the button and name text.
        final int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        final ClinicInfo item = getChild(groupPosition, childPosition);
        // A recycled view from the list is reused when one is passed, and a new row is inflated
        // only when none is available. Listeners and background are set again on every call
        // because a recycled view still carries the previous row's state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater
                    .inflate(R.layout.sc_list_service_item, null);
        }

        final RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.list_service_item_layout);
        Button bookOnlineBtn = (Button) convertView
                .findViewById(R.id.service_book_button);
        bookOnlineBtn.setText(bookLabel);
        BaseActivity.applyTextSize(bookOnlineBtn, screenDensity, BaseActivity.ListItemType.Item);

        TextView txtHospName = (TextView) row
                .findViewById(R.id.service_item);
        BaseActivity.applyTextSize(txtHospName, screenDensity, BaseActivity.ListItemType.Item);
        String hospName = (String)PreferenceStore.getSetting(2,
                item.getShortName(), 4, context).getValue();
        txtHospName.setText(hospName);

        // Colours the tapped row at once, then stores its position and calls notifyDataSetChanged.
        // Every visible row is rebound, and the check at the end of this method clears the
        // previous highlight.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.setBackgroundColor(Color.parseColor("#d4d4d4"));
                selectedGroup = groupPosition;
                selectedChild = childPosition;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });

        bookOnlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBookClicked(item);
                }
            }
        });
        // Reset on every bind because recycled views keep their old colour. For example, after
        // tapping group 1 child 2, only the view bound to (1,2) turns grey and every other row is
        // white.
        if (selectedChild == childPosition && selectedGroup == groupPosition) {
            row.setBackgroundColor(Color.parseColor("#d4d4d4"));
        } else {
            row.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition >= groups.size()) {
            return 0;
        }
        // Must count the same getItems(isDependent) list that getChild indexes, or the list would
        // ask for children that return null.
        return ((SpecialtyGroup) groups.get(groupPosition)).getItems(isDependent).size();
    }

    @Override
    public SpecialtyGroup getGroup(int groupPosition) {
        if (groupPosition >= groups.size()) {
            return null;
        }

        return (SpecialtyGroup) groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final SpecialtyGroup group = getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sc_list_service_group,
                    null);
        }
        //set group item
        String groupTitle = (String)PreferenceStore.getSetting(2,
                group.getTitle(), 4, context).getValue();
        TextView groupContent = (TextView) convertView
                .findViewById(R.id.SC_service_group);
        groupContent.setText(groupTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions (see getGroupId and getChildId). They shift when the data
        // changes, so they are declared unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The list's own child-click handling is not used; taps reach the adapter through the row
        // and button listeners set in getChildView.
        return false;
    }
}
