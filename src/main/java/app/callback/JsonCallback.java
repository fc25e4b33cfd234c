package app.callback;

import org.json.JSONObject;

/** Receives the JSON answer of a web-service task. */
public interface JsonCallback {
    void onResult(JSONObject result);
}
