package app.smsretriever;

public abstract class SmsFeatures {
    public static final y1.d_2 smsCodeAutofill = new y1.d_2("sms_code_autofill", 2L);
    public static final y1.d_2 smsCodeBrowser = new y1.d_2("sms_code_browser", 2L);
    public static final y1.d_2 smsRetrieve = new y1.d_2("sms_retrieve", 1L);
    public static final y1.d_2 userConsent = new y1.d_2("user_consent", 3L);
    /**
     * This array, in this order, is what SmsRetrieverApiClient.w returns.
     */
    public static final y1.d_2[] allFeatures = {smsCodeAutofill, smsCodeBrowser, smsRetrieve, userConsent};
}
