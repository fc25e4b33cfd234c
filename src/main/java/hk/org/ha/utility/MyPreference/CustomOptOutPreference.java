/*
 * Shows the opt-out preference as a row inflated from the opt_out layout and titled with the
 * preference's own title.
 */
package hk.org.ha.utility.MyPreference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.LanguageSetting;

import app.config.PreferenceStore;

import hk.org.ha.mshr.R;

/**
 * 自訂退出偏好設定元件
 * Custom opt-out preference
 */
public class CustomOptOutPreference extends Preference {
    /**
     * Only the two-argument constructor sets this field, and that is the constructor used when the
     * preference is inflated from XML. onCreateView uses it for the inflater and for
     * LanguageSetting, so objects built with the other constructors have it null.
     */
    Context context;

    public CustomOptOutPreference(Context context) {
        super(context);
    }

    @TargetApi(21)
    public CustomOptOutPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomOptOutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomOptOutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.opt_out, null);

        TextView titleView = view.findViewById(R.id.optOutTitle);

        LanguageSetting languageSetting = new LanguageSetting(context);
        String lang = languageSetting.getLanguage();
        String title = (String) PreferenceStore.getSetting(2, "Optout", 4, getContext()).getValue();
        titleView.setText(getTitle());

        return view;
    }
}
