package app.webservice;

import android.app.Activity;
import android.app.Dialog;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.task.ResponseParser;

import org.json.JSONObject;

/**
 * Helpers the tasks use on a service answer for their activity: the Output part of an answer,
 * keeping the next second-password positions it carries, and closing the message dialog.
 */
public class ApiClient {

    private final Activity activity;

    public ApiClient(Activity activity) {
        this.activity = activity;
    }

    /** The Output object of an answer, whether given the whole answer, Result or Output itself. */
    public JSONObject getResponseData(JSONObject response) {
        return ResponseParser.getOutput(response);
    }

    /** Stores the next second-password positions when the answer carries new ones. */
    public void processResponse(JSONObject response) {
        String positions = getResponseData(response).optString("next2NdPwdPOS");
        if (!positions.isEmpty()) {
            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "next2NdPwdPOS", positions), 2, activity);
        }
    }

    /**
     * The OK button of DialogHandler's message dialog: closes it. Codes 80-89 have no button.
     */
    public void handleMessageDialog(int returnCode, Dialog dialog) {
        dialog.dismiss();
    }
}
