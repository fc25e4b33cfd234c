package app.dialog;

/**
 * Told when the user closes an ErrorDialog. Callers override one of the three names; each default
 * passes on to the next, so whichever one is overridden runs.
 */
public interface AlertCallback {

    default void onDismiss(AlertInfo info) {
        onAlertConfirmed(info);
    }

    default void onAlertConfirmed(AlertInfo info) {
        onConfirm(info);
    }

    default void onConfirm(AlertInfo info) {
    }
}
