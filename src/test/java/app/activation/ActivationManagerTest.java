/*
 * Tests the ActivationManager lockout rules against the Robolectric application context: which
 * counts of server and client failures exceed the limit, and how long the block lasts after
 * extendActivation. Each test first calls resetActivation, so stored state from other tests does
 * not carry over.
 */
package app.activation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;

import hk.org.ha.mshr.MshrTestRunner;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The lockout rules: more than five failures in all, and the block time that follows. */
@RunWith(MshrTestRunner.class)
public class ActivationManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void moreThanFiveFailuresInAllExceedTheLimit() {
        ActivationManager manager = new ActivationManager(context);
        manager.resetActivation();
        // Three server and three client failures make six in all, one over the limit of five.
        for (int i = 0; i < 3; i++) {
            manager.incrementServerFailCount();
            manager.incrementClientFailCount();
        }
        assertTrue(manager.hasExceededFailures());
        manager.resetFailCounts();
        // After resetFailCounts, five server failures alone stay within the limit.
        for (int i = 0; i < 5; i++) {
            manager.incrementServerFailCount();
        }
        assertFalse(manager.hasExceededFailures());
    }

    @Test
    public void blockTimeRunsAbout608SecondsFromTheLastFailure() {
        ActivationManager manager = new ActivationManager(context);
        manager.resetActivation();
        // Straight after a reset, no block time is pending.
        assertTrue(manager.isActivationExpired());
        manager.extendActivation();
        long left = manager.getActivationTime() - new Date().getTime();
        // The block should end close to 608000 ms ahead; the lower bound of 600000 ms leaves room
        // for time spent in the test.
        assertTrue(left > 600000 && left <= 608000);
        assertFalse(manager.isActivationExpired());
        // The block time has passed.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "activationtime", manager.getActivationTime() - 608000), 2, context);
        // The write above moves activationtime back by 608000 ms, to about the moment
        // extendActivation ran, so it already lies in the past.
        assertTrue(manager.isActivationExpired());
    }
}
