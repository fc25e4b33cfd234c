package app.dialogs;

import android.content.Context;

import java.util.HashMap;

import app.config.PreferenceStore;
import app.core.LanguageSetting;

/**
 * Texts the app needs before or without the server's static data: the progress messages and the
 * local error messages by return code. The English map goes to store 5 and the Chinese map to
 * store 6 (MSHRViewActivity.saveConfigMaps); getString reads them back in the user's language.
 */
public class StringResources {

    public static HashMap<String, String> getResponseCodes() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("processing_msg", "Processing, please wait...");
        map.put("processing_verf_msg", "Verifying, please wait...");
        map.put("processing_optout_msg", "Opting out, please wait...");
        map.put("Processing_submit_feedback_msg", "Submitting feedback, please wait...");
        map.put("0", "The request could not be completed.");
        map.put("1", "Unable to connect to the server. Please check the network and try again.");
        map.put("5", "Too many failed attempts. Please try again later.");
        map.put("6", "Too many incorrect passwords. Please try again later.");
        map.put("1002", "You have no appointments.");
        map.put("1004", "Data retrieval failed. Please try again later.");
        return map;
    }

    public static HashMap<String, String> getErrorMessages() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("processing_msg", "處理中，請稍候...");
        map.put("processing_verf_msg", "驗證中，請稍候...");
        map.put("processing_optout_msg", "正在退出，請稍候...");
        map.put("Processing_submit_feedback_msg", "正在提交意見，請稍候...");
        map.put("0", "未能完成要求。");
        map.put("1", "未能連接伺服器，請檢查網絡後再試。");
        map.put("5", "嘗試失敗次數過多，請稍後再試。");
        map.put("6", "密碼錯誤次數過多，請稍後再試。");
        map.put("1002", "你沒有預約。");
        map.put("1004", "未能取得資料，請稍後再試。");
        return map;
    }

    public static String getString(String key, Context context) {
        int store = "en".equals(new LanguageSetting(context).getUserPrefLanguage()) ? 5 : 6;
        return (String) PreferenceStore.getSetting(2, key, store, context).getValue();
    }
}
