/*
 * Renders a RecyclerView list whose row 0 is a header built from the constructor's label list and
 * whose later rows each show one dispensing record from DispensingData. getItemCount chooses one
 * of three modes and records it in two flags that bindDetailRow then reads, so binding relies on
 * RecyclerView asking for the count first. Records that share a formatted dispense date are
 * grouped under one date line. Tapping a record with notes or HTML goes through
 * ExpandClickListener and PasswordVerifyCallback, which set the selected index and open
 * showDrugDetailsDialog. The static accessors at the end give those classes access to private
 * state.
 */
package app.medication.list;

import static app.drarevel.BaseActivity.applyTextSize;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.config.PreferenceStore;
import app.core.AppUtils;
import app.drarevel.BaseActivity;
import app.drarevel.BaseActivity.ListItemType;
import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsActivty;
import hk.org.ha.view.HAListViewItem;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;

/**
 * Adapter for displaying a list of medication dispensing details.
 */
public class DispensingDetailsAdapter extends RecyclerView.Adapter {
    /**
     * Positional list from the caller: element 0 is a date string, and elements 1 and 2 are header
     * texts shown in row 0.
     */
    private ArrayList infoLabels = new ArrayList();
    /**
     * The constructor replaces this with its argument; the no-argument constructor leaves an empty
     * holder whose lists are all null.
     */
    private DispensingData dataHolder = new DispensingData();
    private MyMedicationsActivty medicationHelper = new MyMedicationsActivty();
    /**
     * Copy of infoLabels element 0; getItemCount passes it to compareWithImplementDate and the
     * header row formats it as a date.
     */
    private String firstValue = "";
    private String languageCode = "en";
    /**
     * Number of rows before the first record: record i sits at adapter position i + 1.
     */
    private int headerOffset = 1;
    /**
     * These four labels are reloaded from PreferenceStore on every non-header bind, not in the
     * constructor.
     */
    private String collectedOnLabel = "";
    private String noRecordLabel = "";
    private String noDetailsLabel = "";
    private String drugInfoLabel = "";
    private String unusedLabelA = "";
    private String unusedLabelB = "";
    /**
     * Screen density captured in onCreateViewHolder and passed to every applyTextSize call; it
     * stays 0 until the first holder is created.
     */
    private int densityDpi = 0;
    /**
     * Keeps showDrugDetailsDialog from opening a second dialog; it is set when one opens and
     * cleared by that dialog's cancel and close handlers.
     */
    private boolean dialogShowing = false;
    private ArrayList extraItems = new ArrayList();
    private MedicationOrder loadingHelper = new MedicationOrder();
    /**
     * getItemCount sets these for the no-data and error modes, and nothing in this class clears
     * them. Once either is true, bindDetailRow shows a message in every non-header row.
     */
    private boolean noDataFlag = false;
    private boolean networkErrorFlag = false;
    /**
     * Zero-based record index. Every record bind overwrites it with position - 1, and
     * PasswordVerifyCallback sets it again before the dialog opens.
     */
    private int selectedIndex;
    private Context context;
    private String notes;
    private String htmlContent;
    private SpannableString boldTitle;
    private Activity activity;
    private static String osVersion = Build.VERSION.RELEASE;

    /**
     * Holds views for both the header and the record layouts; an id absent from the inflated
     * layout leaves its field null. iconView and arrowView are looked up with the same id, so both
     * refer to the same ImageView.
     */
    public static class DetailsViewHolder extends RecyclerView.ViewHolder {
        private HAListViewItem listItem;
        private TextView drugNameView;
        private ImageView iconView;
        private View dividerView;
        private LinearLayout contentLayout;
        private ImageView arrowView;
        private TextView detailView;
        private TextView doseView;
        private TextView instructionView;
        private TextView dateView;

        public DetailsViewHolder(View v) {
            super(v);
            this.listItem = (HAListViewItem) v.findViewById(2131296836);
            this.drugNameView = (TextView) v.findViewById(2131296948);
            this.detailView = (TextView) v.findViewById(2131296962);
            this.arrowView = (ImageView) v.findViewById(2131296581);
            this.dividerView = v.findViewById(2131296636);
            this.dateView = (TextView) v.findViewById(2131296981);
            this.doseView = (TextView) v.findViewById(2131296983);
            this.instructionView = (TextView) v.findViewById(2131296985);
            this.iconView = (ImageView) v.findViewById(2131296581);
            this.contentLayout = (LinearLayout) v.findViewById(2131296864);
        }
    }

    public DispensingDetailsAdapter() {
    }

    /**
     * dataList needs at least three elements, because this constructor reads element 0 and the
     * header bind reads elements 1 and 2. An empty list throws IndexOutOfBoundsException here.
     */
    public DispensingDetailsAdapter(ArrayList dataList, DispensingData dispensingData, String langCode,
                                    Context context, Activity activity) {
        this.infoLabels = dataList;
        this.dataHolder = dispensingData;
        this.firstValue = (String) dataList.get(0);
        this.languageCode = langCode;
        this.context = context;
        this.activity = activity;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public DispensingDetailsAdapter.DetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cached here so that binds, which follow holder creation, have the density for text
        // sizing.
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        View view;
        // viewType comes from getItemViewType: 1 is a record row and 0 is the header.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(2131493025, parent, false);
            return new DispensingDetailsAdapter.DetailsViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(2131492991, parent, false);
            return new DispensingDetailsAdapter.DetailsViewHolder(view);
        }
    }

    /**
     * The checks run in a fixed order: a -1 from compareWithImplementDate wins over any data, then
     * records are counted, then the no-data case applies. For records the count is dates + 1, so
     * three dispense dates give four rows. A non-empty getTitles list with an empty date list
     * yields 0, so even the header is not shown.
     */
    @Override
    public int getItemCount() {
        // Without records the list shows the header row plus a single message row.
        if (this.medicationHelper.compareWithImplementDate(this.firstValue) == -1) {
            // Error mode: bindDetailRow shows noDetailsLabel in row 1.
            this.networkErrorFlag = true;
            return 2;
        } else if (this.dataHolder.getDispenseDates() != null && this.dataHolder.getTitles().size() != 0) {
            if (this.dataHolder.getDispenseDates().size() > 0) {
                return this.dataHolder.getDispenseDates().size() + this.headerOffset;
            } else {
                return 0;
            }
        } else {
            // No-data mode is reached when the date list is null or the titles list is empty; row
            // 1 then shows noRecordLabel.
            this.noDataFlag = true;
            return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Matches the layout choice in onCreateViewHolder, with type 0 only at position 0.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindDetailRow((DispensingDetailsAdapter.DetailsViewHolder) holder, position);
    }

    /**
     * Binds by position: row 0 gets the header texts, and other rows get either a record or a mode
     * message. Because holders are recycled, each branch sets visibility, text and click listener
     * explicitly instead of relying on what an earlier bind left behind.
     */
    public void bindDetailRow(final DispensingDetailsAdapter.DetailsViewHolder holder, final int position) {
        final BaseActivity baseActivity = new BaseActivity();
        final AppUtils appUtils = new AppUtils(this.context);
        if (position == 0) {
            // The header shows infoLabels element 0 formatted as a date for languageCode, followed
            // by labels 1 and 2.
            holder.dateView.setText(this.medicationHelper.formatMedicationDate(this.firstValue, this.languageCode, this.context));
            holder.doseView.setText((CharSequence) this.infoLabels.get(1));
            holder.instructionView.setText((CharSequence) this.infoLabels.get(2));
            // iconView shares its id with arrowView, so this hides the arrow on the header.
            holder.iconView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.GONE);
            applyTextSize(holder.dateView, this.densityDpi, ListItemType.Item);
            applyTextSize(holder.doseView, this.densityDpi, ListItemType.Item);
            applyTextSize(holder.instructionView, this.densityDpi, ListItemType.Item);
        } else {
            // Reset to visible on each bind, because a recycled holder may still carry an arrow
            // hidden for an earlier record.
            holder.arrowView.setVisibility(View.VISIBLE);
            this.collectedOnLabel = (String) PreferenceStore.getSetting(2, "CollectedOn", 4, this.context).getValue();
            this.noRecordLabel = (String) PreferenceStore.getSetting(2, "NoDispensingRecord", 4, this.context).getValue();
            this.noDetailsLabel = (String) PreferenceStore.getSetting(2, "NoRelatedDispensingDetails", 4, this.context).getValue();
            this.drugInfoLabel = (String) PreferenceStore.getSetting(2, "DrugInformation", 4, this.context).getValue();
            // Record mode applies only when getItemCount set neither flag.
            if (!this.noDataFlag && !this.networkErrorFlag) {
                // Converts the adapter position to a record index, so position 3 gives record 2.
                // The field keeps whichever row was bound last, which is why the tap path sets it
                // again.
                this.selectedIndex = position - 1;
                final int titleIndex = this.selectedIndex;
                // Clears the bullet and title views that an earlier bind added to this recycled
                // holder; without it they would pile up.
                holder.contentLayout.removeAllViews();
                LinearLayout detailLayout = new LinearLayout(this.context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                detailLayout.setLayoutParams(params);
                TextView bulletView = new TextView(this.context);
                TextView titleView = new TextView(this.context);
                bulletView.setText("• \t");
                bulletView.setTextColor(Color.BLACK);
                // The title text comes from getTitles, which is the list passed to setDrugNames.
                titleView.setText(this.dataHolder.getTitles().get(titleIndex).toString());
                titleView.setTextColor(Color.BLACK);
                titleView.setTypeface(null, Typeface.BOLD);
                applyTextSize(titleView, this.densityDpi, ListItemType.Item);
                applyTextSize(bulletView, this.densityDpi, ListItemType.Item);
                detailLayout.addView(bulletView);
                detailLayout.addView(titleView);
                holder.contentLayout.addView(detailLayout);
                holder.detailView.setLineSpacing(1.0F, 1.0F);
                applyTextSize(holder.drugNameView, this.densityDpi, ListItemType.Item);
                applyTextSize(holder.detailView, this.densityDpi, ListItemType.Item);
                // An empty title marks a blank record, and the else branch empties the row and
                // disables tapping.
                if (this.dataHolder.getTitles().get(titleIndex).toString().length() != 0) {
                    // Groups consecutive records by formatted date, so only the first of a run
                    // shows the collected-on line and divider. With formatted dates A, A, B,
                    // records 0 and 2 show a date line while record 1 shows only its dosage.
                    // Record 0 has no predecessor, so it always shows the line.
                    if (titleIndex > 0) {
                        String dateText = this.medicationHelper.formatMedicationDate(this.dataHolder.getDispenseDates().get(titleIndex).toString(), this.languageCode, this.context);
                        String previousDateText = this.medicationHelper.formatMedicationDate(this.dataHolder.getDispenseDates().get(titleIndex - 1).toString(), this.languageCode, this.context);
                        // Compares formatted strings, so two raw values that format to the same
                        // text count as the same date.
                        if (dateText.equals(previousDateText)) {
                            holder.drugNameView.setText("");
                            holder.drugNameView.setVisibility(View.GONE);
                            holder.dividerView.setVisibility(View.GONE);
                            holder.drugNameView.setBackgroundResource(17170445);
                            holder.detailView.setText(this.dataHolder.getDosages().get(titleIndex).toString());
                        } else {
                            holder.dividerView.setVisibility(View.VISIBLE);
                            holder.drugNameView.setVisibility(View.VISIBLE);
                            holder.drugNameView.setTextColor(Color.BLACK);
                            String dateValue = this.medicationHelper.formatMedicationDate(this.dataHolder.getDispenseDates().get(titleIndex).toString(), this.languageCode, this.context);
                            holder.drugNameView.setText(this.collectedOnLabel + dateValue);
                            holder.drugNameView.setBackgroundResource(17170445);
                            holder.detailView.setText(this.dataHolder.getDosages().get(titleIndex).toString());
                        }
                    } else {
                        holder.dividerView.setVisibility(View.VISIBLE);
                        holder.drugNameView.setVisibility(View.VISIBLE);
                        holder.drugNameView.setTextColor(Color.BLACK);
                        String dateValue = this.medicationHelper.formatMedicationDate(this.dataHolder.getDispenseDates().get(titleIndex).toString(), this.languageCode, this.context);
                        holder.drugNameView.setText(this.collectedOnLabel + dateValue);
                        holder.drugNameView.setBackgroundResource(17170445);
                        holder.detailView.setText(this.dataHolder.getDosages().get(titleIndex).toString());
                    }

                    this.boldTitle = SpannableString.valueOf(this.dataHolder.getDrugNames().get(titleIndex).toString());
                    this.boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, this.boldTitle.length(), 0);
                    this.notes = this.dataHolder.getNotes().get(titleIndex).toString();
                    this.htmlContent = this.dataHolder.getHtmlContents().get(titleIndex).toString();
                    // The row is tappable only if the record has notes or HTML. Otherwise the
                    // arrow is hidden and any listener left by a recycled bind is removed.
                    if (!this.dataHolder.getNotes().get(titleIndex).toString().equals("")
                            || !this.dataHolder.getHtmlContents().get(titleIndex).toString().equals("")) {
                        // The listener receives the adapter position, not the record index, and
                        // subtracts one itself.
                        holder.listItem.setOnClickListener(new ExpandClickListener(this, baseActivity, position, appUtils));
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                        holder.listItem.setOnClickListener(null);
                    }
                } else {
                    holder.drugNameView.setText("");
                    holder.drugNameView.setVisibility(View.GONE);
                    holder.detailView.setText("");
                    holder.arrowView.setVisibility(View.GONE);
                    holder.listItem.setOnClickListener(null);
                }
            } else if (this.networkErrorFlag && !this.noDataFlag) {
                // Error-mode message. When both flags are true the code takes the final branch and
                // shows noRecordLabel instead.
                holder.drugNameView.setText(this.noDetailsLabel);
                holder.drugNameView.setTypeface(null, Typeface.ITALIC);
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.detailView.setVisibility(View.GONE);
                holder.arrowView.setVisibility(View.GONE);
            } else {
                holder.drugNameView.setText(this.noRecordLabel);
                holder.drugNameView.setTypeface(null, Typeface.ITALIC);
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.detailView.setVisibility(View.GONE);
                holder.arrowView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * position is a zero-based record index, not an adapter position. The body follows three
     * cases: with no notes, the bold name sits above the HTML in the WebView and the divider is
     * shown; with no HTML, the bold name and notes appear and the divider is hidden; with both,
     * the name, notes and HTML all appear. If both are empty no case fills the body, though
     * bindDetailRow attaches no listener for such records.
     */
    public void showDrugDetailsDialog(int position) {
        final BaseActivity baseActivity = new BaseActivity();
        // A call while a dialog is open does nothing until the cancel or close handler clears the
        // flag.
        if (!this.dialogShowing) {
            this.dialogShowing = true;
            View modalView = LayoutInflater.from(this.context).inflate(2131492972, (ViewGroup) null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setView(modalView);

            View dividerView = modalView.findViewById(2131296636);
            TextView titleView = (TextView) modalView.findViewById(2131296473);
            Button closeButton = (Button) modalView.findViewById(2131296452);
            TextView contentView = (TextView) modalView.findViewById(2131296494);
            WebView webView = (WebView) modalView.findViewById(2131296653);
            // Default encoding for the HTML string loaded below, matching the UTF-8 passed to
            // loadDataWithBaseURL.
            webView.getSettings().setDefaultTextEncodingName("utf-8");

            applyTextSize(contentView, this.densityDpi, ListItemType.Item);
            contentView.setLineSpacing(1.0F, 0.9F);

            if (this.dataHolder.getNotes().get(position).toString().equals("")) {
                dividerView.setVisibility(View.VISIBLE);
                this.boldTitle = SpannableString.valueOf(this.dataHolder.getDrugNames().get(position).toString());
                this.boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, this.boldTitle.length(), 0);
                contentView.setText(this.boldTitle);
                String htmlData = this.dataHolder.getHtmlContents().get(position).toString();
                webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
            } else if (this.dataHolder.getHtmlContents().get(position).toString().equals("")) {
                dividerView.setVisibility(View.GONE);
                this.boldTitle = SpannableString.valueOf(this.dataHolder.getDrugNames().get(position).toString());
                this.boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, this.boldTitle.length(), 0);
                this.notes = this.dataHolder.getNotes().get(position).toString();
                contentView.setText(TextUtils.concat(this.boldTitle, "\n\n" + this.notes));
            } else if (!this.dataHolder.getNotes().get(position).toString().equals("")
                    && !this.dataHolder.getHtmlContents().get(position).toString().equals("")) {
                this.boldTitle = SpannableString.valueOf(this.dataHolder.getDrugNames().get(position).toString());
                this.boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, this.boldTitle.length(), 0);
                this.notes = this.dataHolder.getNotes().get(position).toString();
                contentView.setText(TextUtils.concat(this.boldTitle, "\n\n" + this.notes));
                String htmlData = this.dataHolder.getHtmlContents().get(position).toString();
                webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
            }

            // The drug information label is parsed as HTML, so any markup in the stored text is
            // rendered.
            titleView.setText(Html.fromHtml(this.drugInfoLabel));
            titleView.setTextSize(20.0F);

            // The dialog is created and shown before its window is resized further down.
            final AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = 2131820762;
            dialog.show();

            // Records an event carrying the record's getTitles entry as drugName, once for each
            // opened dialog.
            baseActivity.submitRequest("A1104", "00002", "drugName=" + this.dataHolder.getTitles().get(position).toString());

            WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Full display height in pixels, used only in the HTML case below.
            int height = size.y;

            if (!this.dataHolder.getHtmlContents().get(position).toString().equals("")) {
                // HTML content gets a fixed height of 80% of the display, so a 2000 px display
                // gives 1600 px, and long pages scroll inside the dialog instead of growing it.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, (int) ((double) height * 0.8D));
                // The view is scrolled to the top now and again in onPageFinished, because WebView
                // loading completes after this point.
                final ScrollView scrollView = (ScrollView) dialog.findViewById(2131296483);
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.pageScroll(View.FOCUS_UP);
                // Adds the icon views to the scroll frame and links it to the dialog's ScrollView.
                HAScrollFrame scrollFrame = (HAScrollFrame) modalView.findViewById(2131296557);
                HAScrollFrame.addIconViews(this.context, scrollFrame);
                HAScrollFrame.attachToScrollView(scrollView);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        scrollView.fullScroll(View.FOCUS_UP);
                        scrollView.pageScroll(View.FOCUS_UP);
                        super.onPageFinished(view, url);
                    }
                });
            } else if (Build.VERSION.SDK_INT <= 19) {
                // On SDK 19 and below the empty WebView is also hidden; newer versions keep it
                // visible and only wrap content.
                webView.setVisibility(View.GONE);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // Touching outside cancels the dialog, which fires the cancel listener. The close
            // button's dismiss does not fire it, so both handlers reset dialogShowing themselves.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    baseActivity.submitRequest("A1104", "00004", "");
                    DispensingDetailsAdapter.this.dialogShowing = false;
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    baseActivity.submitRequest("A1104", "00003", "");
                    dialog.dismiss();
                    DispensingDetailsAdapter.this.dialogShowing = false;
                }
            });
        }
    }

    /**
     * PasswordVerifyCallback calls this with a record index before showDrugDetailsDialog.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Package-level static accessors for ExpandClickListener and PasswordVerifyCallback, which
     * cannot reach the private fields directly.
     */
    static Activity getActivity(DispensingDetailsAdapter adapter) {
        return adapter.activity;
    }

    static Context getContext(DispensingDetailsAdapter adapter) {
        return adapter.context;
    }

    static DispensingData getDataHolder(DispensingDetailsAdapter adapter) {
        return adapter.dataHolder;
    }

    static void setDialogShowing(DispensingDetailsAdapter adapter, boolean value) {
        adapter.dialogShowing = value;
    }
}
