/*
 * Clears five preference groups by their numeric ids, then deletes the files directly inside the
 * app's private Advertisement folder.
 */
package app.core;

import android.content.Context;

import java.io.File;

import app.config.PreferenceStore;

public class AdCacheCleaner {
    private Context context;

    public AdCacheCleaner(Context context){
        this.context = context;
    }

    final public void clearAdCache(){
        PreferenceStore.clearPreferences(2, context);
        PreferenceStore.clearPreferences(1, context);
        PreferenceStore.clearPreferences(4, context);
        PreferenceStore.clearPreferences(6, context);
        PreferenceStore.clearPreferences(5, context);

        // Only the folder's direct entries are deleted and the folder itself stays; a subfolder
        // that still holds files is not removed, and no error is raised.
        File advertisementPath = new File(context.getFilesDir().getAbsolutePath()+"/"+"Advertisement");
        if(advertisementPath.exists()){
            String[] children = advertisementPath.list();
            for (int i = 0; i < children.length; i++) {
                new File(advertisementPath, children[i]).delete();
            }
        }
    }
}
