/*
 * Shows a ListPreference as a custom row and a single-choice dialog that commits as soon as an
 * entry is tapped. onPrepareDialogBuilder records the index of the current value, titles the
 * dialog and its cancel button with PreferenceStore strings, and drops the positive button. A tap
 * stores the chosen index and reports a positive click before dismissing. onDialogClosed then
 * turns that index into an entry value and saves it if the change listener accepts it.
 */
package hk.org.ha.utility.MyPreference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import analytics.Analytics;

import app.config.PreferenceStore;

import hk.org.ha.mshr.R;

/**
 * 自訂清單偏好設定元件
 * Custom preference with selectable list design
 */
public class CustomListPreference extends ListPreference {
    /**
     * Index into the entry values of the choice to save; it is -1 when the current value matches
     * no entry.
     */
    private int selectedIndex;

    public CustomListPreference(Context context) {
        super(context);
    }

    @TargetApi(21)
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(21)
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The row comes from custom_list_preference and shows the title and summary as they are
        // when the view is created.
        View view = inflater.inflate(R.layout.custom_list_preference, null);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView summaryView = (TextView) view.findViewById(R.id.summary);

        titleView.setText(getTitle());
        summaryView.setText(getSummary());

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Example: with entry values {"a", "b"}, a tap on the second row gives selectedIndex 1, so
        // "b" is offered to the change listener and saved only if it returns true. A negative
        // index saves nothing.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (super.getEntries() == null || super.getEntryValues() == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        } else {
            // 單選清單對話方塊
            selectedIndex = findIndexOfValue(super.getValue());
            builder.setTitle((String) PreferenceStore.getSetting(2, "Language", 4, this.getContext()).getValue());
            builder.setSingleChoiceItems(super.getEntries(), selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSelectedIndex(CustomListPreference.this, which);
                    // Reporting BUTTON_POSITIVE before dismiss makes the close a positive result,
                    // which onDialogClosed needs in order to save the tap.
                    CustomListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton((String) PreferenceStore.getSetting(2, "Cancel", 4, this.getContext()).getValue(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel logs an analytics event and closes without a positive result, so the
                    // value stays as it was.
                    Analytics.logEvent("A4002", "00004", "");
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(null, null);
        }
    }

    static void setSelectedIndex(CustomListPreference customListPreference, int which) {
        customListPreference.selectedIndex = which;
    }
}
