/*
 * Holds one static on/off switch, written through setEnabled and with no getter.
 */
package app.analytics.model;

public abstract class FeatureFlags {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        FeatureFlags.enabled = enabled;
    }
}
