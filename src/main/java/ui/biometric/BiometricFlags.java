/*
 * Keeps one process-wide boolean in a static field that starts false. isEnabled and setEnabled
 * call getInstance() first, but the value itself is not stored on the instance.
 */
package ui.biometric;

/**
 * Holds a single global on/off flag behind a singleton.
 */
public class BiometricFlags {

    private static boolean enabled;
    private static BiometricFlags instance = new BiometricFlags();

    private BiometricFlags() {
    }

    public static BiometricFlags getInstance() {
        if (instance == null) {
            synchronized (BiometricFlags.class) {
                instance = new BiometricFlags();
            }
        }
        return instance;
    }

    public static boolean isEnabled() {
        getInstance();
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        getInstance();
        BiometricFlags.enabled = enabled;
    }

}
