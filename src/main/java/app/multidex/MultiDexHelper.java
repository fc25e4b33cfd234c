package app.multidex;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Installs the secondary dex files of the application through androidx MultiDex.
 */
public class MultiDexHelper {

    public static void install(Context context) {
        MultiDex.install(context);
    }
}
