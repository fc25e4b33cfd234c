/*
 * Turns BiometricPrompt events into feedback on an icon and a hint text, logs analytics events,
 * and reports back to a Listener. startListening checks for a sensor, creates a
 * CancellationSignal, resets the views and picks an operation code from the context's class name.
 * The callbacks log with that code, and stopListening logs, cancels and calls Listener.onDismiss.
 * A match calls Listener.onSuccess 1300 ms later. Ordinary errors reset the hint after 1300 ms,
 * while a lockout leaves its message in place.
 */
package ui.biometric;

import android.content.Context;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import analytics.Analytics;
import app.config.PreferenceStore;

public class FingerprintCallback extends BiometricPrompt.AuthenticationCallback {

    private final BiometricManager fingerprintManager;
    private final ImageView icon;
    private final TextView hint;
    private final Listener listener;

    /**
     * Non-null only from startListening until stopListening. stopListening uses it to tell whether
     * a session is active, so a second call does nothing.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set by stopListening; onAuthenticationError ignores any error arriving once it is set.
     */
    private boolean cancelled;
    /**
     * Set only by startListening, which returns early when there is no sensor. The callbacks call
     * equals on it, so startListening must have set it first.
     */
    private String operationCode;

    private Context context;

    FingerprintCallback(BiometricManager fpMgr, ImageView icon,
                        TextView hint, Listener listener, Context context) {
        fingerprintManager = fpMgr;
        this.icon = icon;
        this.hint = hint;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Restores the idle look: the neutral colour, the TouchSensor text and the default icon.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            hint.setTextColor(hint.getResources()
                    .getColor(2131099656, null));
            hint.setText((String) PreferenceStore.getSetting(2, "TouchSensor", 4, context).getValue());
            icon.setImageResource(2131230960);
        }
    };

    private void showError(CharSequence error) {
        icon.setImageResource(2131230958);
        hint.setText(error);
        hint.setTextColor(hint.getResources()
                .getColor(2131099652, null));
        // Removing first keeps at most one pending reset, so a second error within 1300 ms stays
        // visible for its full 1300 ms.
        hint.removeCallbacks(resetHintRunnable);
        hint.postDelayed(resetHintRunnable, 1300);
    }

    private void showFailure(CharSequence error) {
        icon.setImageResource(2131230958);
        hint.setText(error);
        hint.setTextColor(hint.getResources()
                .getColor(2131099652, null));
        // Unlike showError, no reset is scheduled, so the lockout message stays until
        // startListening sets new text.
        hint.removeCallbacks(resetHintRunnable);

    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (!cancelled) {
            // A lockout is shown as a lasting failure and logged as 00015 for A9000 and 00012 for
            // A9002, with nothing logged for other codes. Other errors show only briefly.
            if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                if (operationCode.equals("A9000")) {
                    Analytics.logEvent(operationCode, "00015", "");
                } else if (operationCode.equals("A9002")) {
                    Analytics.logEvent(operationCode, "00012", "");
                }
                showFailure((String) PreferenceStore.getSetting(2, "FingerprintLock", 4, context).getValue());
            } else {
                showError(errString);
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (operationCode.equals("A9000")) {
            Analytics.logEvent(operationCode, "00014", "");
        } else if (operationCode.equals("A9002")) {
            Analytics.logEvent(operationCode, "00011", "");
        } else {
            // Every other operation code logs the failure as 00012.
            Analytics.logEvent(operationCode, "00012", "");
        }
        showError((String) PreferenceStore.getSetting(2, "BiometricNotRecognized", 4, context).getValue());
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        if (operationCode.equals("A9000")) {
            Analytics.logEvent(operationCode, "00016", "");
        } else if (operationCode.equals("A9002")) {
            Analytics.logEvent(operationCode, "00009", "");
        }
        // A pending reset is cancelled so it cannot overwrite the recognised state. The Listener
        // hears of the success 1300 ms later, posted on the icon.
        hint.removeCallbacks(resetHintRunnable);
        icon.setImageResource(2131230959);
        hint.setTextColor(hint.getResources()
                .getColor(2131099678, null));
        hint.setText((String) PreferenceStore.getSetting(2, "BiometricRecognized", 4, context).getValue());

        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        }, 1300);
    }

    /**
     * Check if the fingerprint sensor is available
     *
     * @return true if it's available
     */
    public boolean isFingerprintAvailable() {
        // canAuthenticate returns 0, BIOMETRIC_SUCCESS, only when an authenticator of the
        // requested kinds is ready; the value 255 matches the dialog's PromptInfo.
        return BiometricManager.from(context).canAuthenticate(255) == 0;
    }

    /**
     * Starts a new listening session and resets the hint and icon.
     */
    public void startListening(BiometricPrompt.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        cancelled = false;

        icon.setImageResource(2131230960);
        hint.setText((String) PreferenceStore.getSetting(2, "TouchSensor", 4, context).getValue());
        String callerName = context.getClass().getSimpleName();
        // Chosen from the context's simple class name. MyPreferenceActivity and any other host get
        // 00000, which logs only failed matches, as 00012.
        switch (callerName) {
            case "OptOutActivity":
                operationCode = "A4011";
                break;
            case "SecondPwdActivity":
                operationCode = "A9000";
                break;
            case "SecondPwdRegisterActivity":
                operationCode = "A9002";

                break;
            default:
                operationCode = "00000";
                break;
        }
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            if (operationCode.equals("A9000")) {
                Analytics.logEvent(operationCode, "00013", "");
            } else if (operationCode.equals("A9002")) {
                Analytics.logEvent(operationCode, "00010", "");
            }
            // cancelled is set before cancel() so later errors are ignored. The signal is then
            // cleared so repeat calls are no-ops, and onDismiss runs last.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
            listener.onDismiss();
        }
    }

    /**
     * Implemented by BiometricDialogFragment: onSuccess after a recognised match, onDismiss when
     * an active session is stopped.
     */
    public interface Listener {

        void onSuccess();

        void onDismiss();
    }
}
