/*
 * Reads device state on demand: root by probing four fixed su paths, screen security through
 * KeyguardManager, and the lockout by asking a newly built ActivationManager.
 */
package app.core;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.File;

import app.activation.ActivationManager;
import hk.org.ha.mshr.MyApplication;

/**
 * Device state sent with every request (rooted device, screen lock set) and the block flag of
 * the activation lockout.
 */
public class AppDataStore {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su"};
    private final Context context;

    public AppDataStore(Context context) {
        this.context = context;
    }

    /**
     * Returns true at the first listed path that exists on disk, and false when none of them
     * exist.
     */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPasscodeEnabled() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as not secure; isDeviceSecure is true when a PIN,
        // pattern or password is set.
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    public static boolean isBlocked() {
        return new ActivationManager(MyApplication.getInstance()).isBlocked();
    }
}
