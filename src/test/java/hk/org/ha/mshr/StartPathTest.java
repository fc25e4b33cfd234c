/*
 * Checks the first launch of a fresh install. Creating the main screen must start the activation
 * screen and finish itself. By then the bundled static data and a default language must already be
 * stored.
 */
package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.config.PreferenceStore;
import app.core.LanguageSetting;

import hk.org.ha.mshr.activation.ActivationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start on a fresh install. */
@RunWith(MshrTestRunner.class)
public class StartPathTest {

    @Test
    public void freshInstallOpensActivation() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MSHRViewActivity> home = Robolectric.buildActivity(MSHRViewActivity.class).create();
        // Robolectric records started activities instead of launching them, and this call takes
        // the oldest unread one. It is null if the main screen started nothing, and the next line
        // would then throw.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, home.get().isFinishing());
        // The bundled static data is in and the device language stands in until one is chosen.
        assertEquals("1", PreferenceStore.getSetting(2, "dataVersion", 2, app).getValue());
        assertEquals("en", new LanguageSetting(app).getLanguage());
    }
}
