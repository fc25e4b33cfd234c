/*
 * Binds lab result rows to a RecyclerView with a header row at position 0. The header shows column
 * captions read from PreferenceStore, and positions from 1 onwards map to LabResultRecord entries
 * at position - 1. onCreateViewHolder refreshes densityDpi before building holders, so both header
 * and item views get density-based text sizes. Binding fills four text views, adds colored trend
 * arrows, swaps in "see report" captions when a record's flags are "Y", and handles collapsing and
 * tap-to-expand through each record's expanded flag.
 */
package app.labreport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceStore;
import app.drarevel.BaseActivity;

import hk.org.ha.mshr.R;

import java.util.ArrayList;

public class ReportItemAdapter extends RecyclerView.Adapter {
    private ArrayList items=new ArrayList<LabResultRecord>();;
    private ArrayList headerItems=new ArrayList<String>();;
    int fontSize=0;
    /**
     * Written in onCreateViewHolder before any holder is constructed, so HeaderViewHolder's
     * constructor and onBindViewHolder see the display density rather than 0.
     */
    int densityDpi=0;
    final BaseActivity baseActivity = new BaseActivity();
    private Context context;
    private Activity activity;
    /**
     * Despite the name, this is the line limit for expanded rows; collapsed rows use 2 lines, or 1
     * line for valueView.
     */
    int collapsedMaxLines=100;
    public ReportItemAdapter(ArrayList dataList, ArrayList headerList, int fontSize, Context context, Activity activity) {
        this.items=dataList;
        this.fontSize=fontSize;
        this.context=context;
        this.activity=activity;
        this.headerItems=headerList;
    }

    @Override
    public int getItemCount() {
        // One extra position for the header, so an empty list still reports 1.
        return items.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // These type values must match those handled in onCreateViewHolder; no other type is
        // produced here.
        if (position==0) return 0;
        else return 2;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView testNameView;
        private TextView resultView;
        private TextView rangeView;
        private TextView valueView;

        private ConstraintLayout itemLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            testNameView = itemView.findViewById(R.id.testName);
            resultView = itemView.findViewById(R.id.recordResult);
            rangeView = itemView.findViewById(R.id.recordRange);
            valueView = itemView.findViewById(R.id.recordValue);
            itemLayout = itemView.findViewById(R.id.recordLayout);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * These initializers run after super(headerView) has set itemView, so the lookups are
         * already valid when the constructor body runs.
         */
        TextView headerTestName = itemView.findViewById(R.id.testNameTextView);
        TextView headerResult = itemView.findViewById(R.id.recordResult);
        TextView headerRange = itemView.findViewById(R.id.rangeTextView);

        /**
         * Text sizes and captions are set once here, because onBindViewHolder handles only
         * ItemViewHolder and never rebinds the header.
         */
        public HeaderViewHolder(View headerView) {
            super(headerView);
            // Set header text
            baseActivity.applyTextSize(headerTestName, densityDpi, BaseActivity.ListItemType.Item);
            baseActivity.applyTextSize(headerResult, densityDpi, BaseActivity.ListItemType.Item);
            baseActivity.applyTextSize(headerRange, densityDpi, BaseActivity.ListItemType.Item);

            headerTestName.setText((String) PreferenceStore.getSetting(2, "SingleReportTestName", 4, activity).getValue());
            headerResult.setText((String) PreferenceStore.getSetting(2, "SingleReportResult", 4, activity).getValue());
            headerRange.setText((String) PreferenceStore.getSetting(2, "SingleReportRange", 4, activity).getValue());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Skips the header row; for example position 1 reads items[0].
            final int index = position-1;
            baseActivity.applyTextSize(itemHolder.testNameView, densityDpi, BaseActivity.ListItemType.labItem);
            baseActivity.applyTextSize(itemHolder.resultView, densityDpi, BaseActivity.ListItemType.labItem);
            baseActivity.applyTextSize(itemHolder.valueView, densityDpi, BaseActivity.ListItemType.labItem);
            baseActivity.applyTextSize(itemHolder.rangeView, densityDpi, BaseActivity.ListItemType.labItem);

            // Column mapping: testNameView shows the date, rangeView the value, valueView the
            // comment and resultView the report flag.
            itemHolder.testNameView.setText(((LabResultRecord) items.get(index)).getDate());
            itemHolder.rangeView.setText(((LabResultRecord) items.get(index)).getValue());
            itemHolder.valueView.setText(((LabResultRecord) items.get(index)).getComment());
            itemHolder.resultView.setText(((LabResultRecord) items.get(index)).getReportFlag());

            // Trend "1" prefixes an up arrow and "2" a down arrow. For a flag H, the text is "↑H",
            // with span 0..1 red and span 1..2 darkRed, and the comment view turns darkRed.
            if (((LabResultRecord) items.get(index)).getTrendDirection().equals("1")) {
                String text = "↑"+((LabResultRecord) items.get(index)).getReportFlag();
                SpannableString spannableString = new SpannableString(text);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);   // Arrow
                spannableString.setSpan(redSpan, 0, 1, 0);
                ForegroundColorSpan darkRedSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.darkRed)); // rest of text
                spannableString.setSpan(darkRedSpan, 1, spannableString.length(), 0);
                itemHolder.resultView.setText(spannableString);
                itemHolder.valueView.setTextColor(ContextCompat.getColor(activity, R.color.darkRed));
            }
            else if (((LabResultRecord) items.get(index)).getTrendDirection().equals("2")) {
                String text = "↓"+((LabResultRecord) items.get(index)).getReportFlag();
                SpannableString spannableString = new SpannableString(text);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);   // Arrow
                spannableString.setSpan(redSpan, 0, 1, 0);
                ForegroundColorSpan darkRedSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.darkRed));   // rest of text
                spannableString.setSpan(darkRedSpan, 1, spannableString.length(), 0);
                itemHolder.resultView.setText(spannableString);
                itemHolder.valueView.setTextColor(ContextCompat.getColor(activity, R.color.darkRed));
            }
            else {
                // Resets both colors to black so a recycled holder that last showed a trend row
                // does not keep darkRed text.
                itemHolder.resultView.setTextColor(Color.BLACK);
                itemHolder.valueView.setTextColor(Color.BLACK);
            }
            // A pdf-paths value of "Y" replaces the range column with a "see report" caption; a
            // range value of "Y" replaces the result column.
            if (((LabResultRecord) items.get(index)).getPdfPaths().equals("Y")) {
                String labName=(String) PreferenceStore.getSetting(2, "SingleReportRangeSeeReport", 4, activity).getValue();
                itemHolder.rangeView.setText(labName);
            }
            if (((LabResultRecord) items.get(index)).getRange().equals("Y")) {
                itemHolder.resultView.setText((String) PreferenceStore.getSetting(2, "SingleReportValueSeeReport", 4, activity).getValue());
                itemHolder.valueView.setVisibility(View.GONE);
            }
            else itemHolder.valueView.setVisibility(View.VISIBLE);
            // The comment check runs after the range check, so it alone decides valueView's final
            // visibility: visible only when the comment is non-empty.
            if (!((LabResultRecord) items.get(index)).getComment().equals("") && ((LabResultRecord) items.get(index)).getComment().length() != 0){
                itemHolder.valueView.setVisibility(View.VISIBLE);
            }
            else itemHolder.valueView.setVisibility(View.GONE);

            // A collapsed row caps its lines and, on tap, marks its record expanded and lifts the
            // caps at once without notifying the adapter; the record flag keeps the row expanded
            // when it is bound again.
            if (!((LabResultRecord) items.get(index)).getExpanded()) {
                itemHolder.testNameView.setMaxLines(2);
                itemHolder.resultView.setMaxLines(2);
                itemHolder.rangeView.setMaxLines(2);
                itemHolder.valueView.setMaxLines(1);

                itemHolder.itemLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        ((LabResultRecord) items.get(index)).setExpanded(true);
                        itemHolder.resultView.setMaxLines(collapsedMaxLines);
                        itemHolder.rangeView.setMaxLines(collapsedMaxLines);
                        itemHolder.testNameView.setMaxLines(collapsedMaxLines);
                        itemHolder.valueView.setMaxLines(collapsedMaxLines);
                    }
                });
            }
            else {
                // Expanded rows drop the click listener, so a tap cannot collapse them again.
                itemHolder.itemLayout.setOnClickListener(null);
                itemHolder.resultView.setMaxLines(collapsedMaxLines);
                itemHolder.rangeView.setMaxLines(collapsedMaxLines);
                itemHolder.testNameView.setMaxLines(collapsedMaxLines);
                itemHolder.valueView.setMaxLines(collapsedMaxLines);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reads the current density before inflating, for use by the holders created below.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_labreport_item, parent, false);
            return new ReportItemAdapter.ItemViewHolder(view);
        }
        else if (viewType == 0) { // add in header
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_labreport_item, parent, false);
            return new ReportItemAdapter.HeaderViewHolder(view);
        }
        // Any view type other than 0 or 2 falls through to null.
        return null;
    }
}
