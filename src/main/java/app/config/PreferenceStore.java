/*
 * Reads and writes app settings kept in Android SharedPreferences files, and serves localized
 * strings and app parameters from a JSON table held by LocalizationCache. Callers pass a type code
 * (1 Integer, 2 String, 3 Long, 4 Boolean) and a store code that getPrefsName maps to a
 * preferences file. getSetting first makes sure the localization table is loaded through
 * loadJsonObject and its asset fallback, then takes names absent from CachedKeys from that table
 * and the rest from preferences via readSetting, and finally fills empty results with withDefault.
 * writeSetting saves values as strings, which readSetting parses back by type code.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.core.AppUtils;
import app.core.LanguageSetting;
import app.core.LocalizationCache;
import app.core.ResponseKey;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreferenceStore {

    /**
     * Reassigned by isNotInCache to the shared CachedKeys list on each call.
     */
    private static ArrayList currentKeys = new ArrayList();
    /**
     * Each of these four is overwritten with a new list whenever its getter runs, and callers get
     * that new list back.
     */
    private static ArrayList settingKeys = null;
    private static ArrayList processingKeys = null;
    private static ArrayList processingKeysAlt = null;
    private static ArrayList timeKeys = null;
    private static ArrayList deviceKeys = null;

    /**
     * Replaces an entry whose value prints as an empty string with the type code's default,
     * keeping the key: Integer -1 for 1, empty String for 2, Long -1 for 3, Boolean false for 4.
     * Any other code, or a non-empty value, returns the entry unchanged.
     */
    public static PreferenceEntry withDefault(int key, PreferenceEntry strctKeyValue) {
        if (strctKeyValue.getValue().toString().length() == 0) {
            if (key == 1) {
                Integer encrypted = Integer.valueOf("-1");
                strctKeyValue = new PreferenceEntry(false, strctKeyValue.getKey(), encrypted);
            } else if (key == 2) {
                strctKeyValue = new PreferenceEntry(false, strctKeyValue.getKey(), "");
            } else if (key == 3) {
                Long encrypted = Long.valueOf("-1");
                strctKeyValue = new PreferenceEntry(false, strctKeyValue.getKey(), encrypted);
            } else if (key == 4) {
                Boolean encrypted = Boolean.valueOf("false");
                encrypted.booleanValue();
                strctKeyValue = new PreferenceEntry(false, strctKeyValue.getKey(), encrypted);
            }
        }

        return strctKeyValue;
    }

    /**
     * True when prefsKey is not one of the CachedKeys names, which sends getSetting to the
     * localization table instead of preferences.
     */
    public static Boolean isNotInCache(String prefsKey) {
        currentKeys = CachedKeys.getKeys();
        Boolean found = currentKeys.contains(prefsKey);
        return !found.booleanValue();
    }

    public static void clearPreferences(int storeType, Context context) {
        String preferencesFileName = getPrefsName(storeType, context);
        if (preferencesFileName != null) {
            SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
            if (settings != null) {
                settings.edit().clear().apply();
            }
        }

    }

    public static Boolean hasKey(String prefsKey, int storeType, Context context) {
        String preferencesFileName = getPrefsName(storeType, context);
        SharedPreferences prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        return prefs.contains(prefsKey);
    }

    /**
     * Encrypts the value with a new CryptoHelper, decrypts it again and applies NFKC
     * normalization, so for readable text the result is the NFKC form of the input. If encryption
     * fails, decryptString receives an empty string, cannot read the length byte, and the result
     * is empty.
     */
    public static String roundTripNormalize(String value) {
        CryptoHelper crypto = new CryptoHelper();
        String ciphertext = crypto.encryptString(value);
        String decrypted = crypto.decryptString(ciphertext);
        String normalized = Normalizer.normalize(decrypted, Normalizer.Form.NFKC);
        return normalized;
    }

    public static String identity(String value) {
        return value;
    }

    /**
     * Looks prefsKey up in prefs and turns the stored string into the type code's object, or
     * returns the type's default when the key is absent. Every branch reads with getString because
     * writeSetting stores each type as a string.
     */
    private static PreferenceEntry readSetting(SharedPreferences prefs, int key, String prefsKey) {
        byte[] nameBytes = prefsKey.getBytes();
        // Base64-encodes the key's default-charset bytes and decodes them again, so keyName equals
        // prefsKey for text the platform charset can represent; toKey then returns it unchanged.
        String encoded = Base64.encodeToString(nameBytes, 0);
        String keyName = new String(Base64.decode(encoded, 0));
        String mapKey = toKey(keyName);
        prefs.getAll();
        if (prefs.contains(mapKey)) {
            if (key == 1) {
                // Parsing happens after the round trip: a stored "42" comes back as Integer 42,
                // while text that is not a whole number makes Integer.valueOf throw
                // NumberFormatException to the caller.
                String decrypted = roundTripNormalize(prefs.getString(mapKey, "-1"));
                Integer value = Integer.valueOf(decrypted);
                return new PreferenceEntry(false, keyName, value);
            } else if (key == 2) {
                String encrypted = prefs.getString(mapKey, "");
                String decrypted = roundTripNormalize(encrypted);
                return new PreferenceEntry(false, keyName, decrypted);
            } else if (key == 3) {
                String decrypted = roundTripNormalize(prefs.getString(mapKey, "-1"));
                Long value = Long.valueOf(decrypted);
                return new PreferenceEntry(false, keyName, value);
            } else if (key == 4) {
                String decrypted = roundTripNormalize(prefs.getString(mapKey, "false"));
                Boolean value = Boolean.valueOf(decrypted);
                value.booleanValue();
                return new PreferenceEntry(false, keyName, value);
            }
        } else {
            if (key == 1) {
                Integer encrypted = Integer.valueOf("-1");
                return new PreferenceEntry(false, keyName, encrypted);
            }

            if (key == 2) {
                return new PreferenceEntry(false, keyName, "");
            }

            if (key == 3) {
                Long encrypted = Long.valueOf("-1");
                return new PreferenceEntry(false, keyName, encrypted);
            }

            if (key == 4) {
                Boolean encrypted = Boolean.valueOf("false");
                encrypted.booleanValue();
                return new PreferenceEntry(false, keyName, encrypted);
            }
        }

        // Reached only for a type code outside 1 to 4, whether or not the key exists.
        return new PreferenceEntry(false, "", "");
    }

    /**
     * Maps a store code to a preferences file name: 1 ProtectedData, 2 PrivateData2, 3 SysParam, 5
     * Locale_EN, 6 Locale_ZH, and 4 by the user's language. Any other code yields null.
     */
    private static String getPrefsName(int storeType, Context context) {
        String prefsName = null;
        switch (storeType) {
            case 1:
                prefsName = "ProtectedData";
                break;
            case 2:
                prefsName = "PrivateData2";
                break;
            case 3:
                prefsName = "SysParam";
                break;
            case 4:
                String storedLanguagePref = new LanguageSetting(context).getUserPrefLanguage();
                storedLanguagePref = Normalizer.normalize(storedLanguagePref, Normalizer.Form.NFKC);
                if (storedLanguagePref != null) {
                    // Only an exact "en" selects the English file; any other language code,
                    // including an empty one, selects Locale_ZH.
                    if (storedLanguagePref.equals("en")) {
                        prefsName = "Locale_EN";
                    } else {
                        prefsName = "Locale_ZH";
                    }
                } else {
                    prefsName = "PrivateData2";
                }
                break;
            case 5:
                prefsName = "Locale_EN";
                break;
            case 6:
                prefsName = "Locale_ZH";
        }

        return prefsName;
    }

    /**
     * Builds a new list on every call, so changes to a returned list do not reach later callers.
     */
    public static ArrayList getProcessingKeys() {
        processingKeys = new ArrayList();
        processingKeys.add("processing_msg");
        processingKeys.add("processing_verf_msg");
        processingKeys.add("processing_optout_msg");
        processingKeys.add("Processing_submit_feedback_msg");
        return processingKeys;
    }

    public static ArrayList getTimeKeys() {
        timeKeys = new ArrayList();
        timeKeys.add("currentTime");
        return timeKeys;
    }

    /**
     * Returns the same four names, in the same order, as getProcessingKeys.
     */
    public static ArrayList getProcessingKeysAlt() {
        processingKeysAlt = new ArrayList();
        processingKeysAlt.add("processing_msg");
        processingKeysAlt.add("processing_verf_msg");
        processingKeysAlt.add("processing_optout_msg");
        processingKeysAlt.add("Processing_submit_feedback_msg");
        return processingKeysAlt;
    }

    /**
     * Twenty of the thirty CachedKeys names; together with the processing, time and device lists
     * it covers every cached name except JsonArray and AppVersion.
     */
    public static ArrayList getSettingKeys() {
        settingKeys = new ArrayList();
        settingKeys.add("dataVersion");
        settingKeys.add("Locale");
        settingKeys.add("UserPref");
        settingKeys.add("CLOSE_APP_TIME");
        settingKeys.add("clientFailCount");
        settingKeys.add("serverFailtCount");
        settingKeys.add("BlockUser");
        settingKeys.add("activationtime");
        settingKeys.add("next2NdPwdPOS");
        settingKeys.add("LoginState");
        settingKeys.add("CompatibleActionLink");
        settingKeys.add("CompatibleActionLink_FLAG");
        settingKeys.add("LastAccessServerTime");
        settingKeys.add("IsActiviatedAndlaunched");
        settingKeys.add("EnableFingerPrint");
        settingKeys.add("DisableFingerPrintalert");
        settingKeys.add("AdvVersion");
        settingKeys.add("FamilyMemberFirstNoticeForHAStaff");
        settingKeys.add("UsePin");
        settingKeys.add("hasUnreadNoti");
        return settingKeys;
    }

    public static ArrayList getDeviceKeys() {
        deviceKeys = new ArrayList();
        deviceKeys.add("deviceID");
        deviceKeys.add("lastAccess");
        deviceKeys.add("EncryptSecondPwd");
        return deviceKeys;
    }

    /**
     * Returns its argument unchanged, so preference entries are stored under the plain key names.
     */
    private static String toKey(String prefsKey) {
        return prefsKey;
    }

    /**
     * Reads the bundled InitStaticData.json asset in one read of available() bytes and decodes it
     * as UTF-8; an IOException is logged and yields null, and the stream is closed in every case.
     */
    public static String readInitJson(Context context) {
        String json = null;
        InputStream is = null;

        try {
            is = context.getAssets().open("InitStaticData.json", 3);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
            return json;
        } catch (IOException ex) {
            AppUtils.logError(ex.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                AppUtils.logError(ex.toString());
            }

        }

        return null;
    }

    public static PreferenceEntry getSetting(int key, String prefsKey, int storeType, Context context) {
        // Lazy first load: an empty localization map triggers loadJsonObject and
        // loadLocalizations, and once the map has entries the UserPref value from store 2 becomes
        // the active language. The nested getSetting cannot recurse again, because the map is no
        // longer empty and UserPref, being a CachedKeys name, is read from preferences.
        if (LocalizationCache.getLocalizationMap().size() == 0) {
            JSONObject jsonArray = loadJsonObject(context);
            LocalizationCache.getInstance().loadLocalizations(jsonArray);
            if (LocalizationCache.getLocalizationMap().size() != 0) {
                PreferenceEntry languagePref = getSetting(2, "UserPref", 2, context);
                LocalizationCache.setLanguage((String) languagePref.getValue());
            }
        }

        PreferenceEntry keyvalue = new PreferenceEntry(false, prefsKey, "");
        String localizedText = "";
        // A name outside CachedKeys is looked up in the localization table while that table has
        // entries; store 1 or 2 on this path leaves the empty entry for withDefault to fill.
        if (isNotInCache(prefsKey) && LocalizationCache.getLocalizationMap().size() != 0) {
            String lang;
            if (storeType == 3) {
                localizedText = LocalizationCache.getInstance().getLocalizedString("appParameters", prefsKey);
                keyvalue = new PreferenceEntry(false, prefsKey, localizedText);
                // CONNECTION_URL is taken from SysParam instead only when that file holds an entry
                // named Apple; readSetting then returns the stored CONNECTION_URL, or the type
                // default if that is missing.
                if (prefsKey.equals("CONNECTION_URL")) {
                    String appPrefsName = getPrefsName(storeType, context);
                    SharedPreferences appPrefs = context.getSharedPreferences(appPrefsName, Context.MODE_PRIVATE);
                    if (appPrefs.contains("Apple")) {
                        PreferenceEntry strctDecrypted = readSetting(appPrefs, key, prefsKey);
                        keyvalue = strctDecrypted;
                    }
                }
            } else if (storeType == 4) {
                lang = LocalizationCache.getLanguage();
                // Falls back to the language saved through LanguageSetting when LocalizationCache
                // has none yet.
                if (lang == null || lang.length() == 0) {
                    lang = new LanguageSetting(context).getUserPrefLanguage();
                }

                localizedText = LocalizationCache.getInstance().getLocalizedString(lang, prefsKey);
                keyvalue = new PreferenceEntry(false, prefsKey, localizedText);
            } else if (storeType == 5) {
                lang = "en";
                localizedText = LocalizationCache.getInstance().getLocalizedString(lang, prefsKey);
                keyvalue = new PreferenceEntry(false, prefsKey, localizedText);
            } else if (storeType == 6) {
                lang = "zh";
                localizedText = LocalizationCache.getInstance().getLocalizedString(lang, prefsKey);
                keyvalue = new PreferenceEntry(false, prefsKey, localizedText);
            }
        } else {
            // Names in CachedKeys, and every name while the localization map stays empty, come
            // from the store's preferences file.
            String preferencesFileName = getPrefsName(storeType, context);
            SharedPreferences prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
            prefs.getAll();
            keyvalue = readSetting(prefs, key, prefsKey);
        }

        // Example: getSetting(1, "clientFailCount", 2, ctx) with no stored entry gets Integer -1
        // from readSetting and keeps it here, since "-1" is not empty.
        keyvalue = withDefault(key, keyvalue);
        return keyvalue;
    }

    /**
     * Returns the Output object of the localization JSON, preferring the copy cached under
     * JsonArray in PrivateData2 and otherwise reading Result, then Output, from the bundled asset
     * and caching that. A missing asset returns null, a parse error in the cached copy is logged
     * and returns null, and JSON errors on the asset path are logged and leave the cache
     * unwritten.
     */
    public static JSONObject loadJsonObject(Context context) {
        JSONObject jsonArray = null;
        SharedPreferences prefs = context.getSharedPreferences("PrivateData2", Context.MODE_PRIVATE);
        PreferenceEntry keyvalue = readSetting(prefs, 2, "JsonArray");
        String jsonMsg = (String) keyvalue.getValue();
        if (jsonMsg.length() != 0) {
            try {
                jsonArray = new JSONObject(jsonMsg);
            } catch (JSONException ex) {
                AppUtils.logError(ex.toString());
            }
        } else {
            try {
                String json = readInitJson(context);
                if (json == null) {
                    return null;
                }
                jsonArray = new JSONObject(json);
                jsonArray = jsonArray.getJSONObject(String.valueOf(ResponseKey.Result));
                jsonArray = jsonArray.getJSONObject(String.valueOf(ResponseKey.Output));
                PreferenceEntry strctKeyValue = new PreferenceEntry(false, "JsonArray", jsonArray.toString());
                // Type code 1 is the only code writeSetting acts on; the next call then finds this
                // string and skips the asset.
                writeSetting(1, strctKeyValue, 2, context);
            } catch (JSONException ex) {
                AppUtils.logError(ex.toString());
            }
        }

        return jsonArray;
    }

    /**
     * Writes only when key is 1 and the store code maps to a file; Integer, String, Long and
     * Boolean values are saved as their String.valueOf text, which readSetting parses back, and
     * any other value type is not written. apply() updates the in-memory preferences at once and
     * saves to disk in the background.
     */
    public static void writeSetting(int key, PreferenceEntry strctKeyValue, int storeType, Context context) {
        String applicationPreferencesFile = getPrefsName(storeType, context);
        if (applicationPreferencesFile != null) {
            SharedPreferences settings = context.getSharedPreferences(applicationPreferencesFile, Context.MODE_PRIVATE);
            if (key == 1) {
                String prefsKey = strctKeyValue.getKey();
                if (strctKeyValue.getValue() instanceof Integer) {
                    String stringValue = String.valueOf((Integer) strctKeyValue.getValue());
                    String storedValue = identity(stringValue);
                    settings.edit().putString(prefsKey, storedValue).apply();
                } else if (strctKeyValue.getValue() instanceof String) {
                    String stringValue = String.valueOf((String) strctKeyValue.getValue());
                    String storedValue = identity(stringValue);
                    settings.edit().putString(prefsKey, storedValue).apply();
                } else if (strctKeyValue.getValue() instanceof Long) {
                    String stringValue = String.valueOf((Long) strctKeyValue.getValue());
                    String storedValue = identity(stringValue);
                    settings.edit().putString(prefsKey, storedValue).apply();
                } else if (strctKeyValue.getValue() instanceof Boolean) {
                    String stringValue = String.valueOf((Boolean) strctKeyValue.getValue());
                    String storedValue = identity(stringValue);
                    settings.edit().putString(prefsKey, storedValue).apply();
                }
            }
        }

    }
}
