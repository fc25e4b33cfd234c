package app.webservice;

import android.content.Context;

import app.config.PreferenceStore;
import app.core.LanguageSetting;

/**
 * The local text for a return code, keyed by the code ("1004"): from the static data when it has
 * one, otherwise from the texts saved in store 5 (English) or 6 (Chinese) at first start.
 */
public class ErrorMessages {

    private ErrorMessages() {
    }

    public static String getMessage(int code, Context context, int store) {
        String key = String.valueOf(code);
        String message = (String) PreferenceStore.getSetting(2, key, store, context).getValue();
        if (message.isEmpty()) {
            // getSetting reads the static data's texts once they are loaded; the saved texts are
            // in the store's own preferences file.
            message = context.getSharedPreferences(store == 6 ? "Locale_ZH" : "Locale_EN", Context.MODE_PRIVATE).getString(key, "");
        }
        return message;
    }

    /** The text in the user's language. */
    public static String getMessage(int code, Context context) {
        return getMessage(code, context, new LanguageSetting(context).getLanguage().equals("en") ? 5 : 6);
    }
}
