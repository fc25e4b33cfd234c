/*
 * Picks the app language from preferences: the UserPref value when it is non-empty, otherwise the
 * stored Locale value.
 */
package app.core;

import android.content.Context;

import app.config.PreferenceStore;

public class LanguageSetting {

    Context context = null;

    public LanguageSetting(Context context) {
        this.context = context;

    }

    public String getLanguage() {
        String lang = null ;
        if (isUserPrefEmpty()){
            lang = getLocale();
        } else {
            lang = getUserPrefLanguage();
        }
        return lang;
    }

    public String getLocale() {
        String lang = (String) PreferenceStore.getSetting(2,"Locale",2,this.context).getValue();
        return lang;
    }

    public String getUserPrefLanguage() {
        // Repeats the empty check itself, so a direct call also falls back to Locale; for example,
        // UserPref "" returns Locale, while UserPref "zh" returns "zh".
        if (((String) PreferenceStore.getSetting(2, "UserPref", 2, this.context).getValue()).isEmpty()) {
            return (String) PreferenceStore.getSetting(2, "Locale", 2, this.context).getValue();
        } else {
            return (String) PreferenceStore.getSetting(2, "UserPref", 2, this.context).getValue();
        }
    }

    /**
     * Reads UserPref from preferences on each call; this object caches nothing.
     */
    public boolean isUserPrefEmpty() {
        return ((String) PreferenceStore.getSetting(2, "UserPref", 2, this.context).getValue()).isEmpty();
    }
}
