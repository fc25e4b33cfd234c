/*
 * Stand-in for the app's web service (the patient gateway that app.webservice.WebServiceClient
 * calls). The real service cannot be had, so this small HTTP server on the loopback interface
 * answers the same paths (DynamicWS, Logout, CheckAlive, UploadClientLog) and ws/method calls
 * from its own records (stubs/data/records.json, loaded at start and then changed in memory by
 * the requests). It checks the activation code, the second-password characters at the positions
 * it handed out (next2NdPwdPOS), the PIN and the session (cookie plus lastAccess), and answers in
 * the ReturnCode / Result.Output envelope the app's tasks parse.
 *
 * Start: StubServer.start(port) (0 picks a free port), or run main with the port as argument.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    static final String SESSION_COOKIE = "MSHRSESSION";
    static final String RECORDS = "stubs/data/records.json";

    private final HttpServer http;
    private final PatientRecords records;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long lastAccessCounter;

    /** One installation of the app (keyed by IDForApp) that went through activation. */
    static class Device {
        String idForApp;
        String deviceId;
        String positions = "";
        /** The positions the last successful Validate2ndPwd checked (OptoutmSHR follows it). */
        String validatedPositions = "";
        String loginToken = "";
        boolean activated;
        int failCount;
        String deviceToken = "";
        String language = "";
        Map<String, String> touchIdSecrets = new HashMap<>();
    }

    /** A logged-in session: the cookie value and the lastAccess values it handed out. */
    static class Session {
        String idForApp;
        List<String> lastAccessValues = new ArrayList<>();
        long lastSeen;
    }

    /** One request: the path, the form fields (first non-empty value wins) and the cookies. */
    static class Request {
        String path;
        String host;
        Map<String, String> fields = new HashMap<>();
        List<String> cookies = new ArrayList<>();
        String setCookie;
        String lastAccess;

        boolean has(String name) {
            return fields.containsKey(name);
        }

        String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    private StubServer(InetSocketAddress address, File recordsFile) throws IOException, JSONException {
        this.records = new PatientRecords(this, recordsFile);
        this.http = HttpServer.create(address, 0);
        this.http.createContext("/", this::handle);
        this.http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 = a free port) with the seed records of
     * RECORDS (relative to the project directory).
     */
    public static StubServer start(int port) throws IOException {
        try {
            StubServer server = new StubServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), new File(RECORDS));
            server.http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("Cannot read " + RECORDS + ": " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base the app's CONNECTION_URL setting takes, ending with "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer server = start(port);
        System.out.println("Server stand-in listening on " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        String contentType = "application/json; charset=utf-8";
        try {
            Request request = readRequest(exchange);
            Object result;
            synchronized (this) {
                result = dispatch(request);
            }
            if (result instanceof byte[]) {
                answer = (byte[]) result;
                contentType = answer.length > 4 && answer[0] == 'P' && answer[1] == 'K' ? "application/zip" : "application/pdf";
            } else {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (request.setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + request.setCookie + "; Path=/");
            }
        } catch (JSONException e) {
            answer = ("{\"ReturnCode\":\"1\",\"ErrorMessage\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private Request readRequest(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        request.host = exchange.getRequestHeaders().getFirst("Host");
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split("[;,]")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].trim().equals(SESSION_COOKIE)) {
                        request.cookies.add(pair[1].trim());
                    }
                }
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            request.fields.putAll(MultipartForm.parse(body, contentType));
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            String form = new String(body, StandardCharsets.UTF_8);
            for (String source : new String[] { form, query == null ? "" : query }) {
                for (String pair : source.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    String[] parts = pair.split("=", 2);
                    String name = URLDecoder.decode(parts[0], "UTF-8");
                    String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                    // Some tasks send a field twice (lastAccess); the first non-empty value counts.
                    if (!request.fields.containsKey(name) || request.fields.get(name).isEmpty()) {
                        request.fields.put(name, value);
                    }
                }
            }
        }
        return request;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int length;
        while ((length = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, length);
        }
        return buffer.toByteArray();
    }

    private Object dispatch(Request request) throws JSONException, IOException {
        if (request.path.equals("UploadClientLog")) {
            return records.uploadClientLog(request, deviceOf(request));
        }
        if (request.path.equals("Logout")) {
            return logout(request);
        }
        return records.call(request);
    }

    private JSONObject logout(Request request) throws JSONException {
        boolean ended = false;
        for (String cookie : request.cookies) {
            Session session = sessions.remove(cookie);
            ended |= session != null && session.idForApp.equals(request.get("IDForApp"));
        }
        if (!ended) {
            return returnCode(2);
        }
        return success(request, new JSONObject());
    }

    // ---------------------------------------------------------------- devices and sessions

    /** The live records (for tests that check what a request changed). */
    JSONObject records() {
        return records.data();
    }

    /** The device registered for an installation (IDForApp), or null. */
    Device device(String idForApp) {
        return devices.get(idForApp);
    }

    /** The activated device the request comes from, or null (IDForApp and DeviceID must match). */
    Device deviceOf(Request request) {
        Device device = devices.get(request.get("IDForApp"));
        if (device == null) {
            return null;
        }
        String deviceId = request.get("DeviceID");
        if (!deviceId.isEmpty() && !deviceId.equals(device.deviceId)) {
            return null;
        }
        return device;
    }

    Device registerDevice(String idForApp) {
        Device device = new Device();
        device.idForApp = idForApp;
        device.deviceId = "DV" + token(6);
        device.positions = newPositions();
        devices.put(idForApp, device);
        return device;
    }

    void removeDevice(Device device) {
        devices.remove(device.idForApp);
        sessions.values().removeIf(session -> session.idForApp.equals(device.idForApp));
    }

    /** Opens a session for the device: the answer sets the cookie and carries a new LastAccess. */
    void openSession(Request request, Device device) {
        sessions.values().removeIf(session -> session.idForApp.equals(device.idForApp));
        Session session = new Session();
        session.idForApp = device.idForApp;
        session.lastSeen = System.currentTimeMillis();
        String cookie = token(16);
        sessions.put(cookie, session);
        request.setCookie = cookie;
        request.lastAccess = nextLastAccess(session);
    }

    /**
     * Checks the session cookie and the lastAccess field against the sessions this server opened.
     * A valid session gets a new LastAccess value for the answer.
     */
    boolean checkSession(Request request) {
        long now = System.currentTimeMillis();
        long limit = records.sessionMinutes() * 60000L;
        for (String cookie : request.cookies) {
            Session session = sessions.get(cookie);
            if (session == null || !session.idForApp.equals(request.get("IDForApp"))) {
                continue;
            }
            if (now - session.lastSeen > limit) {
                sessions.remove(cookie);
                continue;
            }
            if (session.lastAccessValues.contains(request.get("lastAccess"))) {
                session.lastSeen = now;
                request.lastAccess = nextLastAccess(session);
                return true;
            }
        }
        return false;
    }

    private String nextLastAccess(Session session) {
        String value = System.currentTimeMillis() + "-" + (++lastAccessCounter);
        session.lastAccessValues.add(value);
        // Tasks that run side by side send the same earlier value, so a few recent ones stay valid.
        while (session.lastAccessValues.size() > 20) {
            session.lastAccessValues.remove(0);
        }
        return value;
    }

    String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /**
     * Three second-password positions in the form the app parses ("2@5@-1"): ascending, taken
     * from 1-6 and the last two characters (-2, -1).
     */
    String newPositions() {
        List<String> pool = new ArrayList<>(List.of("1", "2", "3", "4", "5", "6", "-2", "-1"));
        List<String> chosen = new ArrayList<>();
        while (chosen.size() < 3) {
            String position = pool.remove(random.nextInt(pool.size()));
            chosen.add(position);
        }
        chosen.sort((a, b) -> Integer.compare(order(a), order(b)));
        return String.join("@", chosen);
    }

    private static int order(String position) {
        int value = Integer.parseInt(position);
        return value < 0 ? 100 + value : value;
    }

    /** The characters of the password at the given "a@b@c" positions (negative = from the end). */
    static String charactersAt(String password, String positions) {
        StringBuilder text = new StringBuilder();
        for (String position : positions.split("@")) {
            int index = Integer.parseInt(position);
            index = index < 0 ? password.length() + index : index - 1;
            if (index < 0 || index >= password.length()) {
                return null;
            }
            text.append(password.charAt(index));
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- envelopes

    /** ReturnCode 0 with Result.Output = the output, isSuccess "Y". */
    JSONObject success(Request request, JSONObject output) throws JSONException {
        output.put("isSuccess", "Y");
        return envelope(request, output);
    }

    /** ReturnCode 0 with isSuccess "N" and one errorInfo entry from the records' error table. */
    JSONObject failure(Request request, String errorName, JSONObject output) throws JSONException {
        JSONArray text = records.error(errorName);
        JSONObject errorInfo = new JSONObject();
        errorInfo.put("errCode", text.getString(0));
        errorInfo.put("errMsg", text.getString(1));
        errorInfo.put("errMsgChi", text.getString(2));
        if (output.has("generalHandling")) {
            errorInfo.put("generalHandling", output.remove("generalHandling"));
        }
        if (output.has("errSuppDetails")) {
            errorInfo.put("errSuppDetails", output.remove("errSuppDetails"));
        }
        output.put("isSuccess", "N");
        output.put("errorInfo", new JSONArray().put(errorInfo));
        return envelope(request, output);
    }

    private JSONObject envelope(Request request, JSONObject output) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("ReturnCode", "0");
        if (request.lastAccess != null) {
            answer.put("LastAccess", request.lastAccess);
        }
        answer.put("CompatibleActionLink", records.compatibleActionLink());
        answer.put("Result", new JSONObject().put("Output", output));
        return answer;
    }

    /**
     * A non-zero ReturnCode with the server's message texts for it; the lockout codes (5, 6) carry
     * them in Result.Output.errorInfo[0] as well, where the PIN lockout handler reads them.
     */
    JSONObject returnCode(int code) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("ReturnCode", String.valueOf(code));
        JSONArray text = records.returnMessage(code);
        if (text != null) {
            answer.put("ErrorMessage", text.getString(0));
            answer.put("ErrorMessageChi", text.getString(1));
        }
        if (text != null && (code == 5 || code == 6)) {
            JSONObject errorInfo = new JSONObject().put("errMsg", text.getString(0)).put("errMsgChi", text.getString(1));
            answer.put("Result", new JSONObject().put("Output", new JSONObject().put("errorInfo", new JSONArray().put(errorInfo))));
        }
        return answer;
    }

    /** Reads a JSON file into an object, keeping the key order. */
    static JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
