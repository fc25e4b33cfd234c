package app.listener;

/**
 * Told when the survey result has been sent, so the survey can close.
 */
public interface SurveyCallback {
    public void onSurveyDismissed();
}
