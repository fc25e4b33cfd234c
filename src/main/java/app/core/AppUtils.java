/*
 * Collects helpers for percent-encoding text, checking a stored release date, network and login
 * state, clinic names, clock reads in seconds and session resets in PreferenceStore. Instance
 * methods that read preferences without a context argument use the static context. That field
 * stays null until a constructor receives a non-null context, and no later constructor call
 * replaces it.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.analytics.model.ClinicInfo;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import data.HospitalDataStore;

public class AppUtils {

    static Context context = null;
    /**
     * This instance is built at class load with a null context, but because the field is static it
     * uses whatever context a later constructor call stores.
     */
    static AppUtils instance = new AppUtils(context);

    public AppUtils(Context ctx) {
        if (this.context == null)
            this.context = ctx;
    }

    /**
     * Keeps '/', the digits, the ASCII letters and the punctuation listed below. Any other
     * character becomes "%" followed by two hex digits for each of its UTF-8 bytes.
     */
    private static String encodeCharacter(Character c) {
        // Upper bounds are exclusive, so 0x3A, 0x5B and 0x7B (':', '[' and '{') are not matched by
        // the loops; ':' and '[' are kept by the switch below, while '{' is encoded.
        for (int i = 0x2F; i < 0x3A; i++) {
            if (c == (char)i)
                return Character.toString((char)i);
        }
        for (int i = 0x41; i < 0x5B; i++) {
            if (c == (char)i)
                return Character.toString((char)i);
        }
        for (int i = 0x61; i < 0x7B; i++) {
            if (c == (char)i)
                return Character.toString((char)i);
        }
        switch (c) {
            case ' ':
                return " ";
            case ':':
                return ":";
            case '=':
                return "=";
            case '#':
                return "#";
            case '.':
                return ".";
            case '?':
                return "?";
            case '/':
                return "/";
            case '-':
                return "-";
            case '_':
                return "_";
            case ';':
                return ";";
            case '&':
                return "&";
            case '\'':
                return "'";
            case '(':
                return "(";
            case ')':
                return ")";
            case '[':
                return "[";
            case '\\':
                return "\\";
            case ']':
                return "]";
        }
        // For example 'é' is two UTF-8 bytes and yields "%C3%A9", and '%' yields "%25"; masking
        // with 0xFF keeps negative byte values from printing as eight hex digits.
        StringBuilder encoded = new StringBuilder();
        for (byte b : Character.toString(c).getBytes(Charset.forName("UTF-8")))
            encoded.append(String.format("%%%02X", b & 0xFF));
        return encoded.toString();
    }

    /**
     * For example, "a b+c" becomes "a b%2Bc" before the separators are normalized. An empty input
     * returns "". A null input throws NullPointerException.
     */
    public static String encodeString(String input) {
        // After encoding, '/' and '\\' are rewritten to File.separatorChar, so on Android, where
        // the separator is '/', every backslash becomes '/'.
        if (!input.isEmpty()) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < input.length(); i++)
                result.append(encodeCharacter(input.charAt(i)));
            return AppUtils.normalizePathSeparators(result.toString());
        }
        return "";
    }

    /**
     * Returns true once the current time reaches the release date stored in preferences, parsed
     * with the format pattern also stored there. A current time equal to the date counts as
     * released, and a parse failure returns false.
     */
    public static Boolean isBookingReleased(Context context) {
        String releaseDate = (String) PreferenceStore.getSetting(2,"SINGLE_BOOKING_RELEASE_DATE",3,context).getValue();
        String dateFormat = (String) PreferenceStore.getSetting(2,"SINGLE_BOOKING_RELEASE_DATE_DATE_FORMAT",3,context).getValue();
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        DateFormat sdf = new SimpleDateFormat(dateFormat);
        Date parsedReleaseDate = null;
        try {
            parsedReleaseDate = sdf.parse(releaseDate);
            if (currentDate.compareTo(parsedReleaseDate) < 0) {
                return false;
            } else
                return true;
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void logError(String e) {
    }

    public static AppUtils getInstance() {
        return instance;
    }

    /**
     * A non-null context always yields a fresh object, but if the static context is already set,
     * the new object keeps the existing one.
     */
    public static AppUtils getInstance(Context context) {
        if (context != null)
            return new AppUtils(context);
        else
            return instance;
    }

    private static String normalizePathSeparators(String path) {
        if (path == null)
            return null;
        if (File.separatorChar == '\\')
            return path.replace('/', File.separatorChar);
        else
            return path.replace('\\', File.separatorChar);
    }

    /**
     * Returns true if any entry from getAllNetworkInfo is in the CONNECTED state, using the static
     * context; it returns false when that list is null or no entry is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getActiveNetworkInfo();
        NetworkInfo[] networks = cm.getAllNetworkInfo();
        if (networks != null) {
            for (NetworkInfo ni : networks) {
                if (ni.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * LoginState is read only when the key exists, so a device that has never stored it gets false
     * instead of a lookup of a missing entry.
     */
    public boolean isLoggedIn(Context context) {
        if (PreferenceStore.hasKey("LoginState", 2, context))
            return ((Boolean) PreferenceStore.getSetting(4, "LoginState", 2, context).getValue()).booleanValue();
        return false;
    }

    public String getLocalizedText(String hospCode,String deptCode, Context context) {
        ClinicInfo clinicInfo = HospitalDataStore.getUnit(hospCode,deptCode);
        if(clinicInfo != null ) {
            return clinicInfo.getShortName();
        } else {
            return "";
        }

    }

    /**
     * Both clock methods return whole seconds since the epoch; integer division drops the
     * milliseconds, so 1700000000999 ms becomes 1700000000.
     */
    public long getTimeSeconds() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        return gregorianCalendar.getTimeInMillis()/ (long) 1000;
    }

    public long getNowSeconds() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        return gregorianCalendar.getTimeInMillis()/(long) 1000;
    }

    /**
     * Writes LoginState as false and lastAccess as "" through the static context.
     */
    public void resetSessionState() {
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", Boolean.valueOf(false)), 2, context);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, context);
    }

    public void saveCloseAppTime() {
        PreferenceStore.writeSetting(1, new PreferenceEntry(false,"CLOSE_APP_TIME",getTimeSeconds()),2,context);
    }
}
