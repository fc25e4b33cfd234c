package app.webservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the answer WebServiceClient returns when a call fails on this side (no connection,
 * timeout, unreadable answer): the return code, which the tasks dispatch like a server's, and the
 * key of the static-data text that describes it.
 */
public class CacheHost {

    private CacheHost() {
    }

    public static JSONObject createErrorResponse(int returnCode, String messageKey) {
        JSONObject response = new JSONObject();
        try {
            response.put("ReturnCode", String.valueOf(returnCode));
            response.put("ErrorMessageKey", messageKey);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number.
        }
        return response;
    }
}
