/*
 * Keeps localization JSON in a static map keyed by language code, together with a current language
 * choice. loadLocalizations fills the map from a response under the keys "en", "zh" and
 * "appParameters". getLocalizedString reads one string from the entry for a given locale id.
 */
package app.core;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import data.HospitalDataStore;

public class LocalizationCache {

    private static String language = "";
    private static LocalizationCache instance= null;

    private static HashMap localizationMap = new HashMap();

    public static LocalizationCache getInstance() {
        // All state is static, so every instance returned here works on the same map and language.
        if (LocalizationCache.instance == null) {
            synchronized (LocalizationCache.class) {
                LocalizationCache.instance = new LocalizationCache();
            }
        }
        return LocalizationCache.instance;
    }

    public static String getLocalizedString(String localeId, String strKey) {
        try {
            // A key missing from the entry is caught as a JSONException and gives "".
            return ((JSONObject) localizationMap.get(localeId)).getString(strKey);
        } catch (JSONException e) {
            AppUtils.logError(e.toString());
            return "";
        }
    }

    /**
     * While no language has been set, the device default locale's language code is returned, for
     * example "en".
     */
    public static String getLanguage() {
        if(language.length() == 0)
            return Locale.getDefault().getLanguage();
        else
            return language;
    }

    public static HashMap getLocalizationMap(){
        return localizationMap;
    }

    public static void setLanguage(String language) {
        // Null and empty strings are ignored, so once a language is set it cannot be reset to the default.
        if(language != null && language.length() != 0)
            LocalizationCache.language = language;
    }

    public void putLocalization(String languageCode, JSONObject lang) {
        localizationMap.put(languageCode, lang);
    }

    public void loadLocalizations(JSONObject JSONLang) {
        if(JSONLang != null){
            try {
                // The clinic list and the map are cleared before parsing, so a response that lacks
                // a key leaves them partly filled with the entries added before the failing
                // lookup.
                HospitalDataStore.clearClinicList();
                localizationMap.clear();
                JSONObject localizationList = JSONLang.getJSONObject(String.valueOf(ResponseKey.localizationList));
                this.putLocalization("en", localizationList.getJSONObject("en"));
                // The response's "zh-Hant" entry is stored under the shorter key "zh".
                this.putLocalization("zh", localizationList.getJSONObject("zh-Hant") );
                this.putLocalization("appParameters", JSONLang.getJSONObject(String.valueOf(ResponseKey.appParametersList)));
            } catch (JSONException e) {
                AppUtils.logError(e.toString());
            }
        }
    }
}
