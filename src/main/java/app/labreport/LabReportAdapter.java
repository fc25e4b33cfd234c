/*
 * Drives a RecyclerView of recent lab reports. When the list has entries it shows one row per
 * report and then a single footer that links to the full list. When the list is empty it shows one
 * header row with a notice and the same link. getItemCount and getItemViewType define that layout,
 * onCreateViewHolder inflates a layout for each view type, and bindItem fills the views that
 * layout holds. Tapping a report row marks it selected, redraws the list and starts a
 * LabReportDetailTask whose results reach the ItemActionListener as action 4; either link sends
 * action 2.
 */
package app.labreport;

import app.task.LabReportDetailTask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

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

public class LabReportAdapter extends RecyclerView.Adapter {

    /**
     * Screen density in dpi. It is read in onCreateViewHolder and passed to applyTextSize while
     * binding, and it stays 0 until the first holder is created.
     */
    private int density = 0;

    /**
     * List of LabRecordData rows. Its size decides the row count and the view types, and any
     * position at or past its size is the footer.
     */
    private ArrayList reports;
    private Context context;
    private Activity activity;
    private LanguageSetting settings;
    /**
     * Starts from the cached language, but bindItem overwrites it with the user preference on
     * every bind. Only "en" selects English hospital names; any other value selects the Chinese
     * ones.
     */
    private String language = LocalizationCache.getLanguage();
    /**
     * Used here only for its formatReportDate method.
     */
    private MyLaboratoryReportActivity reportHelper = new MyLaboratoryReportActivity();
    /**
     * Receives action 2 for the show-all links and action 4 with a Bundle of report details. It
     * must be set through setClickListener before any tap, because the click handlers call it
     * directly.
     */
    private ItemActionListener clickListener;
    private ReportItemFragment listener;
    /**
     * Adapter position of the highlighted report row, or -1 when no row is highlighted. The click
     * handler and selectPosition write it, and bindItem reads it to choose each card's background.
     */
    private int selectedPosition = -1;

    public LabReportAdapter(ArrayList reports, Context context, Activity activity, ReportItemFragment listener) {
        this.reports = reports;
        this.context = context;
        this.activity = activity;
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * The branch taken here must agree with getItemViewType, because only the layout inflated for
     * that type holds the views this code touches: footer text for positions at or past
     * reports.size(), card fields for report positions, and the notice when reports is empty. It
     * reads the settings field, which onCreateViewHolder assigns, so a holder must have been
     * created first.
     */
    public void bindItem(final LabReportViewHolder holder, final int position) {
        final BaseActivity baseActivity = new BaseActivity();
        new AppUtils(context);
        // Re-reads the preferred language on each bind, so a changed setting shows on the next
        // redraw.
        language = settings.getUserPrefLanguage();
        if (reports.size() != 0) {
            // With 3 reports, positions 0 to 2 are report rows and position 3 is the footer, which
            // matches the size + 1 returned by getItemCount.
            if (position >= reports.size()) {
                // Footer row linking to the full report list
                holder.showAllText.setText((String) PreferenceStore.getSetting(2, "ShowAllLabReports", 4, activity).getValue());
                holder.showAllText.setTextColor(ContextCompat.getColor(context, R.color.blue));
                holder.showAllText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        baseActivity.submitRequest("A1201","00002","");
                        clickListener.onAction(view, 2, null);
                    }
                });
            } else if (position < reports.size()) {
                // The site check further down sets the description visibility again, so that check
                // decides what each row finally shows.
                if (position == 0) {
                    holder.descriptionText.setVisibility(View.GONE);
                } else {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                }
                holder.titleText.setText(((LabRecordData) this.reports.get(position)).getProfileDesc());
                final String hospitalName;
                if (language.equals("en")) {
                    hospitalName = ((LabRecordData) this.reports.get(position)).getHospitalNameEng();
                } else {
                    hospitalName = ((LabRecordData) this.reports.get(position)).getHospitalNameChi();
                }
                // The token "mSHRHA" inside a hospital name is replaced with the localized text
                // stored under "HospitalAuthority"; a name without the token passes through
                // unchanged.
                final String hospitalText = hospitalName.replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this.context).getValue());
                holder.hospitalText.setText(hospitalText);
                final String dateText = reportHelper.formatReportDate(((LabRecordData) this.reports.get(position)).getRefDate(), ((LabRecordData) this.reports.get(position)).getRefDateFormat(), this.context);
                holder.dateText.setText(dateText);
                // A site of zero or one character counts as no description. For example "A" is
                // hidden and "AB" is shown.
                if (((LabRecordData) this.reports.get(position)).getSite().length() <= 1) {
                    holder.descriptionText.setVisibility(View.GONE);
                } else {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                    holder.descriptionText.setText(((LabRecordData) this.reports.get(position)).getSite());
                }
                // Each text size is scaled from the density captured in onCreateViewHolder.
                BaseActivity.applyTextSize(holder.titleText, density, BaseActivity.ListItemType.Item);
                BaseActivity.applyTextSize(holder.hospitalText, density, BaseActivity.ListItemType.Item);
                BaseActivity.applyTextSize(holder.dateText, density, BaseActivity.ListItemType.Item);
                BaseActivity.applyTextSize(holder.descriptionText, density, BaseActivity.ListItemType.Item);

                // Highlights the tapped card at once, then stores its position and redraws every
                // row. The redraw lets the background check at the end of this method turn the
                // previously selected card back to white.
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.card.setBackgroundColor(Color.parseColor("#d4d4d4"));
                        selectedPosition = position;
                        refresh();
                        // Passes the row's lab code, record key and hospital code to
                        // submitRequest, joined into one string.
                        baseActivity.submitRequest("A1201","00001","labCode=" + ((LabRecordData) reports.get(position)).getLabCode()+" ;recordKey=" + ((LabRecordData) reports.get(position)).getRecordKey()+" ;hospitalCode=" + ((LabRecordData) reports.get(position)).getHospitalCode());
                        // Index order is fixed: 0 title, 1 hospital text, 2 formatted date, 3
                        // site or "". onFilesReady reads these indexes back as desc,
                        // hospital, date and site.
                        final ArrayList reportDetail = new ArrayList();
                        reportDetail.add(((LabRecordData) reports.get(position)).getProfileDesc());
                        reportDetail.add(hospitalText);
                        reportDetail.add(reportHelper.formatReportDate(((LabRecordData) reports.get(position)).getRefDate(), ((LabRecordData) reports.get(position)).getRefDateFormat(), context));
                        // An empty site is stored as "". Any other site is passed on as it is,
                        // including a one-character site that the card hides.
                        if(((LabRecordData) reports.get(position)).getSite().equals("")){
                            reportDetail.add("");
                        }else{
                            reportDetail.add(((LabRecordData) reports.get(position)).getSite());
                        }
                        // Runs the detail fetch on the shared thread pool, using the row's lab
                        // code and record key. The callback builds the Bundle from the
                        // reportDetail list it receives, reading it by the fixed index order.
                        new LabReportDetailTask(activity,((LabRecordData) reports.get(position)).getLabCode(),((LabRecordData) reports.get(position)).getRecordKey(), reportDetail, new ReportFilesCallback() {
                            @Override
                            public void onFilesReady(ArrayList pdfPaths, ArrayList reportItems, ArrayList reportDetail) {
                                final Bundle bundle = new Bundle();
                                bundle.putString("desc", (String) reportDetail.get(0));
                                bundle.putString("hospital", (String) reportDetail.get(1));
                                bundle.putString("date", (String) reportDetail.get(2));
                                bundle.putString("site", (String) reportDetail.get(3));
                                // "pdfPath" and "reportItem" carry the file paths and report items
                                // produced by the task.
                                bundle.putStringArrayList("pdfPath", pdfPaths);
                                bundle.putSerializable("reportItem", reportItems);
                                clickListener.onAction(view, 4, bundle);
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                });
                // Runs on every bind because holders are recycled. A reused card would keep its
                // previous colour unless it is reset here.
                if(selectedPosition == position){
                    holder.card.setBackgroundColor(Color.parseColor("#d4d4d4"));
                }else{
                    holder.card.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        } else {
            // No recent reports: show the notice and a link to the full list
            String showRecentLR = (String) PreferenceStore.getSetting(2, "NoRecentLabReports", 4, this.activity).getValue();
            // "%@" in the notice is replaced with the text stored under
            // SHOW_ALL_LABREPORTS_PERIOD.
            showRecentLR = showRecentLR.replace("%@",(String) PreferenceStore.getSetting(2, "SHOW_ALL_LABREPORTS_PERIOD", 3, this.activity).getValue());
            holder.emptyText.setText(showRecentLR);
            // The notice is shown in italics so it stands apart from the link below it.
            holder.emptyText.setTypeface(null, Typeface.ITALIC);
            BaseActivity.applyTextSize(holder.emptyText, density, BaseActivity.ListItemType.Item);

            holder.showAllLinkText.setText((String) PreferenceStore.getSetting(2, "ShowAllLabReports", 4, activity).getValue());
            holder.showAllLinkText.setTextColor(ContextCompat.getColor(context, R.color.blue));
            holder.showAllLinkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.submitRequest("A1201","00002","");
                    clickListener.onAction(view, 2, null);
                }
            });
        }
    }

    /**
     * One holder class serves all three layouts. findViewById returns null for an id the inflated
     * layout lacks, so each field can be used only in the bindItem branch that matches the
     * holder's view type.
     */
    public static class LabReportViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView hospitalText;
        private TextView dateText;
        private TextView descriptionText;
        private TextView showAllText;
        private TextView emptyText;
        private TextView showAllLinkText;
        private HAListViewItem card;

        public LabReportViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
            hospitalText = view.findViewById(R.id.hospitalName);
            dateText = view.findViewById(R.id.date);
            descriptionText = view.findViewById(R.id.description);
            card = view.findViewById(R.id.layoutCard);

            showAllText = view.findViewById(R.id.showAllText);
            emptyText = view.findViewById(R.id.emptyText);
            showAllLinkText = view.findViewById(R.id.showAllLinkText);
        }
    }

    /**
     * Captures the density and creates the LanguageSetting here, so both exist before bindItem
     * runs. Type 2 gets the footer layout, type 0 the empty-state header, and any other type the
     * report card.
     */
    @Override
    public LabReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.density = this.context.getResources().getDisplayMetrics().densityDpi;
        settings = new LanguageSetting(this.activity);
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lab_header_footer, parent, false);
            return new LabReportViewHolder(view);
        }
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lab_header, parent, false);
            return new LabReportViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lab_item, parent, false);
        return new LabReportViewHolder(view);
    }

    /**
     * Redraws every row, so the old highlight and the new one both update after a selection
     * change.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Moves the highlight to the given position and redraws; -1 leaves no row highlighted.
     */
    public void selectPosition(int position) {
        this.selectedPosition = position;
        refresh();
    }

    public void setClickListener(ItemActionListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * A null or empty list still yields one row, the empty-state header. Otherwise there is one
     * row per report plus the footer, so 5 reports give 6 rows.
     */
    @Override
    public int getItemCount() {
        if (this.reports == null) {
            return 1;
        }
        if (this.reports.size() == 0) {
            return 1;
        }
        return this.reports.size()+1;
    }

    // 0 = empty-state header, 1 = report row, 2 = "show all" footer
    @Override
    public int getItemViewType(int position) {
        if (this.reports == null) {
            return 0;
        }
        if (this.reports.size() == 0) {
            return 0;
        }

        // The list is known to be non-empty here, so only position == size, the extra last row,
        // becomes the footer.
        if (position >= this.reports.size()) {
            return 2;
        }
        if (this.reports.size() > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((LabReportViewHolder) holder, position);
    }

    /**
     * Lets the adapter notify its host. action 2 comes with a null bundle; action 4 comes with the
     * report details and file paths.
     */
    public interface ItemActionListener {
        void onAction(View view, int action, Bundle bundle);
    }
}
