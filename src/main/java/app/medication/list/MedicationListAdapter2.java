/*
 * Displays one medication record in a RecyclerView as a header row followed by one bulleted row
 * per drug name, and starts the same network- and login-gated action when any row is tapped.
 * Position 0 is view type 0 and shows the record's formatted date, language-specific text and
 * instructions. Any position n above 0 is view type 1 and reads index n - 1 of the record's
 * parallel drug name, detail and note lists. onCreateViewHolder caches the screen density that
 * each later bind uses for text sizing. The tap flow, shared by openMedicationDetails and both
 * click listeners, checks the network first and then the login. It then asks for the second
 * password, runs DispensingRecordTask on the record, or shows an offline error dialog.
 */
package app.medication.list;

import app.task.DispensingRecordTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.DialogHandler;
import app.drarevel.BaseActivity;

import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsActivty;
import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsDetailsActivity;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.view.HAListViewItem;

public class MedicationListAdapter2 extends RecyclerView.Adapter {

    /**
     * Host activity handed to DispensingRecordTask and DialogHandler in the tap flow.
     */
    private Activity activity;

    /**
     * Used for resources, settings and view creation. The logged-out path casts it to Activity, so
     * it must be an Activity or that tap throws ClassCastException.
     */
    private Context context;

    /**
     * Screen density in dpi. It stays 0 until onCreateViewHolder first runs, and it is passed to
     * applyTextSize for every text view.
     */
    private int densityDpi = 0;

    /**
     * Reloaded from the NoRelatedDispensingDetails setting on each bind.
     */
    private String emptyMessage = "";

    private int selectedIndex = -1;

    /**
     * Supplies formatMedicationDate for the header title.
     */
    private MyMedicationsActivty helper = new MyMedicationsActivty();

    /**
     * Only the exact value "en" selects English text and any other value selects Chinese. A null
     * value makes the header bind throw, because equals is called on it.
     */
    private String language;

    /**
     * Passed as the Medication extra on the intents built in the tap flow.
     */
    private MedicationOrder medication;

    /**
     * Source of every row. A null record gives zero rows; otherwise its drug list sets the row
     * count and its lists fill the rows. It is also the record handed to DispensingRecordTask.
     */
    private MedicationOrder record;

    /**
     * Drug index of the most recently bound drug row. It is shared across binds and overwritten
     * each time, and the click listeners do not read it.
     */
    private int position;

    // One header row in front of the drug rows
    private int itemCount = 1;

    /**
     * Stores references only. Nothing is read from the record until RecyclerView asks for the item
     * count and binds rows.
     */
    public MedicationListAdapter2(MedicationOrder record, MedicationOrder medication, String language, Context context, Activity activity) {
        this.record = record;

        this.medication = medication;

        this.language = language;

        this.context = context;

        this.activity = activity;
    }

    /**
     * Runs the same tap flow as the row click listeners, without needing a tapped view.
     */
    public void openMedicationDetails() {

        AppUtils appUtils = new AppUtils(context);

        BaseActivity baseActivity = new BaseActivity();

        // Submitted on a fresh BaseActivity before any check, so it happens even when offline or
        // logged out.
        baseActivity.submitRequest("A1103", "00001", "");

        Intent intent = new Intent();

        intent.setClass(context, MyMedicationsDetailsActivity.class);

        intent.putExtra("Medication", medication);

        // The network is checked before the login, so offline users see the error dialog whatever
        // their login state.
        if (appUtils.isNetworkConnected()) {
            // A logged-out user is sent to the second password screen for a result under request
            // code 200, and the task is not run.
            if (!appUtils.isLoggedIn(context)) {
                Intent secondPwdIntent = new Intent(context, SecondPwdActivity.class);

                secondPwdIntent.putExtra("MyMedicationExpandActivity", "MyMedicationExpandActivity");

                ((Activity) context).startActivityForResult(secondPwdIntent, 200);
            } else {
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                // instead of queueing on the default serial executor. The empty String array is
                // its parameter list.
                new DispensingRecordTask(this.activity, record).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        } else {
            // The dialog text comes from settings, and the same text is embedded in the detail
            // string: message M gives "ErrorCde=E90001;ErrorMsg=M".
            String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, this.context).getValue();

            Location error = new Location("A3001", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);

            DialogHandler dialogHandler = new DialogHandler(this.activity);

            dialogHandler.showErrorDialog(error, "mSHRView");
        }
    }

    /**
     * Fills a holder for either the header or a drug row. Position 0 is the header, and positions
     * above 0 map to drug index position - 1.
     */
    public void bindItem(final MedicationListAdapter2.MedicationViewHolder viewHolder, int position) {

        AppUtils appUtils = new AppUtils(context);

        // Holders are recycled, so the divider is reset to hidden first. Only the header and the
        // last drug row turn it back on.
        MedicationViewHolder.getDivider(viewHolder).setVisibility(View.GONE);

        final BaseActivity baseActivity = new BaseActivity();

        this.emptyMessage = (String) PreferenceStore.getSetting(2, "NoRelatedDispensingDetails", 4, this.context).getValue();

        String title = this.record.getTitle();

        if(position == 0) {
            // The header title is the record title formatted for the current language.
            MedicationViewHolder.getTitleView(viewHolder).setText(this.helper.formatMedicationDate(this.record.getTitle(), this.language, this.context));

            String englishText = this.language.equals("en") ? this.record.getEnglishText() : this.record.getChineseText();

            String hospitalName = (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, this.context).getValue();

            // Replaces each occurrence of the token mSHRHA with the configured hospital name. For
            // example, "Issued by mSHRHA" becomes "Issued by " followed by that name.
            englishText = englishText.replace("mSHRHA", hospitalName);

            MedicationViewHolder.getSubtitleView(viewHolder).setText(englishText);

            MedicationViewHolder.getMoreView(viewHolder).setText(this.record.getInstructions());

            BaseActivity.applyTextSize(MedicationViewHolder.getTitleView(viewHolder), this.densityDpi, BaseActivity.ListItemType.Item);

            BaseActivity.applyTextSize(MedicationViewHolder.getSubtitleView(viewHolder), this.densityDpi, BaseActivity.ListItemType.Item);

            BaseActivity.applyTextSize(MedicationViewHolder.getMoreView(viewHolder), this.densityDpi, BaseActivity.ListItemType.Item);

            // The note view is emptied, shown and set to italic (style 2), so a recycled holder
            // shows no stale note.
            MedicationViewHolder.getNoteView(viewHolder).setText("");

            MedicationViewHolder.getNoteView(viewHolder).setVisibility(View.VISIBLE);

            MedicationViewHolder.getNoteView(viewHolder).setTypeface(null, 2);

            BaseActivity.applyTextSize(MedicationViewHolder.getNoteView(viewHolder), this.densityDpi, BaseActivity.ListItemType.Item);

            // Header taps run the same flow as openMedicationDetails, using the appUtils and
            // baseActivity captured from this bind call.
            MedicationViewHolder.getItemContainer(viewHolder).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    baseActivity.submitRequest("A1103", "00001", "");

                    Intent intent = new Intent();

                    intent.setClass(view.getContext(), MyMedicationsDetailsActivity.class);

                    intent.putExtra("Medication", medication);

                    if (appUtils.isNetworkConnected()) {
                        if (!appUtils.isLoggedIn(context)) {
                            Intent secondPwdIntent = new Intent(context, SecondPwdActivity.class);

                            secondPwdIntent.putExtra("MyMedicationExpandActivity", "MyMedicationExpandActivity");

                            ((Activity) context).startActivityForResult(secondPwdIntent, 200);
                        } else {
                            new DispensingRecordTask(activity, record).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    } else {
                        String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, context).getValue();

                        Location error = new Location("A3001", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);

                        DialogHandler dialogHandler = new DialogHandler(activity);

                        dialogHandler.showErrorDialog(error, "mSHRView");
                    }
                }
            });

            // A divider always follows the header row.
            MedicationViewHolder.getDivider(viewHolder).setVisibility(View.VISIBLE);
        } else if (position > 0){

            // Drops the bullet rows left from the holder's previous bind. Without this, each
            // rebind would stack another bullet row.
            viewHolder.getBulletLayout(viewHolder).removeAllViews();

            MedicationViewHolder.getDivider(viewHolder).setVisibility(View.GONE);

            // Fresh views are built on every bind: a bullet, the drug name, and a horizontal row
            // that holds both at wrap-content size (-2).
            TextView bulletView = new TextView(this.context);

            TextView detailView = new TextView(this.context);

            LinearLayout bulletRow = new LinearLayout(this.context);

            bulletRow.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

            bulletRow.removeAllViews();

            String detailText = "";

            // Adapter position 1 is drug index 0, so for three drugs, positions 1 to 3 read
            // indexes 0 to 2.
            this.position = position - 1;

            // Drugs with a note are shown struck through, with the note beside them
            if (this.record.getNotes() == null || ((String) this.record.getNotes().get(this.position)).length() < 1) {
                // Plain branch, taken when there is no notes list or this drug's note is empty.
                // The detail goes into nameText unstyled and strikeText is hidden. A non-null
                // notes list or a details list shorter than the drug list throws
                // IndexOutOfBoundsException.
                detailText = "" + (String) this.record.getDetails().get(this.position);

                MedicationViewHolder.getNameText(viewHolder).setText(detailText);

                MedicationViewHolder.getNameText(viewHolder).setLineSpacing(1.0F, 1.0F);

                MedicationViewHolder.getStrikeText(viewHolder).setVisibility(View.GONE);

                detailView.setText((CharSequence) this.record.getDrugNames().get(this.position));

            } else {

                // Noted branch: the drug name and the detail each get a strikethrough span over
                // their full length, and the note text is shown in strikeText.
                detailText = "" + (String) this.record.getDetails().get(this.position);

                SpannableString spannableDetail = new SpannableString((CharSequence) this.record.getDrugNames().get(this.position));

                spannableDetail.setSpan(new StrikethroughSpan(), 0, ((String) this.record.getDrugNames().get(this.position)).length(), 0);

                SpannableString spannable = new SpannableString(detailText);

                spannable.setSpan(new StrikethroughSpan(), 0, detailText.length(), 0);

                MedicationViewHolder.getStrikeText(viewHolder).setVisibility(View.VISIBLE);

                MedicationViewHolder.getNameText(viewHolder).setText(spannable);

                MedicationViewHolder.getNameText(viewHolder).setLineSpacing(1.0F, 1.0F);

                MedicationViewHolder.getStrikeText(viewHolder).setText((CharSequence) this.record.getNotes().get(this.position));

                detailView.setText(spannableDetail);
            }

            // All three texts are sized from the cached density after the branch, so both branches
            // get the same text size.
            BaseActivity.applyTextSize(detailView, this.densityDpi, BaseActivity.ListItemType.Item);

            BaseActivity.applyTextSize(MedicationViewHolder.getNameText(viewHolder), this.densityDpi, BaseActivity.ListItemType.Item);

            BaseActivity.applyTextSize(MedicationViewHolder.getStrikeText(viewHolder), this.densityDpi, BaseActivity.ListItemType.Item);

            // Character 8226 is the bullet •, followed by a space and a tab before the drug name.
            bulletView.setText("" + (char) 8226 + " \t");

            // -16777216 is opaque black (0xFF000000), and style 1 on the next line is bold.
            detailView.setTextColor(-16777216);

            detailView.setTypeface(null, 1);

            bulletView.setTextColor(-16777216);

            bulletRow.addView(bulletView);

            bulletRow.addView(detailView);

            viewHolder.getBulletLayout(viewHolder).addView(bulletRow);

            // Drug rows run the same flow as the header, always with the whole record rather than
            // the tapped drug.
            MedicationViewHolder.getDetailContainer(viewHolder).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    baseActivity.submitRequest("A1103", "00001", "");

                    Intent intent = new Intent();

                    intent.setClass(view.getContext(), MyMedicationsDetailsActivity.class);

                    intent.putExtra("Medication", medication);

                    if (appUtils.isNetworkConnected()) {
                        if (!appUtils.isLoggedIn(context)) {
                            Intent secondPwdIntent = new Intent(context, SecondPwdActivity.class);

                            secondPwdIntent.putExtra("MyMedicationExpandActivity", "MyMedicationExpandActivity");

                            ((Activity) context).startActivityForResult(secondPwdIntent, 200);
                        } else {
                            new DispensingRecordTask(activity, record).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        }
                    } else {
                        String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, context).getValue();

                        Location error = new Location("A3001", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);

                        DialogHandler dialogHandler = new DialogHandler(activity);

                        dialogHandler.showErrorDialog(error, "mSHRView");
                    }
                }
            });

            // Only the last drug row shows a divider. For example, three drugs give four items,
            // and only position 3 gets it.
            if(position == getItemCount() - 1){
                MedicationViewHolder.getDivider(viewHolder).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes densityDpi on every holder creation. Type 1 (drug rows) and any other type (the
     * header) inflate different layouts.
     */
    @Override
    public MedicationListAdapter2.MedicationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        this.densityDpi = this.context.getResources().getDisplayMetrics().densityDpi;

        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(2131493029, viewGroup, false);

            return new MedicationViewHolder(view);
        } else {

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(2131492991, viewGroup, false);

            return new MedicationViewHolder(view);
        }
    }

    /**
     * One header plus one row per drug name. A null record gives 0, an empty drug list gives 1
     * (header only), and three drugs give 4.
     */
    @Override
    public int getItemCount() {

        if(this.record != null) {
            return this.record.getDrugNames().size() + this.itemCount;
        } else {
            return 0;
        }

    }

    /**
     * Only position 0 is type 0 and every other position is type 1, matching the layout choice in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The cast holds because onCreateViewHolder returns only MedicationViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItem((MedicationViewHolder) viewHolder, position);
    }

    /**
     * Looks up every view that either layout might contain, and views missing from the inflated
     * layout are null. Header binds use only header views and drug binds only drug views; the
     * divider is used by both.
     */
    public static class MedicationViewHolder extends RecyclerView.ViewHolder {

        private HAListViewItem itemView;

        private LinearLayout bulletLayout;

        private TextView nameText;

        private TextView strikeText;

        private View divider;

        private RelativeLayout itemContainer;

        private RelativeLayout detailContainer;

        private ImageView iconView;

        private TextView titleText;

        private TextView noteText;

        private TextView subtitleText;

        private TextView moreText;

        public MedicationViewHolder(View view) {
            super(view);

            this.itemView = ((HAListViewItem) view.findViewById(2131296836));

            this.bulletLayout = ((LinearLayout) view.findViewById(2131296984));

            this.nameText = ((TextView) view.findViewById(2131296982));

            this.strikeText = ((TextView) view.findViewById(2131297021));

            this.itemContainer = ((RelativeLayout) view.findViewById(2131297062));

            this.detailContainer = ((RelativeLayout) view.findViewById(2131297063));

            this.divider = view.findViewById(2131296636);

            this.titleText = ((TextView) view.findViewById(2131296981));

            this.subtitleText = (TextView) view.findViewById(2131296983);

            this.moreText = (TextView) view.findViewById(2131296985);

            this.noteText = ((TextView) view.findViewById(2131296998));

            this.iconView = ((ImageView) view.findViewById(2131296581));
        }

        /**
         * The adapter reaches the holder's views through these static accessors. bindItem calls
         * getBulletLayout through an instance, which resolves to this same static method.
         */
        static LinearLayout getBulletLayout(MedicationViewHolder viewHolder) {
            return viewHolder.bulletLayout;
        }

        static RelativeLayout getDetailContainer(MedicationViewHolder viewHolder) {
            return viewHolder.detailContainer;
        }

        static RelativeLayout getItemContainer(MedicationViewHolder viewHolder) {
            return viewHolder.itemContainer;
        }

        static View getDivider(MedicationViewHolder viewHolder) {
            return viewHolder.divider;
        }

        static TextView getNoteView(MedicationViewHolder viewHolder) {
            return viewHolder.noteText;
        }

        static TextView getNameText(MedicationViewHolder viewHolder) {
            return viewHolder.nameText;
        }

        static TextView getStrikeText(MedicationViewHolder viewHolder) {
            return viewHolder.strikeText;
        }

        static TextView getTitleView(MedicationViewHolder viewHolder) {
            return viewHolder.titleText;
        }

        static TextView getSubtitleView(MedicationViewHolder viewHolder) {
            return viewHolder.subtitleText;
        }

        static TextView getMoreView(MedicationViewHolder viewHolder) {
            return viewHolder.moreText;
        }
    }

    /**
     * Static accessors give package code access to the adapter's activity, context, record and
     * medication.
     */
    static Activity getActivity(MedicationListAdapter2 medicationListAdapter) {
        return medicationListAdapter.activity;
    }

    static Context getContext(MedicationListAdapter2 medicationListAdapter) {
        return medicationListAdapter.context;
    }

    static MedicationOrder getRecord(MedicationListAdapter2 medicationListAdapter) {
        return medicationListAdapter.record;
    }

    static MedicationOrder getMedication(MedicationListAdapter2 medicationListAdapter) {
        return medicationListAdapter.medication;
    }
}
