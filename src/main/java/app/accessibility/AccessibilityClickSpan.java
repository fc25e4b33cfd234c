/*
 * A clickable text span that turns a click into an accessibility action. On click it puts its span
 * id into a Bundle and asks the owning node to perform the stored action id with that Bundle.
 */
package app.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickSpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityNodeInfoCompat owner;
    private final int actionId;

    public AccessibilityClickSpan(int spanId, AccessibilityNodeInfoCompat owner, int actionId) {
        this.spanId = spanId;
        this.owner = owner;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        Bundle args = new Bundle();
        // The span id travels under this key in the action arguments.
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        owner.performAction(actionId, args);
    }
}
