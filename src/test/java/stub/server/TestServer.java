package stub.server;

import android.app.Activity;
import android.content.Context;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.InstallationId;
import app.core.LocalizationCache;
import app.task.CheckNUpdateStaticDataTask;
import app.webservice.WebServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Test helper: starts the server stand-in on a free port, points the app's CONNECTION_URL setting
 * (appParametersList of the static data, store 3) at it, and runs the app's static-data update
 * against it, so the app is set up as an install that already has the server's static data (its
 * CONNECTION_URL, dataVersion and AppVersion): the home screen then neither reloads the bundled
 * InitStaticData.json nor gets new data. Call stop() on the returned server after the test.
 */
public final class TestServer {

    private TestServer() {
    }

    public static StubServer start(Context context) throws Exception {
        StubServer server = StubServer.start(0);
        JSONObject staticData = PreferenceStore.loadJsonObject(context);
        staticData.getJSONObject("appParametersList").put("CONNECTION_URL", server.getUrl());
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "JsonArray", staticData.toString()), 2, context);
        LocalizationCache.getInstance().loadLocalizations(staticData);
        Activity activity = context instanceof Activity ? (Activity) context : Robolectric.buildActivity(Activity.class).get();
        new StaticDataUpdate(activity).run();
        return server;
    }

    /** The app's CheckNUpdateStaticData task, its steps run in place on the test thread. */
    private static final class StaticDataUpdate extends CheckNUpdateStaticDataTask {

        StaticDataUpdate(Activity activity) {
            super(activity, "Activation");
        }

        void run() {
            onPreExecute();
            onPostExecute(doInBackground());
        }
    }

    /**
     * Activates this installation with the seed patient's phone number and code and logs in with
     * the second password, through the app's WebServiceClient, then stores deviceID, LoginState,
     * lastAccess and next2NdPwdPOS as the app's tasks do.
     */
    public static void logIn(Context context) throws Exception {
        JSONObject patient = patient();
        WebServiceClient client = new WebServiceClient(context);
        JSONObject activation = output(client.request(WebServiceClient.ServiceCall.ACTIVATION, params(context, "ValidateActivation",
                "PhoneNumber", patient.getString("phoneNumber"), "ActivateCode", patient.getString("activationCode"))));
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "deviceID", activation.getString("deviceID")), 1, context);
        String characters = StubServer.charactersAt(patient.getString("secondPassword"), activation.getString("next2NdPwdPOS"));
        JSONObject answer = client.request(WebServiceClient.ServiceCall.SECONDPD, params(context, "Validate2ndPwd",
                "PwPosition", characters, "usePin", "N", "isUseTouchID", "N", "ActionType", "A"));
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "next2NdPwdPOS", output(answer).getString("next2NdPwdPOS")), 2, context);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", answer.getString("LastAccess")), 1, context);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", true), 2, context);
    }

    /** The stand-in's live records (e.g. "clientLogs", "feedback", "appointments"). */
    public static JSONObject records(StubServer server) {
        return server.records();
    }

    /** The push token the stand-in keeps for this installation, or null before activation. */
    public static String deviceToken(StubServer server, Context context) {
        StubServer.Device device = server.device(InstallationId.getInstallationId(context));
        return device == null ? null : device.deviceToken;
    }

    private static JSONObject output(JSONObject answer) throws Exception {
        if (!answer.has("Result")) {
            throw new IllegalStateException("The request answered " + answer);
        }
        return answer.getJSONObject("Result").getJSONObject("Output");
    }

    private static List<BasicNameValuePair> params(Context context, String method, String... fields) {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("ws", "mSHRService"));
        params.add(new BasicNameValuePair("method", method));
        params.add(new BasicNameValuePair("IDForApp", InstallationId.getInstallationId(context)));
        params.add(new BasicNameValuePair("DeviceID", (String) PreferenceStore.getSetting(2, "deviceID", 1, context).getValue()));
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        return params;
    }

    /** The seed patient of the stand-in's records: phoneNumber, activationCode, secondPassword, pin, corpPassword. */
    public static JSONObject patient() throws Exception {
        return StubServer.readJson(new File(StubServer.RECORDS)).getJSONObject("patient");
    }
}
