/*
 * Shows a biometric on/off switch as a preference row inflated from the fingerprint layout.
 * onBindView labels the row with a PreferenceStore string and sets the switch from the stored
 * EnableFingerPrint boolean. It then forwards each later toggle to the preference's change
 * listener as the string "true" or "false".
 */
package hk.org.ha.utility.MyPreference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import app.config.PreferenceStore;

import hk.org.ha.mshr.R;

/**
 * 指紋開關偏好設定元件
 * Custom preference with switch for fingerprint authentication
 */
public class CustomSwtichFingerPrint extends SwitchPreference {

    @TargetApi(21)
    public CustomSwtichFingerPrint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomSwtichFingerPrint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSwtichFingerPrint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwtichFingerPrint(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        ViewGroup container = (ViewGroup) view;
        super.onBindView(view);

        TextView header = (TextView) view.findViewById(R.id.fingerprint_header_name);
        header.setText((String) PreferenceStore.getSetting(2, "EnableBiometric", 4, getContext()).getValue());

        Switch button = (Switch) view.findViewById(R.id.fingerprint_switch);

        // The stored setting must be a Boolean, since its value is unboxed straight into a
        // boolean.
        boolean enabled = (boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, getContext()).getValue();
        if (enabled) {
            button.setChecked(true);
        } else {
            button.setChecked(false);
        }

        // The listener is attached after setChecked, so restoring the stored state here does not
        // call the change listener. This method only reports toggles and does not write the
        // setting itself.
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    callChangeListener("true");
                } else {
                    callChangeListener("false");
                }
            }
        });
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The result of super.onCreateView is discarded, so the row is just the fingerprint
        // layout, which must contain fingerprint_header_name and fingerprint_switch for
        // onBindView.
        View view = inflater.inflate(R.layout.fingerprint, null);
        return view;
    }
}
