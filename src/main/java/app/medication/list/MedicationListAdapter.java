/*
 * Supplies rows for a RecyclerView of medication orders. getItemCount reports one row per order
 * plus a trailing show-all row, or a single empty-state row when there are no orders.
 * getItemViewType maps these cases to types 1, 2 and 0, and onCreateViewHolder inflates a layout
 * for each type. bindItem fills order rows with a formatted date, localized text, instructions and
 * one bulleted line per drug. It wires the show-all and empty rows to a network and login check
 * that starts SecondPwdActivity or GetPrescriptionTask. Row taps go to ItemClickListener, which
 * uses the static accessors to share the loading flag and the highlighted position.
 */
package app.medication.list;

import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.DialogHandler;
import app.drarevel.BaseActivity;
import app.task.GetPrescriptionTask;

import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationExpandActivity;
import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsActivty;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.view.HAListViewItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.AsyncTask;

import java.util.ArrayList;

public class MedicationListAdapter extends RecyclerView.Adapter<MedicationListAdapter.MedicationViewHolder> {
    /**
     * Text for the empty-state row; the five-argument constructor leaves it as an empty string.
     */
    private final String emptyMessage;
    /**
     * Exactly "en" selects each order's English text; any other value selects the Chinese text.
     */
    private final String language;
    /**
     * Used only to turn each order's title into the date shown on its row.
     */
    private final MyMedicationsActivty formatter;
    private final Activity activity;
    /**
     * Fixed at 1, so getItemViewType always considers the trailing show-all row.
     */
    private final int showAllMode = 1;
    /**
     * Stays -1, so bindItem marks no row as selected.
     */
    private final int selectedPosition;
    private ArrayList allItems;
    private Context context;
    private ArrayList items;
    /**
     * Zero until onCreateViewHolder reads the display density; bindItem passes it to applyTextSize
     * for every text view it sizes.
     */
    private int densityDpi;
    /**
     * Position drawn with a grey background, or -1 for none; ItemClickListener updates it when a
     * row is tapped.
     */
    private int highlightedPosition;
    /**
     * Set by ItemClickListener while a row tap is being processed, so further taps are ignored
     * until it is cleared.
     */
    private boolean loading;

    /**
     * items and allItems both refer to the caller's list itself, so later changes to that list
     * appear once the RecyclerView rebinds.
     */
    public MedicationListAdapter(Context context, ArrayList items, ArrayList list, final String language, final String emptyMessage, final Activity activity) {
        this.formatter = new MyMedicationsActivty();
        this.densityDpi = 0;
        this.selectedPosition = -1;
        this.highlightedPosition = -1;
        this.loading = false;
        this.items = items;
        this.context = context;
        this.language = language;
        this.emptyMessage = emptyMessage;
        this.allItems = items;
        this.activity = activity;
        this.highlightedPosition = -1;
    }

    /**
     * Same setup as the other constructor, except that the empty-state row shows no message.
     */
    public MedicationListAdapter(final Context context, final ArrayList items, final ArrayList list, final String language, final Activity activity) {
        this.formatter = new MyMedicationsActivty();
        this.densityDpi = 0;
        this.emptyMessage = "";
        this.selectedPosition = -1;
        this.highlightedPosition = -1;
        this.loading = false;
        this.items = items;
        this.context = context;
        this.language = language;
        this.allItems = items;
        this.activity = activity;
    }

    /**
     * These static accessors let ItemClickListener read and change this adapter's private state
     * from its own class.
     */
    static void setHighlightedPosition(final MedicationListAdapter medicationListAdapter, final int highlightedPosition) {
        medicationListAdapter.highlightedPosition = highlightedPosition;
    }

    static void setLoading(final MedicationListAdapter medicationListAdapter, final boolean loading) {
        medicationListAdapter.loading = loading;
    }

    static Activity getActivity(final MedicationListAdapter medicationListAdapter) {
        return medicationListAdapter.activity;
    }

    static boolean isLoading(final MedicationListAdapter medicationListAdapter) {
        return medicationListAdapter.loading;
    }

    static Context getContext(final MedicationListAdapter medicationListAdapter) {
        return medicationListAdapter.context;
    }

    static ArrayList getItems(final MedicationListAdapter medicationListAdapter) {
        return medicationListAdapter.items;
    }

    /**
     * The position picks the content. An empty list gets the empty-state row. A position equal to
     * the order count gets the show-all row. Any smaller position gets that order.
     */
    public void bindItem(final MedicationViewHolder medicationViewHolder, final int position) {
        // With selectedPosition fixed at -1, this clears the selected state on every bound row.
        medicationViewHolder.itemView.setSelected(this.selectedPosition == position);
        // A fresh BaseActivity and AppUtils are made on each bind and captured by the listeners
        // attached below.
        final BaseActivity baseActivity = new BaseActivity();
        final AppUtils appUtils = new AppUtils(this.context);
        // An empty list goes to the else branch at the bottom, which fills the empty-state layout.
        if (this.items.size() != 0) {
            // With 3 orders, position 3 lands here as the show-all row; positions 0 to 2 take the
            // order branch.
            if (position >= this.items.size()) {
                MedicationViewHolder.getShowAllText(medicationViewHolder).setText((CharSequence) PreferenceStore.getSetting(2, "ShowAllMedications", 4, this.context).getValue());
                MedicationViewHolder.getShowAllText(medicationViewHolder).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        // Logs the show-all action with code 00002 and no parameters before
                        // deciding where to go.
                        baseActivity.submitRequest("A1101", "00002", "");
                        appUtils.isLoggedIn(MedicationListAdapter.getContext(MedicationListAdapter.this));
                        appUtils.isLoggedIn(MedicationListAdapter.getActivity(MedicationListAdapter.this));
                        if (appUtils.isNetworkConnected()) {
                            // Online but not logged in: ask for the second password first, with
                            // request code 200 and the MyMedicationExpandActivity extra.
                            if (!appUtils.isLoggedIn(MedicationListAdapter.getContext(MedicationListAdapter.this))) {
                                final Intent intent = new Intent(MedicationListAdapter.getContext(MedicationListAdapter.this), SecondPwdActivity.class);
                                intent.putExtra("MyMedicationExpandActivity", "MyMedicationExpandActivity");
                                ((Activity) MedicationListAdapter.getContext(MedicationListAdapter.this)).startActivityForResult(intent, 200);
                            } else {
                                // Online and logged in: fetch prescriptions in the background,
                                // passing "Y" to the task.
                                new GetPrescriptionTask(MedicationListAdapter.getActivity(MedicationListAdapter.this), "Y").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        } else {
                            // Offline: show the same connection error dialog used by
                            // ItemClickListener.
                            final String s = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, MedicationListAdapter.getContext(MedicationListAdapter.this)).getValue();
                            new DialogHandler(MedicationListAdapter.getActivity(MedicationListAdapter.this)).showErrorDialog(new Location("A3001", "00003", s, "00004", "ErrorCde=E90001;ErrorMsg=" + s), "mSHRView");
                        }
                    }
                });
            } else if (position < this.items.size()) {
                // Holders are recycled, so drug lines added by an earlier bind are removed first;
                // without this, a reused row would list drugs from two orders.
                MedicationViewHolder.getContainer(medicationViewHolder).removeAllViews();
                MedicationViewHolder.getTitleView(medicationViewHolder).setText(this.formatter.formatMedicationDate(((MedicationOrder) this.items.get(position)).getTitle(), this.language, this.context));
                // Picks the text by language, then replaces every mSHRHA placeholder with the
                // HospitalAuthority setting from PreferenceStore.
                final String s = (this.language.equals("en") ? ((MedicationOrder) this.items.get(position)).getEnglishText() : ((MedicationOrder) this.items.get(position)).getChineseText()).replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this.context).getValue());
                MedicationViewHolder.getSubtitleView(medicationViewHolder).setText(s);
                MedicationViewHolder.getDetailView(medicationViewHolder).setText(((MedicationOrder) this.items.get(position)).getInstructions());
                // All three text views are scaled with the same densityDpi and Item style.
                BaseActivity.applyTextSize(MedicationViewHolder.getTitleView(medicationViewHolder), this.densityDpi, BaseActivity.ListItemType.Item);
                BaseActivity.applyTextSize(MedicationViewHolder.getSubtitleView(medicationViewHolder), this.densityDpi, BaseActivity.ListItemType.Item);
                BaseActivity.applyTextSize(MedicationViewHolder.getDetailView(medicationViewHolder), this.densityDpi, BaseActivity.ListItemType.Item);
                // One bullet line per drug name; getNotes() is read with the same index, so it
                // needs at least as many entries as getDrugNames().
                for (int i = 0; i < ((MedicationOrder) this.items.get(position)).getDrugNames().size(); ++i) {
                    final TextView textView = new TextView(this.context);
                    textView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 10);
                    // This replaces the TableLayout params set just above; the 10-pixel bottom
                    // margin spaces successive drug lines.
                    textView.setLayoutParams(layoutParams);
                    final TextView bulletView = new TextView(this.context);
                    // The bullet sits in its own centered TextView to the left of the drug text.
                    bulletView.setText("\u2022 \t");
                    bulletView.setGravity(Gravity.CENTER);
                    bulletView.setPadding(20, 10, 0, 20);
                    bulletView.setTextColor(Color.BLACK);
                    final LinearLayout linearLayout = new LinearLayout(this.context);
                    linearLayout.setPadding(30, 0, 0, 0);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // A drug with a note is shown struck through, followed by the note in red
                    if (((MedicationOrder) this.items.get(position)).getNotes().get(i) != null && !((String) ((MedicationOrder) this.items.get(position)).getNotes().get(i)).equals("") && !((String) ((MedicationOrder) this.items.get(position)).getNotes().get(i)).isEmpty()) {
                        final SpannableString text = new SpannableString((String) ((MedicationOrder) this.items.get(position)).getDrugNames().get(i) + "\n" + (String) ((MedicationOrder) this.items.get(position)).getNotes().get(i));
                        // Spans are measured on the drug name: for the name "Drug A" (6 chars) and
                        // the note "Stopped", the text has 14 chars; 0 to 6 is struck through and
                        // black, and 6 to 14, newline included, is red.
                        text.setSpan(new StrikethroughSpan(), 0, ((String) ((MedicationOrder) this.items.get(position)).getDrugNames().get(i)).length(), 0);
                        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ((String) ((MedicationOrder) this.items.get(position)).getDrugNames().get(i)).length(), 0);
                        text.setSpan(new ForegroundColorSpan(Color.RED), ((String) ((MedicationOrder) this.items.get(position)).getDrugNames().get(i)).length(), text.length(), 0);
                        textView.setText(text);
                        textView.setPadding(0, 0, 0, 16);
                    } else {
                        // No note: the plain drug name is shown in black with no spans.
                        final StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append(((MedicationOrder) this.items.get(position)).getDrugNames().get(i));
                        textView.setText(sb.toString());
                        textView.setPadding(0, 0, 0, 16);
                        textView.setTextColor(Color.BLACK);
                    }
                    BaseActivity.applyTextSize(textView, this.densityDpi, BaseActivity.ListItemType.Item);
                    BaseActivity.applyTextSize(bulletView, this.densityDpi, BaseActivity.ListItemType.Item);
                    // The bullet goes first, then the text, inside the indented row, which is then
                    // appended to the holder's container.
                    linearLayout.addView(bulletView);
                    linearLayout.addView(textView);
                    MedicationViewHolder.getContainer(medicationViewHolder).addView(linearLayout);
                }
                // Replaces any listener left on a recycled holder, so a tap always refers to the
                // position bound here.
                MedicationViewHolder.getListItem(medicationViewHolder).setOnClickListener(new ItemClickListener(this, baseActivity, position, appUtils, medicationViewHolder));
                // Both colors are set on every bind, so a recycled holder never keeps another
                // row's highlight.
                if (this.highlightedPosition == position) {
                    MedicationViewHolder.getListItem(medicationViewHolder).setBackgroundColor(Color.parseColor("#d4d4d4"));
                    MedicationViewHolder.getContainer(medicationViewHolder).setBackgroundColor(Color.parseColor("#d4d4d4"));
                } else {
                    MedicationViewHolder.getListItem(medicationViewHolder).setBackgroundColor(Color.parseColor("#ffffff"));
                    MedicationViewHolder.getContainer(medicationViewHolder).setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        } else {
            // Empty-state row: the message in italics, plus a show-all link that takes the same
            // network and login route as the show-all row.
            MedicationViewHolder.getEmptyView(medicationViewHolder).setText(this.emptyMessage);
            BaseActivity.applyTextSize(MedicationViewHolder.getEmptyView(medicationViewHolder), this.densityDpi, BaseActivity.ListItemType.Item);
            // A null family keeps the default typeface and only applies italic.
            MedicationViewHolder.getEmptyView(medicationViewHolder).setTypeface((Typeface) null, Typeface.ITALIC);
            MedicationViewHolder.getEmptyShowAllText(medicationViewHolder).setText((CharSequence) PreferenceStore.getSetting(2, "ShowAllMedications", 4, this.context).getValue());
            MedicationViewHolder.getEmptyShowAllText(medicationViewHolder).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    baseActivity.submitRequest("A1101", "00002", "");
                    final Intent intent = new Intent();
                    intent.setClass(view.getContext(), MyMedicationExpandActivity.class);
                    if (appUtils.isNetworkConnected()) {
                        if (!appUtils.isLoggedIn(MedicationListAdapter.getContext(MedicationListAdapter.this))) {
                            final Intent secondPwdIntent = new Intent(MedicationListAdapter.getContext(MedicationListAdapter.this), SecondPwdActivity.class);
                            secondPwdIntent.putExtra("MyMedicationExpandActivity", "MyMedicationExpandActivity");
                            ((Activity) MedicationListAdapter.getContext(MedicationListAdapter.this)).startActivityForResult(secondPwdIntent, 200);
                        } else {
                            new GetPrescriptionTask(MedicationListAdapter.getActivity(MedicationListAdapter.this), "Y").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    } else {
                        final String s = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, MedicationListAdapter.getContext(MedicationListAdapter.this)).getValue();
                        new DialogHandler(MedicationListAdapter.getActivity(MedicationListAdapter.this)).showErrorDialog(new Location("A3001", "00003", s, "00004", "ErrorCde=E90001;ErrorMsg=" + s), "mSHRView");
                    }
                }
            });
        }
    }

    @Override
    public MedicationViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // Read on every holder creation; it runs before any bind of that holder, so bindItem's
        // text sizing never sees a stale zero.
        this.densityDpi = this.context.getResources().getDisplayMetrics().densityDpi;
        // Type 2 is the show-all row and type 1 is an order row; any other type gets the
        // empty-state layout.
        if (viewType == 2) {
            return new MedicationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131493024, viewGroup, false));
        }
        if (viewType == 1) {
            return new MedicationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131493026, viewGroup, false));
        }
        return new MedicationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131493027, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // With 3 orders this returns 4: positions 0 to 2 are orders and 3 is the show-all row. A
        // null or empty list gives 1, for the empty-state row alone.
        final ArrayList items = this.items;
        if (items != null && items.size() != 0) {
            return this.items.size() + 1;
        }
        return 1;
    }

    // 2: trailing "show all" row, 1: medication row, 0: empty-list row
    @Override
    public int getItemViewType(final int position) {
        final int size = this.items.size();
        final ArrayList items = this.items;
        if (items != null && items.size() != 0) {
            // Any position at or past the order count is the show-all row; bindItem uses the same
            // size test to pick which content to bind.
            if (this.showAllMode != 0 && position >= size && this.items.size() > 0) {
                return 2;
            }
            if (this.items.size() > 0) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final MedicationViewHolder medicationViewHolder, final int position) {
        // All binding logic lives in bindItem, which both picks and fills the content for the
        // position.
        this.bindItem(medicationViewHolder, position);
    }

    /**
     * Each field is looked up by id in whichever layout was inflated; ids absent from that layout
     * leave the field null, so each getter is only usable for the matching view type.
     */
    public static class MedicationViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView detailView;
        private TextView emptyShowAllText;
        private TextView emptyView;
        private HAListViewItem listItem;
        private TextView showAllText;
        private TextView subtitleView;
        private TextView titleView;

        public MedicationViewHolder(final View view) {
            super(view);
            // bindItem sets the selected state again on every bind, overriding this.
            view.setSelected(true);
            this.listItem = (HAListViewItem) view.findViewById(2131296836);
            this.titleView = (TextView) view.findViewById(2131296954);
            this.subtitleView = (TextView) view.findViewById(2131296921);
            this.detailView = (TextView) view.findViewById(2131297045);
            this.container = (LinearLayout) view.findViewById(2131296864);
            this.showAllText = (TextView) view.findViewById(2131296539);
            this.emptyView = (TextView) view.findViewById(2131296561);
            this.emptyShowAllText = (TextView) view.findViewById(2131296560);
        }

        /**
         * Static accessors used by the adapter and ItemClickListener to reach the looked-up views.
         */
        static TextView getShowAllText(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.showAllText;
        }

        static HAListViewItem getListItem(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.listItem;
        }

        static TextView getEmptyShowAllText(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.emptyShowAllText;
        }

        static TextView getEmptyView(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.emptyView;
        }

        static LinearLayout getContainer(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.container;
        }

        static TextView getSubtitleView(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.subtitleView;
        }

        static TextView getTitleView(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.titleView;
        }

        static TextView getDetailView(final MedicationViewHolder medicationViewHolder) {
            return medicationViewHolder.detailView;
        }
    }
}
