/*
 * Names the keys read from response JSON; callers pass String.valueOf of a constant, which is its
 * exact name, so spelling and case must match the JSON keys.
 */
package app.core;

public enum ResponseKey {
    Result,
    Output,
    dataVersion,
    isSuccess,
    localizationList,
    faqDataList,
    appParametersList,
    staffClinicList,
    LOCK_TIME_DURATION,
    ACCEPT_ATTEPT_COUNT_REAL,
    AUTO_LOGOUT_TIME,
    ENTER_2PW_TIME_FOR_APPOINTMENT,
    ALERT_LABEL_CHAR_LIMITED_CHI,
    ALERT_LABEL_CHAR_LIMITED_ENG,
    TIMEOUT_INTERVAL,
    TIMEOUT_INTERVAL_FOR_CHECKALIVE,
    TIMEOUT_INTERVAL_FOR_PDF,
    TIMEOUT_INTERVAL_FOR_ZIP,
    LAST_ACCESS_SERVER_MAXIMUM_TIME,
    OPEN_FEEDBACK_STATUS,
    NETWORK_EXCEPTION_LIST
}
