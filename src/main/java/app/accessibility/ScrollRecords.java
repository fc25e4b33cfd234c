/*
 * Static helpers that pass a maximum horizontal or vertical scroll offset to an
 * AccessibilityRecord, one setter call each.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityRecord;

public abstract class ScrollRecords {

    public static void setMaxScrollX(AccessibilityRecord arc, int maxScrollX) {
        arc.setMaxScrollX(maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord arc, int maxScrollY) {
        arc.setMaxScrollY(maxScrollY);
    }

}
