package app.activation;

import android.content.Context;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;

import java.util.Date;

/**
 * Keeps no state of its own besides the limit. Every read and write of counts, block flag and
 * expiry goes through PreferenceStore.
 */
public class ActivationManager {

    private Context context;
    private final int failureLimit;

    public ActivationManager(Context mContext) {
        failureLimit = 5;
        context = mContext;
    }

    //region Properties and memory checks
    public final long getActivationTime() {
        return (long) PreferenceStore.getSetting(3, "activationtime", 2, context).getValue();
    }

    public final boolean isBlocked() {
        // A missing key and a null value both read as not blocked.
        if (PreferenceStore.hasKey("BlockUser", 2, context)) {
            Object blocked = PreferenceStore.getSetting(4, "BlockUser", 2, context).getValue();
            if (blocked != null) {
                return (boolean) blocked;
            }
        }
        return false;
    }
    //endregion

    //region failure involved methods

    /***
     * increment the client error count
     */
    public final void incrementClientFailCount() {
        // The stored count must unbox as an int, and a null value makes the cast throw. The read
        // and the write are separate calls, so the increment is not atomic.
        int failCount = (int) PreferenceStore.getSetting(1, "clientFailCount", 2, context).getValue();
        PreferenceEntry clientFail = new PreferenceEntry(false, "clientFailCount", failCount + 1);
        PreferenceStore.writeSetting(1, clientFail, 2, context);
    }

    /***
     * increment the server error count
     */
    public final void incrementServerFailCount() {
        // The key is spelled "serverFailtCount". hasExceededFailures and resetFailCounts use the
        // same spelling, so all three must change together.
        int failCount = (int) PreferenceStore.getSetting(1, "serverFailtCount", 2, context).getValue();
        PreferenceEntry serverFail = new PreferenceEntry(false, "serverFailtCount", failCount + 1);
        PreferenceStore.writeSetting(1, serverFail, 2, context);
    }


    //region activation invlolved methods

    /***
     * checks for activation expiration
     * @return if activation is running over
     */
    public final boolean isActivationExpired() {
        long expirationTime = getActivationTime();
        long actualTime = new Date().getTime();
        // An expiry equal to now counts as expired. After resetActivation stores 0, this is true
        // for any current time.
        return (expirationTime - actualTime) <= 0L;
    }
    //endregion

    /**
     * check if failures exceeded the limit
     *
     * @return true if client and server failures together exceed the limit
     */
    public final boolean hasExceededFailures() {
        int clientFails = (int) PreferenceStore.getSetting(1, "clientFailCount", 2, context).getValue();
        int serverFails = (int) PreferenceStore.getSetting(1, "serverFailtCount", 2, context).getValue();
        // The comparison is strictly greater. With a limit of 5, a combined 5 passes and 6 (for
        // example 3 client plus 3 server) exceeds it.
        return ((clientFails  + serverFails) > failureLimit);
    }

    /***
     * this method will reset every handling variable in preference table
     */
    public final void resetActivation() {
        // Leaves the user unblocked with zero failures and an expiry of 0. isActivationExpired
        // then reports true until extendActivation runs.
        resetFailCounts();
        PreferenceEntry block = new PreferenceEntry(false, "BlockUser", false);
        PreferenceStore.writeSetting(1, block, 2, context);
        PreferenceEntry expTime = new PreferenceEntry(false, "activationtime", 0);
        PreferenceStore.writeSetting(1, expTime, 2, context);
    }

    /***
     * reset failure counts
     */
    public final void resetFailCounts() {
        PreferenceEntry clientFails = new PreferenceEntry(false, "clientFailCount", 0);
        PreferenceStore.writeSetting(1, clientFails, 2, context);
        PreferenceEntry serverFails = new PreferenceEntry(false, "serverFailtCount", 0);
        PreferenceStore.writeSetting(1, serverFails, 2, context);
    }

    /***
     * sets the date in the future until activation refresh is needed
     */
    public final void extendActivation() {
        long actualTimeStamp = new Date().getTime();
        // Date.getTime is in milliseconds, so expiry lands 608000 ms after now. For example,
        // 1,000,000 becomes 1,608,000.
        long expirationTimeStamp = actualTimeStamp + 608000L;
        PreferenceEntry expTime = new PreferenceEntry(false, "activationtime", expirationTimeStamp);
        PreferenceStore.writeSetting(1, expTime, 2, context);
    }


    /***
     * block the user from future use
     * @param block set blocking state
     */
    public final void setBlocked(boolean block) {
        PreferenceEntry state = new PreferenceEntry(false, "BlockUser", block);
        PreferenceStore.writeSetting(1, state, 2, context);
    }
}
