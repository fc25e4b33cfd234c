package app.task;

import org.json.JSONObject;

/**
 * Finds the Output part of a service answer, whether given the whole answer
 * ({"Result":{"Output":...}}), the Result object or the Output object itself.
 */
public class ResponseParser {

    private ResponseParser() {
    }

    public static JSONObject getOutput(JSONObject response) {
        JSONObject result = response.optJSONObject("Result");
        if (result != null) {
            response = result;
        }
        JSONObject output = response.optJSONObject("Output");
        return output != null ? output : response;
    }

    public static JSONObject extractData(JSONObject response) {
        return getOutput(response);
    }
}
