package app.dialog;

/**
 * Told when the user closes an ErrorDialog. Callers override one of the two names; the default
 * onDismiss passes on to onConfirm, so whichever one is overridden runs.
 */
public interface AlertCallback {

    default void onDismiss(AlertInfo info) {
        onConfirm(info);
    }

    default void onConfirm(AlertInfo info) {
    }
}
