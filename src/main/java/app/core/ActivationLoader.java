/*
 * Loads the activation data held in the stored init JSON and passes it to the inherited
 * storeStaticData of a task built with the label "Activation".
 */
package app.core;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.PreferenceStore;
import app.task.CheckNUpdateStaticDataTask;

public class ActivationLoader extends CheckNUpdateStaticDataTask {

    public ActivationLoader(Activity act) {
        super(act,"Activation");
    }

    public void loadActivation() {
        String v =  PreferenceStore.readInitJson(this.activity);
        try {
            // Malformed text or a missing Result or Output key throws JSONException, and then
            // storeStaticData is skipped.
            JSONObject initJSON = new JSONObject(v);
            JSONObject result = initJSON.getJSONObject(String.valueOf(ResponseKey.Result));
            JSONObject o = result.getJSONObject (String.valueOf(ResponseKey.Output));
            super.storeStaticData(o);
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
        }

    }
}
