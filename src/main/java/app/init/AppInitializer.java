package app.init;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Start-up work of the application: brings up the default FirebaseApp from the app's
 * google_app_id / google_api_key / project_id resources, so that FirebaseMessaging can register
 * the device token and receive push messages.
 */
public class AppInitializer {

    public static void initialize(Application application) {
        if (FirebaseApp.getApps(application).isEmpty()) {
            FirebaseApp.initializeApp(application);
        }
    }
}
