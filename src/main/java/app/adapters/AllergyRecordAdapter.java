/*
 * Renders a mixed list of allergy and adverse drug reaction rows, picking a layout from the flags
 * on each entry. Deleted entries become non-clickable heading or placeholder rows, styled by which
 * localized label their name equals. Cancelled entries show an allergen and available entries show
 * a drug name, both in the detail layout. The labels and the screen density are read once, when
 * the adapter is built, and reused on every getView call.
 */
package app.adapters;

import app.analytics.model.AllergyItem;
import app.analytics.model.Flagged;
import app.analytics.model.FlaggedRecord;
import app.analytics.model.RecordSummary;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.drarevel.BaseActivity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.R;

import java.util.ArrayList;

public class AllergyRecordAdapter extends ArrayAdapter {

    /**
     * Field initializers run after the ArrayAdapter constructor returns, so getContext() already
     * holds the context passed in. Each label is looked up by key once per adapter instance.
     */
    String noAllergyRecordText = (String) PreferenceStore.getSetting(2, "NoAllergyRecord", 4, this.getContext()).getValue();
    String noAdrRecordText = (String) PreferenceStore.getSetting(2, "NoADRRecord", 4, this.getContext()).getValue();
    String noRecordText = (String) PreferenceStore.getSetting(2, "NoRecord", 4, this.getContext()).getValue();
    String allergyText = (String) PreferenceStore.getSetting(2, "Allergy", 4, this.getContext()).getValue();
    String adrText = (String) PreferenceStore.getSetting(2, "AdverseDrugReactionADR", 4, this.getContext()).getValue();

    /**
     * Passed to applyTextSize so row text scales with the screen density.
     */
    int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
    Context context;
    private LayoutInflater inflater;
    private ArrayList items;
    private int position;
    AppUtils settings;

    public AllergyRecordAdapter(Context context, ArrayList items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = AppUtils.getInstance(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.position = position;
        View v = convertView;
        // Each item must implement Flagged. The flag checked below decides which concrete type the
        // entry is cast to, and a mismatch throws ClassCastException.
        Flagged entry = (Flagged) items.get(position);
        CryptoHelper helper = new CryptoHelper();

        // The flags are checked in the order deleted, cancelled, available, so an entry with
        // several flags set takes the first matching branch. A null entry, or one with no flag
        // set, returns the passed-in convertView unchanged. Every other case inflates a new row
        // instead of reusing the recycled one.
        if (entry != null) {
            if (entry.isDeleted()) {
                AllergyItem record = (AllergyItem) entry;
                v = inflater.inflate(R.layout.mshr_viewadapterrow_noinfo, null);
                // Click and long-click handling is removed, so these heading and placeholder rows
                // do nothing when tapped.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                TextView title = (TextView) v.findViewById(R.id.myPANInfoUpdate);
                // Lightest grey is the default background. Only the no-record branch and the
                // unmatched branch below replace it with white.
                title.setBackgroundColor(ContextCompat.getColor(context,R.color.lightest_grey));
                String testName = record.getName();

                // getName() must not return null. The first matching label wins: a name equal to
                // the Allergy label gets bold black text on the grey background, while a name
                // matching no label is shown in black on white.
                if (testName.equals(noRecordText)) {
                    title.setText(noRecordText);
                    BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Text);
                    title.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                } else if (testName.equals(noAllergyRecordText)) {
                    title.setText(noAllergyRecordText);
                    BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Text);
                } else if (testName.equals(noAdrRecordText)) {
                    title.setText(noAdrRecordText);
                    BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Text);
                } else if (testName.equals(allergyText)) {
                    title.setText(testName);
                    BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Text);
                    title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    title.setTextColor(ContextCompat.getColor(context,R.color.black));
                } else if (testName.equals(adrText)) {
                    title.setText(testName);
                    BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Text);
                    title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    title.setTextColor(ContextCompat.getColor(context,R.color.black));
                } else {
                    title.setText(testName);
                    BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Text);
                    title.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                    title.setTextColor(ContextCompat.getColor(context,R.color.black));
                }
            } else if (entry.isCancelled()) {
                FlaggedRecord record = (FlaggedRecord) entry;
                // Show record summary
                v = inflater.inflate(R.layout.mshr_viewadapterrow_cryptic, null);
                TextView title = (TextView) v.findViewById(R.id.mshr_layout_adapter_detail);
                // Allergen text uses the Item text size, unlike the Text size used by the deleted
                // rows above.
                title.setText(record.getAllergen());
                BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Item);
            } else if (entry.isAvailable()) {
                RecordSummary record = (RecordSummary) entry;
                // Show record summary
                v = inflater.inflate(R.layout.mshr_viewadapterrow_cryptic, null);
                TextView title = (TextView) v.findViewById(R.id.mshr_layout_adapter_detail);
                String strTitle = record.getDrug();
                title.setText(record.getDrug());
                BaseActivity.applyTextSize(title, densityDpi, BaseActivity.ListItemType.Item);
            }
        }
        return v;
    }
}
