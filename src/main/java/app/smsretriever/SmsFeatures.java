/*
 * Four Play services Feature descriptors, each a name with a version number. allFeatures groups
 * them into one array that SmsRetrieverApiClient.w() returns as is.
 */
package app.smsretriever;

public abstract class SmsFeatures {
    public static final com.google.android.gms.common.Feature smsCodeAutofill = new com.google.android.gms.common.Feature("sms_code_autofill", 2L);
    public static final com.google.android.gms.common.Feature smsCodeBrowser = new com.google.android.gms.common.Feature("sms_code_browser", 2L);
    public static final com.google.android.gms.common.Feature smsRetrieve = new com.google.android.gms.common.Feature("sms_retrieve", 1L);
    public static final com.google.android.gms.common.Feature userConsent = new com.google.android.gms.common.Feature("user_consent", 3L);
    public static final com.google.android.gms.common.Feature[] allFeatures = {smsCodeAutofill, smsCodeBrowser, smsRetrieve, userConsent};
}
