/*
 * Sets the view's layout height directly on every frame and asks for a new layout, moving linearly
 * between two heights fixed at construction.
 */
package animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the height of the advertisement panel from its current height to the target height.
 */
public class ArrowAnimation extends Animation {

    private final View view;
    private final int targetHeight;
    private final int startHeight;

    /**
     * The target height comes before the start height in this argument order.
     */
    public ArrowAnimation(View view, int targetHeight, int startHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, going from 100 to 300 at interpolatedTime 0.5 gives 100 + 200 * 0.5 = 200;
        // the int cast drops any fraction.
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
