/*
 * A relative layout that, when inflated from XML, sets the gradation_background drawable as its
 * own background through applyBackground.
 */
package hk.org.ha.view;

import hk.org.ha.mshr.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HAListViewItem extends RelativeLayout {

    public HAListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground(context);
    }

    public void applyBackground(Context context){
        this.setBackgroundResource(R.drawable.gradation_background);
    }

}
