/*
 * Builds a fixed list of preference key names once, when the class is first loaded, through the
 * eagerly created singleton, and hands that same list to every caller of getKeys.
 * PreferenceStore.isNotInCache checks a name against it to choose between stored preferences and
 * the localization table.
 */
package app.config;

import java.util.ArrayList;

public class CachedKeys {

    private static CachedKeys instance = new CachedKeys();
    /**
     * Must stay without an initializer: static initializers run in textual order, so the instance
     * on the line above fills this field first, and an explicit = null here would then wipe the
     * list.
     */
    private static ArrayList keys;

    private CachedKeys() {
        keys = new ArrayList();
        keys.add("JsonArray");
        keys.add("dataVersion");
        keys.add("Locale");
        keys.add("UserPref");
        keys.add("CLOSE_APP_TIME");
        keys.add("currentTime");
        keys.add("clientFailCount");
        keys.add("serverFailtCount");
        keys.add("BlockUser");
        keys.add("activationtime");
        keys.add("next2NdPwdPOS");
        keys.add("deviceID");
        keys.add("LoginState");
        keys.add("lastAccess");
        keys.add("CompatibleActionLink");
        keys.add("CompatibleActionLink_FLAG");
        keys.add("LastAccessServerTime");
        keys.add("IsActiviatedAndlaunched");
        keys.add("processing_msg");
        keys.add("processing_verf_msg");
        keys.add("processing_optout_msg");
        keys.add("Processing_submit_feedback_msg");
        keys.add("EnableFingerPrint");
        keys.add("EncryptSecondPwd");
        keys.add("DisableFingerPrintalert");
        keys.add("AdvVersion");
        keys.add("FamilyMemberFirstNoticeForHAStaff");
        keys.add("AppVersion");
        keys.add("UsePin");
        keys.add("hasUnreadNoti");
    }

    /**
     * Returns the shared list itself, so an add or remove by any caller changes every later
     * isNotInCache result.
     */
    public static ArrayList getKeys() {
        return keys;
    }
}
