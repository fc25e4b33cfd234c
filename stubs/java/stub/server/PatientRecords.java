/*
 * The stand-in server's records (one test patient and a dependent, loaded from records.json) and
 * the answer to each ws/method the app sends. Requests that change something (activation, PIN,
 * bookings, cancellations, opt-out, touch-ID, survey, feedback, device token and language)
 * change these records in memory.
 */
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.server.StubServer.Device;
import stub.server.StubServer.Request;

class PatientRecords {

    static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    static final String DATE_TIME_SECONDS_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String BOOKING_TIME_FORMAT = "yyyyMMdd HH:mm";
    static final String BOOKING_DAY_FORMAT = "yyyyMMdd";
    private static final DateTimeFormatter DATE_TIME_SECONDS = DateTimeFormatter.ofPattern(DATE_TIME_SECONDS_FORMAT);
    private static final DateTimeFormatter BOOKING_TIME = DateTimeFormatter.ofPattern(BOOKING_TIME_FORMAT);
    private static final DateTimeFormatter BOOKING_DAY = DateTimeFormatter.ofPattern(BOOKING_DAY_FORMAT);

    private final StubServer server;
    private final File recordsFile;
    private final JSONObject data;
    private final JSONObject patient;
    private final JSONObject settings;
    private final JSONArray appointments;
    private final Map<String, Hold> holds = new HashMap<>();
    private final Map<String, Integer> activationFailures = new HashMap<>();
    private long nextApptSeq = 2000001;

    /** A timeslot kept for a booking that is not yet confirmed. */
    static class Hold {
        String apptSeq;
        String hospitalCode;
        String clinicCode;
        String dependentId;
        LocalDateTime time;
        long expires;
    }

    PatientRecords(StubServer server, File recordsFile) throws IOException, JSONException {
        this.server = server;
        this.recordsFile = recordsFile;
        this.data = StubServer.readJson(recordsFile);
        this.patient = data.getJSONObject("patient");
        this.settings = data.getJSONObject("settings");
        this.appointments = data.getJSONArray("appointments");
        // Appointments and lab reports in the seed are given relative to today, so future ones
        // stay in the future and recent ones recent.
        datedFromToday(appointments, "apptDtm", DATE_TIME_SECONDS);
        datedFromToday(data.getJSONArray("labReports"), "refDate", DateTimeFormatter.ofPattern(DATE_TIME_FORMAT));
    }

    /** Gives each row that has a dayOffset and a time its date and time under the key. */
    private static void datedFromToday(JSONArray rows, String key, DateTimeFormatter format) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.has("dayOffset")) {
                LocalDateTime time = LocalDate.now().plusDays(row.getInt("dayOffset")).atTime(LocalTime.parse(row.getString("time")));
                row.put(key, time.format(format));
                row.remove("dayOffset");
                row.remove("time");
            }
        }
    }

    /** The live records, as changed by the requests so far. */
    JSONObject data() {
        return data;
    }

    /** The link the app offers as "Update the app" (CompatibleActionLink); empty for none. */
    String compatibleActionLink() {
        return settings.optString("compatibleActionLink");
    }

    int sessionMinutes() {
        return settings.optInt("sessionMinutes", 15);
    }

    JSONArray error(String name) throws JSONException {
        return data.getJSONObject("errors").getJSONArray(name);
    }

    JSONArray returnMessage(int code) throws JSONException {
        return data.getJSONObject("returnMessages").optJSONArray(String.valueOf(code));
    }

    /** Answers one DynamicWS / CheckAlive request by its method. */
    Object call(Request request) throws JSONException, IOException {
        String method = request.get("method");
        switch (method) {
            case "ValidateActivation":
                return validateActivation(request);
            case "CheckNUpdateStaticData":
                return checkStaticData(request);
            case "GenericCall":
                return genericCall(request);
            case "WriteActionLog":
                return keep(request, "actionLog", "funcCode", "logID", "desc", "startDtm", "endDtm");
            case "GetAdvertisementDetail":
                return advertisementDetail(request);
            case "GetAdvertisementPDF":
                return document(request, advertisementPaths());
            default:
                break;
        }
        Device device = server.deviceOf(request);
        if (device == null) {
            return server.returnCode(4);
        }
        switch (method) {
            case "ValidateCorpPwd":
                return validateCorpPassword(request, device);
            case "CreatePinCode":
                return createPin(request, device);
            case "Validate2ndPwd":
                return validateSecondPassword(request, device, false);
            case "ValidateFull2ndPwd":
                return validateSecondPassword(request, device, true);
            case "GenericCallWithValidation":
                return genericCallWithValidation(request, device);
            case "OptoutmSHR":
                return optOut(request, device);
            case "RegisterTouchID":
                return registerTouchId(request, device);
            case "GetDecryptedPw":
                return decryptPassword(request, device);
            case "GetDecryptedData":
                return decryptData(request);
            case "UpdateDeviceToken":
                device.deviceToken = request.get("DeviceToken");
                return server.success(request, new JSONObject());
            case "UpdateDeviceLang":
                device.language = request.get("Lang");
                return server.success(request, new JSONObject());
            case "FeedbackComment":
                return keep(request, "feedback", "Comment");
            default:
                break;
        }
        if (!device.activated) {
            return server.returnCode(4);
        }
        if (!server.checkSession(request)) {
            return server.returnCode(2);
        }
        switch (method) {
            case "CheckAlive":
                return server.success(request, new JSONObject());
            case "GetAppointmentsList":
                return appointmentList(request, "");
            case "ViewDependentAppointmentList":
                return dependentAppointmentList(request);
            case "GetApptByApptSeq":
                return appointmentBySeq(request);
            case "GetApptDetailWithDependent":
                return appointmentDetail(request, findAppointment(request.get("apptSeq"), dependentOf(request)));
            case "GetAppointmentDetail":
                return appointmentDetail(request, findAppointmentBySpecialty(request));
            case "GetStaffServiceList":
                return server.success(request, new JSONObject().put("staffServiceList", publicServices()));
            case "RetrieveDependent":
                return dependents(request);
            case "StartBookingWithDependent":
                return startBooking(request);
            case "CheckSlotWithDependent":
                return checkSlot(request);
            case "UpdateTempReservedTimeSlot":
                return extendHold(request);
            case "ConfirmBookingWithDependent":
                return confirmBooking(request);
            case "AmendBookingWithDependent":
                return amendBooking(request);
            case "ReleaseAppointmentWithDependent":
                return releaseHold(request);
            case "CancelBookingWithDependent":
                return cancelBooking(request);
            case "updateTASRemindedDefaultedAppointment":
                return markDefaultReminded(request);
            case "GetPrescription":
                return prescriptions(request);
            case "GetDispensingRecord":
                return dispensingRecords(request);
            case "GetClinicalAlert":
                return clinicalAlerts(request);
            case "GetRadiologicalSummary":
                return radiologySummary(request);
            case "GetRadiologicalReport":
                return document(request, radiologyPaths());
            case "GetLabReportSummary":
            case "GetLabReportSummaryALL":
                return labSummary(request);
            case "GetLabReportDetail":
                return labDetail(request);
            case "GetLabReportPDF":
                return document(request, labPaths());
            case "GetLabTrend":
                return labTrend(request);
            case "GetMyNotification":
                return notifications(request);
            case "CreateSurveyResult":
                return keep(request, "surveyResults", "type", "surveyResult", "additionalInfo");
            default:
                return server.returnCode(1);
        }
    }

    // ---------------------------------------------------------------- activation and login

    private JSONObject validateActivation(Request request) throws JSONException {
        Device device = server.deviceOf(request);
        if (!request.get("PhoneNumber").equals(patient.getString("phoneNumber"))
                || !request.get("ActivateCode").equals(patient.getString("activationCode"))) {
            int failures = activationFailures.merge(request.get("IDForApp"), 1, Integer::sum);
            return server.returnCode(failures >= settings.getInt("maxAttempts") ? 5 : 3);
        }
        activationFailures.remove(request.get("IDForApp"));
        if (device == null || device.activated) {
            device = server.registerDevice(request.get("IDForApp"));
        }
        JSONObject output = new JSONObject();
        output.put("next2NdPwdPOS", device.positions);
        output.put("deviceID", device.deviceId);
        return server.success(request, output);
    }

    private JSONObject validateCorpPassword(Request request, Device device) throws JSONException {
        if (!request.get("corpPwd").equals(patient.getString("corpPassword"))) {
            return server.failure(request, "wrongCorpPassword", new JSONObject());
        }
        device.loginToken = server.token(12);
        return server.success(request, new JSONObject().put("loginToken", device.loginToken));
    }

    private JSONObject createPin(Request request, Device device) throws JSONException {
        if (device.loginToken.isEmpty() || !request.get("LoginToken").equals(device.loginToken)) {
            return server.returnCode(7);
        }
        String pin = request.get("pinCode");
        if (pin.isEmpty() || !pin.equals(request.get("confirmPinCode"))) {
            return server.failure(request, "pinMismatch", new JSONObject());
        }
        patient.put("pin", pin);
        device.loginToken = "";
        device.activated = true;
        device.failCount = 0;
        server.openSession(request, device);
        return server.success(request, new JSONObject());
    }

    /**
     * Validate2ndPwd: the characters at the positions handed out last, or the PIN (usePin=Y).
     * ValidateFull2ndPwd: the whole second password, or the PIN.
     */
    private JSONObject validateSecondPassword(Request request, Device device, boolean full) throws JSONException {
        boolean usePin = request.get("usePin").equals("Y");
        if (!device.activated && !(request.get("ActionType").equals("A") || full)) {
            return server.returnCode(4);
        }
        if (usePin && patient.getString("pin").isEmpty()) {
            return server.failure(request, "pinNotSet", new JSONObject().put("next2NdPwdPOS", ""));
        }
        if (!passwordMatches(request.get("PwPosition"), device, usePin, full)) {
            device.validatedPositions = "";
            device.failCount++;
            device.positions = server.newPositions();
            if (device.failCount >= settings.getInt("maxAttempts")) {
                device.failCount = 0;
                // The app handles one lockout code at the gate, 6, for the password and the PIN alike (5 is activation's).
                return server.returnCode(6);
            }
            return server.failure(request, "wrongPassword", new JSONObject().put("next2NdPwdPOS", device.positions));
        }
        device.failCount = 0;
        device.activated = true;
        device.validatedPositions = full ? "" : device.positions;
        device.positions = server.newPositions();
        server.openSession(request, device);
        return server.success(request, new JSONObject().put("next2NdPwdPOS", device.positions));
    }

    private boolean passwordMatches(String given, Device device, boolean usePin, boolean full) throws JSONException {
        if (usePin) {
            return given.equals(patient.getString("pin"));
        }
        String password = patient.getString("secondPassword");
        if (full) {
            return given.equalsIgnoreCase(password);
        }
        String expected = StubServer.charactersAt(password, device.positions);
        return expected != null && given.equalsIgnoreCase(expected);
    }

    /**
     * GenericCall carries the launching app's query string (InputParms). An unknown device is
     * registered and sent to the corporate password (resultCode 3); an activated one needs
     * nothing (2) and gets the link's outcome from records.json. LANG in the query comes back as
     * setLanguage.
     */
    private JSONObject genericCall(Request request) throws JSONException {
        Device device = server.deviceOf(request);
        JSONObject output = new JSONObject();
        if (device == null) {
            device = server.registerDevice(request.get("IDForApp"));
        }
        if (device.activated) {
            output.put("resultCode", "2");
            deepLink(output, request.get("InputParms"));
        } else {
            output.put("resultCode", "3");
            output.put("next2NdPwdPOS", device.positions);
            output.put("deviceID", device.deviceId);
        }
        output.put("setLanguage", queryValue(request.get("InputParms"), "LANG"));
        return server.success(request, output);
    }

    /**
     * The validated form logs the device in (resultCode 1). The secret comes as "Pw" inside
     * InputParms (or as PwPosition): with usePin=Y and checkOrUpdate=U it becomes the new PIN, on a
     * device that passed ValidateCorpPwd; otherwise it must be the PIN or the characters at the
     * device's positions. Without a secret the session must be valid.
     */
    private JSONObject genericCallWithValidation(Request request, Device device) throws JSONException {
        String secret = request.has("PwPosition") ? request.get("PwPosition") : queryValue(request.get("InputParms"), "Pw");
        boolean valid;
        if (request.get("usePin").equals("Y") && request.get("checkOrUpdate").equals("U")) {
            if (device.loginToken.isEmpty()) {
                return server.returnCode(7);
            }
            valid = !secret.isEmpty();
            if (valid) {
                patient.put("pin", secret);
                device.loginToken = "";
            }
        } else if (!secret.isEmpty()) {
            valid = passwordMatches(secret, device, true, false) || passwordMatches(secret, device, false, false);
        } else {
            valid = device.activated && server.checkSession(request);
        }
        if (!valid) {
            return server.failure(request, secret.isEmpty() ? "sessionExpired" : "wrongPassword", new JSONObject());
        }
        device.activated = true;
        device.failCount = 0;
        device.positions = server.newPositions();
        server.openSession(request, device);
        JSONObject output = new JSONObject();
        output.put("resultCode", "1");
        output.put("next2NdPwdPOS", device.positions);
        output.put("deviceID", device.deviceId);
        output.put("setLanguage", queryValue(request.get("InputParms"), "LANG"));
        deepLink(output, request.get("InputParms"));
        return server.success(request, output);
    }

    /** Adds the outcome (actionType, actionContent...) that records.json keeps for a "name=value" pair of the link. */
    private void deepLink(JSONObject output, String inputParms) throws JSONException {
        for (String pair : inputParms.split("&")) {
            JSONObject link = data.getJSONObject("deepLinks").optJSONObject(pair);
            if (link != null) {
                for (Iterator<String> keys = link.keys(); keys.hasNext();) {
                    String key = keys.next();
                    output.put(key, link.get(key));
                }
            }
        }
    }

    private static String queryValue(String query, String name) {
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                return parts[1];
            }
        }
        return "";
    }

    /**
     * The app sends OptoutmSHR right after a successful Validate2ndPwd on the same screen, with the
     * same secret and no usePin: the PIN, or the characters at the positions that Validate2ndPwd
     * checked (it has handed out new ones since).
     */
    private JSONObject optOut(Request request, Device device) throws JSONException {
        String given = request.get("PwPosition");
        String expected = device.validatedPositions.isEmpty() ? null
                : StubServer.charactersAt(patient.getString("secondPassword"), device.validatedPositions);
        device.validatedPositions = "";
        if (!given.equals(patient.getString("pin")) && !(expected != null && given.equalsIgnoreCase(expected))) {
            device.positions = server.newPositions();
            return server.failure(request, "wrongPassword", new JSONObject().put("next2NdPwdPOS", device.positions));
        }
        server.removeDevice(device);
        return server.success(request, new JSONObject());
    }

    /** EnableType Y keeps the password under a new token (epw); N forgets every token. */
    private JSONObject registerTouchId(Request request, Device device) throws JSONException {
        if (!request.get("EnableType").equals("Y")) {
            device.touchIdSecrets.clear();
            return server.success(request, new JSONObject());
        }
        String password = request.get("Pw");
        if (!password.equalsIgnoreCase(patient.getString("secondPassword")) && !password.equals(patient.getString("pin"))) {
            return server.failure(request, "wrongPassword", new JSONObject());
        }
        String token = server.token(16);
        device.touchIdSecrets.put(token, password);
        return server.success(request, new JSONObject().put("epw", token));
    }

    /** Gives back the kept PIN (epw), or the characters at the asked positions. */
    private JSONObject decryptPassword(Request request, Device device) throws JSONException {
        String secret = device.touchIdSecrets.get(request.get("ePw"));
        if (secret == null) {
            return server.failure(request, "notRegistered", new JSONObject());
        }
        JSONObject output = new JSONObject();
        if (request.get("usePin").equals("Y")) {
            output.put("epw", secret);
        } else {
            String characters = StubServer.charactersAt(secret, request.get("PwPosition"));
            if (characters == null || characters.length() != 3) {
                return server.failure(request, "notRegistered", new JSONObject());
            }
            output.put("pw1StPosition", characters.substring(0, 1));
            output.put("pw2NdPosition", characters.substring(1, 2));
            output.put("pw3RdPosition", characters.substring(2, 3));
        }
        return server.success(request, output);
    }

    /**
     * A push payload names, Base64-encoded, an appointment by its apptSeq or a screen by the name
     * of its NotiType parameter in the static data.
     */
    private JSONObject decryptData(Request request) throws JSONException, IOException {
        String payload;
        try {
            payload = new String(Base64.getDecoder().decode(request.get("encrypedApptSeq")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            payload = "";
        }
        JSONObject staticData = staticData();
        JSONObject parameters = staticData == null ? null : staticData.optJSONObject("appParametersList");
        if (parameters == null) {
            parameters = new JSONObject();
        }
        JSONObject decrypted = new JSONObject();
        JSONObject appointment = findAnyAppointment(payload);
        if (appointment != null) {
            decrypted.put("type", parameters.optString("NotiTypeMyApptDetail"));
            decrypted.put("hospitalCode", appointment.getString("hospitalCd"));
            decrypted.put("clinicCode", appointment.getString("clinicCode"));
            decrypted.put("apptSeq", payload);
            decrypted.put("isDependent", appointment.getString("dependentId").isEmpty() ? "N" : "Y");
        } else if (payload.startsWith("NotiType") && parameters.has(payload)) {
            decrypted.put("type", parameters.getString(payload));
        } else {
            return server.failure(request, "noAppointment", new JSONObject());
        }
        return server.success(request, new JSONObject().put("decryptedData", decrypted));
    }

    // ---------------------------------------------------------------- static data, logs, ads

    /** The app's static data (the file named in settings), or null when it is not there. */
    private JSONObject staticData() throws IOException, JSONException {
        File file = new File(recordsFile.getAbsoluteFile().getParentFile(), settings.getString("staticDataFile"));
        if (!file.isFile()) {
            return null;
        }
        JSONObject json = StubServer.readJson(file);
        if (json.has("Result")) {
            json = json.getJSONObject("Result").getJSONObject("Output");
        }
        return json;
    }

    private JSONObject checkStaticData(Request request) throws JSONException, IOException {
        String version = settings.getString("staticDataVersion");
        JSONObject staticData = staticData();
        JSONObject output = new JSONObject();
        boolean needUpdate = staticData != null && !version.equals(request.get("DataVersion"));
        if (needUpdate) {
            for (Iterator<String> keys = staticData.keys(); keys.hasNext();) {
                String key = keys.next();
                output.put(key, staticData.get(key));
            }
            JSONObject parameters = output.optJSONObject("appParametersList");
            if (parameters == null) {
                parameters = new JSONObject();
                output.put("appParametersList", parameters);
            }
            // The app keeps talking to the server that answered.
            parameters.put("CONNECTION_URL", "http://" + request.host + "/");
            output.put("staffServiceList", publicServices());
        }
        output.put("needUpdate", needUpdate ? "Y" : "N");
        output.put("dataVersion", version);
        output.put("hasUnreadNoti", unreadNotifications() ? "Y" : "N");
        return server.success(request, output);
    }

    /** Stores what the request reports under the given list (feedback, survey, action log). */
    private JSONObject keep(Request request, String listName, String... fieldNames) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("IDForApp", request.get("IDForApp"));
        for (String name : fieldNames) {
            entry.put(name, request.get(name));
        }
        JSONArray list = data.optJSONArray(listName);
        if (list == null) {
            list = new JSONArray();
            data.put(listName, list);
        }
        list.put(entry);
        return server.success(request, new JSONObject());
    }

    JSONObject uploadClientLog(Request request, Device device) throws JSONException {
        if (device == null) {
            return server.returnCode(4);
        }
        return keep(request, "clientLogs", "file.name", "file.size");
    }

    private Object advertisementDetail(Request request) throws JSONException, IOException {
        JSONObject advertisements = data.getJSONObject("advertisements");
        if (request.get("AdvVersion").equals(advertisements.getString("VersionNo"))) {
            return server.success(request, new JSONObject());
        }
        return Documents.advertisementZip(advertisements);
    }

    private List<String> advertisementPaths() throws JSONException {
        List<String> paths = new ArrayList<>();
        JSONArray list = data.getJSONObject("advertisements").getJSONArray("Advertisements");
        for (int i = 0; i < list.length(); i++) {
            paths.add(list.getJSONObject(i).getString("PathEng"));
            paths.add(list.getJSONObject(i).getString("PathChi"));
        }
        return paths;
    }

    /** A PDF from the records, when the path belongs to the asked kind of record. */
    private Object document(Request request, List<String> allowed) throws JSONException {
        String path = request.get("PDFPath");
        JSONObject document = data.getJSONObject("documents").optJSONObject(path);
        if (document == null || !allowed.contains(path)) {
            return server.failure(request, "notFound", new JSONObject());
        }
        return Documents.pdf(document.getString("title"), document.getInt("pages"));
    }

    // ---------------------------------------------------------------- appointments

    private String dependentOf(Request request) {
        return request.get("isForDependent").equals("Y") ? request.get("encryptedDependentID") : "";
    }

    private JSONObject dependent(String dependentId) throws JSONException {
        return find(data.getJSONArray("dependents"), "encryptedDependentID", dependentId);
    }

    /** The first record of the array whose field key holds value, or null. */
    private static JSONObject find(JSONArray records, String key, String value) throws JSONException {
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString(key).equals(value)) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    /** An appointment as the app reads it (Appointment / AppointmentBasic keys). */
    private JSONObject appointmentOut(JSONObject appointment) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[] { "hospitalCd", "caseNo", "applicationCd", "recordKey", "clinicCode",
                "serviceLocationDesc", "detail", "apptStatus", "apptDtm", "apptSeq", "eisServiceType", "serviceTypeDesc",
                "specCd", "subSpecCd", "localSpecCd", "localSubSpecCd" }) {
            out.put(key, appointment.getString(key));
        }
        out.put("apptDtmFormat", DATE_TIME_SECONDS_FORMAT);
        String dependentId = appointment.getString("dependentId");
        JSONObject dependent = dependent(dependentId);
        out.put("encryptedDependentID", dependentId);
        out.put("dependentName", dependent == null ? "" : dependent.getString("dependentName"));
        return out;
    }

    private JSONArray appointmentsOf(String dependentId) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (appointment.getString("dependentId").equals(dependentId)) {
                list.put(appointmentOut(appointment));
            }
        }
        return list;
    }

    private JSONObject appointmentList(Request request, String dependentId) throws JSONException {
        boolean dependentAppointments = false;
        for (int i = 0; i < appointments.length(); i++) {
            dependentAppointments |= !appointments.getJSONObject(i).getString("dependentId").isEmpty();
        }
        JSONObject output = new JSONObject();
        output.put("appointmentList", appointmentsOf(dependentId));
        output.put("hasDependentAppointment", dependentAppointments ? "Y" : "N");
        return server.success(request, output);
    }

    private JSONObject dependentAppointmentList(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray dependents = data.getJSONArray("dependents");
        for (int i = 0; i < dependents.length(); i++) {
            JSONArray ofDependent = appointmentsOf(dependents.getJSONObject(i).getString("encryptedDependentID"));
            for (int j = 0; j < ofDependent.length(); j++) {
                list.put(ofDependent.get(j));
            }
        }
        return server.success(request, new JSONObject().put("appointmentList", list));
    }

    private JSONObject appointmentBySeq(Request request) throws JSONException {
        JSONObject appointment = findAnyAppointment(request.get("apptSeq"));
        boolean forDependent = request.get("isForDependent").equals("Y");
        if (appointment == null || appointment.getString("dependentId").isEmpty() == forDependent
                || !appointment.getString("hospitalCd").equals(request.get("hospitalCode"))) {
            return server.failure(request, "noAppointment", new JSONObject());
        }
        return server.success(request, new JSONObject().put("appointmentList", new JSONArray().put(appointmentOut(appointment))));
    }

    private JSONObject findAnyAppointment(String apptSeq) throws JSONException {
        return find(appointments, "apptSeq", apptSeq);
    }

    private JSONObject findAppointment(String apptSeq, String dependentId) throws JSONException {
        JSONObject appointment = findAnyAppointment(apptSeq);
        return appointment != null && appointment.getString("dependentId").equals(dependentId) ? appointment : null;
    }

    private JSONObject findAppointmentBySpecialty(Request request) throws JSONException {
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (appointment.getString("hospitalCd").equals(request.get("hospitalCode"))
                    && appointment.getString("localSpecCd").equals(request.get("localSpec"))
                    && appointment.getString("localSubSpecCd").equals(request.get("localSubSpec"))) {
                return appointment;
            }
        }
        return null;
    }

    /** Cancel and amend are offered for future, active appointments at a bookable staff clinic. */
    private JSONObject appointmentDetail(Request request, JSONObject appointment) throws JSONException {
        if (appointment == null) {
            return server.failure(request, "noAppointment", new JSONObject());
        }
        JSONObject hospital = data.getJSONObject("hospitals").getJSONObject(appointment.getString("hospitalCd"));
        boolean changeable = isFuture(appointment) && !appointment.getString("apptStatus").equals("-1")
                && findUnit(appointment.getString("hospitalCd"), appointment.getString("clinicCode")) != null;
        JSONObject detail = new JSONObject();
        detail.put("hospital", appointment.getString("hospitalCd"));
        detail.put("hospitalEngName", hospital.getString("eng"));
        detail.put("hospitalChiName", hospital.getString("chi"));
        detail.put("clinicEngName", appointment.getString("opasUnit"));
        detail.put("clinicChiName", appointment.getString("opasUnit"));
        detail.put("opasUnit", appointment.getString("opasUnit"));
        detail.put("specialty", appointment.getString("serviceTypeDesc"));
        detail.put("descriptionEng", appointment.getString("detail"));
        detail.put("descriptionChi", appointment.getString("detail"));
        detail.put("phone", appointment.getString("phone"));
        detail.put("remark", appointment.getString("remark"));
        detail.put("canCancelReturnCode", changeable ? "1" : "0");
        detail.put("canCancelReturnMessage", changeable ? "" : "This appointment cannot be changed in the app.");
        detail.put("canAmendReturnCode", changeable ? "1" : "0");
        return server.success(request, new JSONObject().put("appointmentDetail", detail));
    }

    private static LocalDateTime timeOf(JSONObject appointment) throws JSONException {
        return LocalDateTime.parse(appointment.getString("apptDtm"), DATE_TIME_SECONDS);
    }

    private static boolean isFuture(JSONObject appointment) throws JSONException {
        return timeOf(appointment).isAfter(LocalDateTime.now());
    }

    private JSONObject dependents(Request request) throws JSONException {
        JSONObject output = new JSONObject();
        output.put("dependents", data.getJSONArray("dependents"));
        output.put("isCS", patient.getString("isCS"));
        output.put("notExistInPAS", patient.getString("notExistInPAS"));
        return server.success(request, output);
    }

    // ---------------------------------------------------------------- staff clinic booking

    /** The staff services as the app reads them, without the servers' own timetable. */
    private JSONArray publicServices() throws JSONException {
        JSONArray services = new JSONArray(data.getJSONArray("staffServices").toString());
        for (int i = 0; i < services.length(); i++) {
            JSONArray groups = services.getJSONObject(i).getJSONArray("unitGroups");
            for (int j = 0; j < groups.length(); j++) {
                JSONArray units = groups.getJSONObject(j).getJSONArray("units");
                for (int k = 0; k < units.length(); k++) {
                    JSONObject unit = units.getJSONObject(k);
                    unit.remove("schedule");
                    // The booking dialogs look units up by these names; the unit's own record holds
                    // IsDefaultProceedBooking and the keys of their texts (DefaultMessage ...).
                    unit.put("HospitalCode", unit.getString("hospitalCode")).put("ClinicCode", unit.getString("clinicCode"))
                            .put("ShortName", unit.getString("shortName"));
                }
            }
        }
        return services;
    }

    private JSONObject findUnit(String hospitalCode, String clinicCode) throws JSONException {
        JSONArray services = data.getJSONArray("staffServices");
        for (int i = 0; i < services.length(); i++) {
            JSONArray groups = services.getJSONObject(i).getJSONArray("unitGroups");
            for (int j = 0; j < groups.length(); j++) {
                JSONArray units = groups.getJSONObject(j).getJSONArray("units");
                for (int k = 0; k < units.length(); k++) {
                    JSONObject unit = units.getJSONObject(k);
                    if (unit.getString("hospitalCode").equals(hospitalCode) && unit.getString("clinicCode").equals(clinicCode)) {
                        unit.put("serviceName", services.getJSONObject(i).getString("name"));
                        return unit;
                    }
                }
            }
        }
        return null;
    }

    private void dropExpiredHolds() {
        long now = System.currentTimeMillis();
        holds.values().removeIf(hold -> hold.expires < now);
    }

    /** The unit's open timeslots from the given time on: its timetable less bookings and holds. */
    private List<LocalDateTime> freeSlots(JSONObject unit, LocalDateTime from, String ignoredHold) throws JSONException {
        dropExpiredHolds();
        JSONObject schedule = unit.getJSONObject("schedule");
        JSONArray times = schedule.getJSONArray("times");
        List<LocalDateTime> slots = new ArrayList<>();
        LocalDate day = LocalDate.now();
        for (int added = 0; added < schedule.getInt("days");) {
            day = day.plusDays(1);
            if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
                continue;
            }
            added++;
            for (int i = 0; i < times.length(); i++) {
                LocalDateTime slot = day.atTime(LocalTime.parse(times.getString(i)));
                if (!slot.isBefore(from) && !isTaken(unit, slot, ignoredHold)) {
                    slots.add(slot);
                }
            }
        }
        return slots;
    }

    private boolean isTaken(JSONObject unit, LocalDateTime slot, String ignoredHold) throws JSONException {
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (appointment.getString("hospitalCd").equals(unit.getString("hospitalCode"))
                    && appointment.getString("clinicCode").equals(unit.getString("clinicCode"))
                    && !appointment.getString("apptStatus").equals("-1") && timeOf(appointment).equals(slot)) {
                return true;
            }
        }
        for (Hold hold : holds.values()) {
            if (!hold.apptSeq.equals(ignoredHold) && hold.hospitalCode.equals(unit.getString("hospitalCode"))
                    && hold.clinicCode.equals(unit.getString("clinicCode")) && hold.time.equals(slot)) {
                return true;
            }
        }
        return false;
    }

    private Hold hold(JSONObject unit, LocalDateTime slot, String dependentId) throws JSONException {
        Hold hold = new Hold();
        hold.apptSeq = String.valueOf(nextApptSeq++);
        hold.hospitalCode = unit.getString("hospitalCode");
        hold.clinicCode = unit.getString("clinicCode");
        hold.dependentId = dependentId;
        hold.time = slot;
        hold.expires = System.currentTimeMillis() + settings.getInt("holdMinutes") * 60000L;
        holds.put(hold.apptSeq, hold);
        return hold;
    }

    private static JSONObject suppDetails(String... keyValues) throws JSONException {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < keyValues.length; i += 2) {
            entries.put(new JSONObject().put("key", keyValues[i]).put("value", keyValues[i + 1]));
        }
        return new JSONObject().put("entry", entries);
    }

    /**
     * Starts a booking: checks the person may book at this unit, then keeps the earliest open
     * timeslot and lists the days that still have open timeslots.
     */
    private JSONObject startBooking(Request request) throws JSONException {
        String hospitalCode = request.get("hospitalCode");
        String clinicCode = request.get("clinicCode");
        JSONObject unit = findUnit(hospitalCode, clinicCode);
        if (unit == null) {
            return server.failure(request, "notFound", new JSONObject());
        }
        String dependentId = dependentOf(request);
        if (!dependentId.isEmpty()) {
            if (dependent(dependentId) == null) {
                return server.failure(request, "noDependent", new JSONObject());
            }
            if (!unit.getString("allowDependent").equals("Y")) {
                return server.failure(request, "noDependentBooking", new JSONObject().put("generalHandling", "N"));
            }
        }
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            if (!appointment.getString("dependentId").equals(dependentId)
                    || !appointment.getString("hospitalCd").equals(hospitalCode)
                    || !appointment.getString("clinicCode").equals(clinicCode)) {
                continue;
            }
            boolean active = !appointment.getString("apptStatus").equals("-1");
            if (request.get("amendment").equals("N") && active && isFuture(appointment)) {
                JSONObject output = new JSONObject().put("generalHandling", "N");
                output.put("errSuppDetails", suppDetails("hospitalCode", hospitalCode, "clinicCode", clinicCode,
                        "apptSeq", appointment.getString("apptSeq"), "isDefaulter", "N", "isShowDetail", "Y",
                        "isShowFutureDetail", "Y", "isShowDefaultDetail", "N", "messageKey", ""));
                return server.failure(request, dependentId.isEmpty() ? "futureAppointment" : "dependentFutureAppointment", output);
            }
            if (request.get("isCheckDefaulter").equals("Y") && appointment.getString("apptStatus").equals("2")
                    && !appointment.optString("reminded").equals("Y")) {
                JSONObject output = new JSONObject().put("generalHandling", "N");
                output.put("errSuppDetails", suppDetails("apptSeq", appointment.getString("apptSeq"), "isDefaulter", "Y",
                        "defaultHospital", hospitalCode, "defaultClinic", clinicCode,
                        "defaultDateTime", appointment.getString("apptDtm"), "defaultDateTimeFormat", DATE_TIME_SECONDS_FORMAT,
                        "defaultApptSeq", appointment.getString("apptSeq"), "isShowDetail", "Y",
                        "isShowDefaultDetail", "Y", "isShowFutureDetail", "N", "messageKey", ""));
                return server.failure(request, "defaulted", output);
            }
        }
        List<LocalDateTime> slots = freeSlots(unit, LocalDateTime.now(), "");
        if (slots.isEmpty()) {
            return server.failure(request, "noSlot", new JSONObject());
        }
        Hold hold = hold(unit, slots.get(0), dependentId);
        TreeMap<String, Boolean> days = new TreeMap<>();
        for (LocalDateTime slot : slots) {
            days.put(slot.format(BOOKING_DAY), true);
        }
        JSONObject output = new JSONObject();
        output.put("noOfAvailableDate", String.valueOf(days.size()));
        output.put("availableDate", new JSONArray(days.keySet()));
        output.put("availableDateFormat", BOOKING_DAY_FORMAT);
        output.put("reservedDateTime", hold.time.format(BOOKING_TIME));
        output.put("reservedDateTimeFormat", BOOKING_TIME_FORMAT);
        output.put("reservedApptSeq", hold.apptSeq);
        return server.success(request, output);
    }

    private Hold liveHold(String apptSeq) {
        dropExpiredHolds();
        return holds.get(apptSeq);
    }

    /**
     * Moves the kept timeslot to the first open one at or after searchDateTime. The hold goes with
     * a no-slot answer too (as in the app); with no previousApptSeq the unit the request names is
     * searched.
     */
    private JSONObject checkSlot(Request request) throws JSONException {
        Hold previous = liveHold(request.get("previousApptSeq"));
        if (previous == null && !request.get("previousApptSeq").isEmpty()) {
            return server.failure(request, "holdExpired", new JSONObject().put("generalHandling", "N"));
        }
        JSONObject unit = previous == null ? findUnit(request.get("hospitalCode"), request.get("clinicCode"))
                : findUnit(previous.hospitalCode, previous.clinicCode);
        String dependentId = previous == null ? dependentOf(request) : previous.dependentId;
        if (unit == null) {
            return server.failure(request, "notFound", new JSONObject());
        }
        LocalDateTime from;
        try {
            from = LocalDateTime.parse(request.get("searchDateTime"), BOOKING_TIME);
        } catch (DateTimeParseException e) {
            from = LocalDateTime.now();
        }
        List<LocalDateTime> slots = freeSlots(unit, from, request.get("previousApptSeq"));
        holds.remove(request.get("previousApptSeq"));
        if (slots.isEmpty()) {
            return server.failure(request, "noSlot", new JSONObject().put("generalHandling", "N"));
        }
        Hold hold = hold(unit, slots.get(0), dependentId);
        JSONObject output = new JSONObject();
        output.put("resultCode", "0");
        output.put("reservedDateTime", hold.time.format(BOOKING_TIME));
        output.put("reservedApptSeq", hold.apptSeq);
        return server.success(request, output);
    }

    private JSONObject extendHold(Request request) throws JSONException {
        Hold hold = liveHold(request.get("apptSeq"));
        if (hold == null) {
            return server.failure(request, "holdExpired", new JSONObject().put("generalHandling", "N"));
        }
        hold.expires = System.currentTimeMillis() + settings.getInt("holdMinutes") * 60000L;
        return server.success(request, new JSONObject().put("resultCode", "0"));
    }

    private static JSONObject done(String message) throws JSONException {
        return new JSONObject().put("resultCode", "0").put("returnMessage", message);
    }

    /** Turns the kept timeslot into an appointment of the patient or the dependent. */
    private JSONObject confirmBooking(Request request) throws JSONException {
        Hold hold = liveHold(request.get("previousApptSeq"));
        if (hold == null || !hold.hospitalCode.equals(request.get("hospitalCode")) || !hold.clinicCode.equals(request.get("clinicCode"))) {
            return server.failure(request, "holdExpired", new JSONObject().put("generalHandling", "N"));
        }
        JSONObject unit = findUnit(hold.hospitalCode, hold.clinicCode);
        JSONObject appointment = new JSONObject();
        appointment.put("dependentId", hold.dependentId);
        appointment.put("hospitalCd", hold.hospitalCode);
        appointment.put("caseNo", "");
        appointment.put("applicationCd", unit.getString("applicationCd"));
        appointment.put("recordKey", "APPT-" + hold.apptSeq);
        appointment.put("clinicCode", hold.clinicCode);
        appointment.put("serviceLocationDesc", unit.getString("name") + ", " + unit.getString("location"));
        appointment.put("detail", unit.getString("serviceName"));
        appointment.put("apptStatus", "0");
        appointment.put("apptDtm", hold.time.format(DATE_TIME_SECONDS));
        appointment.put("apptSeq", hold.apptSeq);
        appointment.put("eisServiceType", unit.getString("eisServiceType"));
        appointment.put("serviceTypeDesc", unit.getString("serviceTypeDesc"));
        for (String key : new String[] { "specCd", "localSpecCd" }) {
            appointment.put(key, unit.getString("specCd"));
        }
        for (String key : new String[] { "subSpecCd", "localSubSpecCd", "remark" }) {
            appointment.put(key, "");
        }
        appointment.put("opasUnit", unit.getString("name"));
        appointment.put("phone", unit.getString("tel"));
        appointments.put(appointment);
        holds.remove(hold.apptSeq);
        return server.success(request, done(""));
    }

    /** Moves an existing appointment to the kept timeslot, under that slot's sequence. */
    private JSONObject amendBooking(Request request) throws JSONException {
        Hold hold = liveHold(request.get("previousApptSeq"));
        JSONObject appointment = findAppointment(request.get("apptSeq"), dependentOf(request));
        if (hold == null) {
            return server.failure(request, "holdExpired", new JSONObject().put("generalHandling", "N"));
        }
        if (appointment == null || !isFuture(appointment) || appointment.getString("apptStatus").equals("-1")) {
            return server.failure(request, "noAppointment", new JSONObject().put("generalHandling", "N"));
        }
        JSONObject unit = findUnit(hold.hospitalCode, hold.clinicCode);
        appointment.put("hospitalCd", hold.hospitalCode);
        appointment.put("clinicCode", hold.clinicCode);
        appointment.put("serviceLocationDesc", unit.getString("name") + ", " + unit.getString("location"));
        appointment.put("opasUnit", unit.getString("name"));
        appointment.put("phone", unit.getString("tel"));
        appointment.put("apptDtm", hold.time.format(DATE_TIME_SECONDS));
        appointment.put("apptSeq", hold.apptSeq);
        holds.remove(hold.apptSeq);
        return server.success(request, done(""));
    }

    private JSONObject releaseHold(Request request) throws JSONException {
        holds.remove(request.get("previousApptSeq"));
        return server.success(request, done("").put("resultCode", "1"));
    }

    private JSONObject cancelBooking(Request request) throws JSONException {
        JSONObject appointment = findAppointment(request.get("apptSeq"), dependentOf(request));
        if (appointment == null || !appointment.getString("hospitalCd").equals(request.get("hospitalCode"))) {
            return server.failure(request, "noAppointment", new JSONObject());
        }
        if (!isFuture(appointment) || appointment.getString("apptStatus").equals("-1")) {
            return server.failure(request, "cannotCancel", new JSONObject());
        }
        appointment.put("apptStatus", "-1");
        return server.success(request, done(""));
    }

    private JSONObject markDefaultReminded(Request request) throws JSONException {
        JSONObject appointment = findAppointment(request.get("defaultApptSeq"), dependentOf(request));
        if (appointment == null) {
            return server.failure(request, "noAppointment", new JSONObject());
        }
        appointment.put("reminded", "Y");
        return server.success(request, new JSONObject());
    }

    // ---------------------------------------------------------------- medication and alerts

    private JSONObject hospitalNames(JSONObject target, String hospitalCode, String engKey, String chiKey) throws JSONException {
        JSONObject hospital = data.getJSONObject("hospitals").getJSONObject(hospitalCode);
        target.put(engKey, hospital.getString("eng"));
        target.put(chiKey, hospital.getString("chi"));
        return target;
    }

    /** ShowAllPrescription=N lists the active prescriptions only. */
    private JSONObject prescriptions(Request request) throws JSONException {
        boolean all = request.get("ShowAllPrescription").equals("Y");
        JSONArray list = new JSONArray();
        JSONArray prescriptions = data.getJSONArray("prescriptions");
        for (int i = 0; i < prescriptions.length(); i++) {
            JSONObject prescription = prescriptions.getJSONObject(i);
            if (!all && !prescription.getString("active").equals("Y")) {
                continue;
            }
            JSONObject out = new JSONObject();
            out.put("hospitalCode", prescription.getString("hospitalCode"));
            hospitalNames(out, prescription.getString("hospitalCode"), "hospitalNameEng", "hospitalNameChi");
            out.put("orderDtm", prescription.getString("orderDtm"));
            out.put("orderDtmFormat", DATE_TIME_SECONDS_FORMAT);
            out.put("orderNo", prescription.getString("orderNo"));
            out.put("patSpecialty", prescription.getString("patSpecialty"));
            out.put("drugItems", prescription.getJSONArray("drugItems"));
            list.put(out);
        }
        return server.success(request, new JSONObject().put("prescriptions", list));
    }

    private JSONObject dispensingRecords(Request request) throws JSONException {
        JSONArray prescriptions = data.getJSONArray("prescriptions");
        for (int i = 0; i < prescriptions.length(); i++) {
            JSONObject prescription = prescriptions.getJSONObject(i);
            if (prescription.getString("orderNo").equals(request.get("MOEOrderNo"))
                    && prescription.getString("hospitalCode").equals(request.get("HospitalCd"))) {
                JSONArray records = new JSONArray(prescription.getJSONArray("dispensings").toString());
                for (int j = 0; j < records.length(); j++) {
                    records.getJSONObject(j).put("issueDtmFormat", DATE_TIME_SECONDS_FORMAT);
                }
                return server.success(request, new JSONObject().put("dispensingsRecords", records));
            }
        }
        return server.failure(request, "notFound", new JSONObject());
    }

    private JSONObject clinicalAlerts(Request request) throws JSONException {
        JSONObject output = new JSONObject();
        output.put("adrModelList", withFormat(data.getJSONArray("adrs"), "updateDtmFormat"));
        output.put("allergyModelList", withFormat(data.getJSONArray("allergies"), "updateDtmFormat"));
        return server.success(request, output);
    }

    private static JSONArray withFormat(JSONArray rows, String formatKey) throws JSONException {
        JSONArray copy = new JSONArray(rows.toString());
        for (int i = 0; i < copy.length(); i++) {
            copy.getJSONObject(i).put(formatKey, DATE_TIME_FORMAT);
        }
        return copy;
    }

    // ---------------------------------------------------------------- radiology and laboratory

    private JSONObject radiologySummary(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray reports = data.getJSONArray("radiology");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            JSONObject out = new JSONObject();
            out.put("recordKey", report.getString("recordKey"));
            hospitalNames(out, report.getString("hospitalCode"), "instNameEng", "instNameChi");
            out.put("regDtm", report.getString("regDtm"));
            out.put("regDtmFormat", DATE_TIME_FORMAT);
            out.put("examNames", report.getString("examNames"));
            out.put("modality", report.getString("modality"));
            out.put("versionNo", report.getString("versionNo"));
            String text = report.getString("textReport");
            out.put("textReportIndicator", text.isEmpty() ? "0" : "1");
            out.put("textReportContent", text);
            String second = report.getString("secondEndorsedDtm");
            out.put("textReportLastEndorsedDtm", second.isEmpty() ? report.getString("firstEndorsedDtm") : second);
            out.put("textReportFirstEndorsedBy", report.getString("firstEndorsedBy"));
            out.put("textReportFirstEndorsedDtm", report.getString("firstEndorsedDtm"));
            out.put("textReportSecondEndorsedBy", report.getString("secondEndorsedBy"));
            out.put("textReportSecondEndorsedDtm", second);
            for (String key : new String[] { "textReportLastEndorsedDtmFormat", "textReportFirstEndorsedDtmFormat",
                    "textReportSecondEndorsedDtmFormat" }) {
                out.put(key, DATE_TIME_FORMAT);
            }
            out.put("linkedReportMsg", report.getString("linkedReportMsg"));
            out.put("pdfIndicator", report.getString("pdfPath").isEmpty() ? "0" : "1");
            out.put("pdfPath", report.getString("pdfPath"));
            list.put(out);
        }
        return server.success(request, new JSONObject().put("radiSummary", list));
    }

    private List<String> radiologyPaths() throws JSONException {
        List<String> paths = new ArrayList<>();
        JSONArray reports = data.getJSONArray("radiology");
        for (int i = 0; i < reports.length(); i++) {
            paths.add(reports.getJSONObject(i).getString("pdfPath"));
        }
        return paths;
    }

    private List<String> labPaths() throws JSONException {
        List<String> paths = new ArrayList<>();
        JSONArray reports = data.getJSONArray("labReports");
        for (int i = 0; i < reports.length(); i++) {
            JSONArray pdfs = reports.getJSONObject(i).getJSONArray("pdfs");
            for (int j = 0; j < pdfs.length(); j++) {
                paths.add(pdfs.getString(j));
            }
        }
        return paths;
    }

    /**
     * Lab report summaries newest first, grouped by year, one page at a time; labCode, recordKey
     * and refDate name the last report of the page before. GetLabReportSummary (the recent list)
     * holds only the reports of the last labRecentMonths months.
     */
    private JSONObject labSummary(Request request) throws JSONException {
        JSONArray reports = data.getJSONArray("labReports");
        if (request.get("method").equals("GetLabReportSummary")) {
            String from = LocalDateTime.now().minusMonths(settings.getInt("labRecentMonths"))
                    .format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT));
            JSONArray recent = new JSONArray();
            for (int i = 0; i < reports.length(); i++) {
                if (reports.getJSONObject(i).getString("refDate").compareTo(from) >= 0) {
                    recent.put(reports.getJSONObject(i));
                }
            }
            reports = recent;
        }
        int start = 0;
        if (!request.get("recordKey").isEmpty()) {
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                if (report.getString("recordKey").equals(request.get("recordKey"))
                        && report.getString("labCode").equals(request.get("labCode"))) {
                    start = i + 1;
                }
            }
        }
        TreeMap<String, JSONArray> years = new TreeMap<>((a, b) -> b.compareTo(a));
        int end = Math.min(reports.length(), start + settings.getInt("labPageSize"));
        for (int i = start; i < end; i++) {
            JSONObject report = reports.getJSONObject(i);
            JSONObject item = new JSONObject();
            for (String key : new String[] { "profileDesc", "refDate", "labCode", "recordKey", "hospitalCode", "site" }) {
                item.put(key, report.getString(key));
            }
            item.put("refDateFormat", DATE_TIME_FORMAT);
            hospitalNames(item, report.getString("hospitalCode"), "hospitalNameEng", "hospitalNameChi");
            years.computeIfAbsent(report.getString("refDate").substring(0, 4), year -> new JSONArray()).put(item);
        }
        JSONArray summaries = new JSONArray();
        for (Map.Entry<String, JSONArray> year : years.entrySet()) {
            summaries.put(new JSONObject().put("year", year.getKey()).put("labResultItems", year.getValue()));
        }
        return server.success(request, new JSONObject().put("labReportSummarys", summaries));
    }

    private JSONObject labReport(String recordKey) throws JSONException {
        return find(data.getJSONArray("labReports"), "recordKey", recordKey);
    }

    private JSONObject labDetail(Request request) throws JSONException {
        JSONObject report = labReport(request.get("recordKey"));
        if (report == null || !report.getString("labCode").equals(request.get("labCode"))) {
            return server.failure(request, "notFound", new JSONObject());
        }
        JSONObject output = new JSONObject();
        output.put("labReportPDFs", report.getJSONArray("pdfs"));
        output.put("singleReportResult", report.getJSONArray("results"));
        return server.success(request, output);
    }

    /** One page of a trend, newest first, older than lastRecordDtm when that is given. */
    private JSONObject labTrend(Request request) throws JSONException {
        JSONArray rows = data.getJSONObject("labTrends").optJSONArray(request.get("trendCategory"));
        if (rows == null) {
            return server.failure(request, "notFound", new JSONObject());
        }
        String before = request.get("lastRecordDtm");
        JSONArray page = new JSONArray();
        for (int i = 0; i < rows.length() && page.length() < settings.getInt("trendPageSize"); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!before.isEmpty() && row.getString("refDate").compareTo(before) >= 0) {
                continue;
            }
            boolean seeReport = row.optString("seeReport").equals("Y");
            JSONObject out = new JSONObject();
            out.put("desc", row.getString("desc"));
            out.put("descSeeReport", seeReport ? "Y" : "N");
            out.put("refDate", row.getString("refDate"));
            out.put("refDateFormat", DATE_TIME_FORMAT);
            out.put("refDtm", row.getString("refDate"));
            out.put("refRange", row.getString("refRange"));
            out.put("refRangeSeeReport", seeReport ? "Y" : "N");
            out.put("unit", row.getString("unit"));
            out.put("abnIndicator", row.getString("abnIndicator"));
            JSONObject report = labReport(row.getString("recordKey"));
            out.put("labReportPDFs", report == null ? new JSONArray() : report.getJSONArray("pdfs"));
            page.put(out);
        }
        // No labTrends key at the end of the data: that is how the trend screen stops asking.
        return server.success(request, page.length() == 0 ? new JSONObject() : new JSONObject().put("labTrends", page));
    }

    // ---------------------------------------------------------------- notifications

    private boolean unreadNotifications() throws JSONException {
        JSONArray notifications = data.getJSONArray("notifications");
        for (int i = 0; i < notifications.length(); i++) {
            if (notifications.getJSONObject(i).getString("read").equals("N")) {
                return true;
            }
        }
        return false;
    }

    /** Lists the notifications and marks them read. */
    private JSONObject notifications(Request request) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray notifications = data.getJSONArray("notifications");
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            JSONObject out = new JSONObject();
            out.put("puntNotificationTitle", notification.getString("title"));
            out.put("puntNotificationContent", notification.getString("content"));
            out.put("puntSendNotificationTime", notification.getString("sendTime"));
            out.put("puntSendTimeDateFormat", DATE_TIME_FORMAT);
            list.put(out);
            notification.put("read", "Y");
        }
        return server.success(request, new JSONObject().put("lstPns", list));
    }
}
