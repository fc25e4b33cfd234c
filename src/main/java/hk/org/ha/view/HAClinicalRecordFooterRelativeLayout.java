/*
 * A relative layout that builds one footer text view in code. The view shows the text of the
 * stored ClinicalRecordRemark setting in small black type on the bottombar color, pinned to the
 * bottom of its parent.
 */
package hk.org.ha.view;

import hk.org.ha.mshr.R;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.PreferenceStore;

public class HAClinicalRecordFooterRelativeLayout extends RelativeLayout {
    TextView remarkView;

    public HAClinicalRecordFooterRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no text view is created, so remarkView stays null there.
        if(isInEditMode()){
            return;
        }
        remarkView = new TextView(context);
        initViews(context);
    }

    /**
     * Multiplies by the screen density: 20 dp at density 2.0 gives 40 px.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * getDensity(context);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }


    public void initViews(Context context) {

        // The same LayoutParams object is given to both the text view and this layout, so both get
        // full width, wrapped height and bottom alignment.
        final LayoutParams vParams=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addView(remarkView);
        remarkView.setTextColor(Color.BLACK);
        remarkView.setBackgroundColor(ContextCompat.getColor(context, R.color.bottombar));
        vParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        remarkView.setLayoutParams(vParams);

        setLayoutParams(vParams);
        // Only left padding is set, and the cast truncates: 20 dp at density 1.5 gives 30 px.
        remarkView.setPadding((int) dpToPx(20f, context), 0, 0, 0);
        remarkView.setText((String) PreferenceStore.getSetting(
                2,
                "ClinicalRecordRemark",
                4,
                context).getValue());
        remarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        remarkView.setId(R.id.remark_text);

    }
}
