/*
 * Builds the list of FAQ entries from the JSON object that PreferenceStore loads. The current
 * language from LocalizationCache decides whether English or Chinese text is used. Each element of
 * "faqDataList" becomes one FaqItem. A JSONException is logged, and the entries read before it are
 * still returned.
 */
package data;

import app.analytics.model.FaqItem;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LocalizationCache;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FaqLoader {

    /**
     * These static fields hold the values from the most recent entry parsed, and every call
     * overwrites them.
     */
    private static String language;
    private static String question;
    private static String answer;
    private static String title;

    public static ArrayList loadFaqs(final Context context) {

        ArrayList faqList;

        final JSONObject json = PreferenceStore.loadJsonObject(context);
        faqList = new ArrayList();

        language = LocalizationCache.getLanguage();

        try {

            JSONArray ret = json.getJSONArray("faqDataList");

            if (ret != null) {
                for (int i = 0; i < ret.length(); i++) {
                    JSONObject aData = new JSONObject(ret.get(i).toString());

                    // "seq" is read as a string and then parsed, so a non-numeric value throws
                    // NumberFormatException, which the catch below does not handle.
                    long seq = Long.parseLong(aData.getString("seq"));

                    // Any language other than exactly "en" reads the fields that end in "Chi".
                    if (language.equals("en")) {
                        question = aData.getString("questionEng");
                        answer = aData.getString("answerEng");
                        title = aData.getString("titleEng");
                    } else {
                        question = aData.getString("questionChi");
                        answer = aData.getString("answerChi");
                        title = aData.getString("titleChi");
                    }

                    // The constructor takes the answer before the question.
                    faqList.add(new FaqItem(seq, answer, question, title));
                }
            }
        } catch (JSONException e) {
            // A failure on one entry ends the loop. For example, a bad third entry returns a list
            // that holds the first two.
            AppUtils.logError(e.toString());
        }

        return faqList;
    }
}
