/*
 * Shows a dialog that runs a BiometricPrompt for one of four host activities and reports the
 * outcome to that host. onAttach records the host by class name. onCreate and onCreateView build
 * the prompt, its PromptInfo and a FingerprintCallback bound to the dialog's icon and hint, and a
 * task posted 100 ms later starts authentication. Each prompt event passes through
 * FingerprintCallback, which calls onSuccess or onDismiss back here, and onSuccess picks the host
 * method from callerName and action. onResume restarts listening in the fingerprint state and
 * onPause stops it. With no usable authenticator, the dialog switches to a password view instead.
 */
package ui.biometric;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.config.PreferenceStore;

import hk.org.ha.mshr.OptOutActivity;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.SecondPwdRegisterActivity;
import hk.org.ha.mshr.Setting.MyPreferenceActivity;

import java.util.Objects;
import java.util.concurrent.Executor;

public class BiometricDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener, FingerprintCallback.Listener {
    private SharedPreferences sharedPreferences;

    /**
     * Set from the host in onAttach and re-read in onCreate. FingerprintCallback also uses it for
     * PreferenceStore lookups and to read the host's class name.
     */
    private Context context;

    private String touchSensorText;
    private BiometricPrompt.CryptoObject cryptoObject;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Created in onCreateView for the four known hosts. onPause, onResume and switchToPassword
     * call it without a null check, so it must exist before any of them runs.
     */
    private FingerprintCallback fingerprintHandler;

    /**
     * Taken from the host in onAttach and used by showKeyboardRunnable to open the keyboard.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Of the four host references, onAttach sets only the one matching callerName; the rest stay
     * null.
     */
    private MyPreferenceActivity myPreferenceActivity;
    private SecondPwdActivity secondPwdActivity;

    private SecondPwdRegisterActivity secondPwdRegisterActivity;
    private OptOutActivity optOutActivity;

    /**
     * The host's simple class name, copied in onAttach, or null when the host is none of the four.
     * onSuccess, onCreateView and the Cancel listener branch on it.
     */
    private String callerName;

    /**
     * Only FINGERPRINT opens the prompt, restarts listening in onResume, and lets OK call dismiss().
     */
    private AuthState state = AuthState.FINGERPRINT;
    /**
     * Only onSuccess reads this. The default NORMAL sends SecondPwdActivity and
     * SecondPwdRegisterActivity to their default branches.
     */
    private Action action = Action.NORMAL;
    private View fingerprintView;
    private View passwordView;
    private EditText passwordEdit;
    private TextView hintView;
    private CheckBox enrolledCheckBox;
    private TextView statusText;

    private Button cancelButton;
    private Button okButton;

    /**
     * Rebuilt in onCreate, in onCreateView and on each onResume. The delayed start in onCreateView
     * uses whichever instance the field holds when it fires.
     */
    private BiometricPrompt biometricPrompt;

    /**
     * Each event is forwarded to fingerprintHandler first, so fingerprintHandler must exist
     * (created in onCreateView) before the prompt reports anything.
     */
    private BiometricPrompt createBiometricPrompt() {

        // The main executor runs the callbacks on the UI thread, so fingerprintHandler can update
        // views directly.
        Executor executor = ContextCompat.getMainExecutor(context);

        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // fingerprintHandler updates the icon and hint and, after a match, calls onSuccess
                // here 1300 ms later.
                fingerprintHandler.onAuthenticationError(errorCode, errString);
                super.onAuthenticationError(errorCode, errString);

                new StringBuilder().append(errorCode).append(" :: ").append(errString);
            }

            @Override
            public void onAuthenticationFailed() {
                fingerprintHandler.onAuthenticationFailed();
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                fingerprintHandler.onAuthenticationSucceeded(result);
                super.onAuthenticationSucceeded(result);
            }
        };

        // The prompt is tied to the host activity, which is why callers check getActivity() for
        // null first.
        return new BiometricPrompt(this.getActivity(), executor, authenticationCallback);
    }

    private BiometricPrompt.PromptInfo createPromptInfo() {

        // Title, subtitle and negative button text are looked up by key in PreferenceStore. The
        // authenticator value 255 is the same one FingerprintCallback.isFingerprintAvailable
        // checks, so the availability test and the prompt agree. With confirmation not required, a
        // passive biometric succeeds without an extra tap. The field is assigned here as well as
        // returned.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle((String) PreferenceStore.getSetting(2, "BiometricDialog", 4,
                        context).getValue())
                .setSubtitle((String) PreferenceStore.getSetting(2, "UseBiometric", 4,
                        context).getValue())
                .setNegativeButtonText((String) PreferenceStore.getSetting(2, "Cancel", 4,
                        context).getValue())
                .setAllowedAuthenticators(255)
                .setConfirmationRequired(false)
                .build();
        return promptInfo;
    }

    /**
     * The host method for the current action is always called with true, before dismiss(). An unknown
     * caller name only runs dismiss(). For SecondPwdActivity, RESET falls through to the default
     * branch.
     */
    @Override
    public void onSuccess() {
        switch (callerName) {
            case "OptOutActivity":
                optOutActivity.submitPassword(true);
                break;
            case "SecondPwdActivity":
                // Example: after setAction(REISTER) this calls verifyPinInput(true), while LOGIN,
                // LOGOUT, RESET and NORMAL all reach onFingerprintResult(true, null).
                switch (action) {
                    case ACTIVITIONREISTER:
                        secondPwdActivity.registerTouchIdWithPin(true);
                        break;
                    case REISTER:
                        secondPwdActivity.verifyPinInput(true);
                        break;
                    default:
                        secondPwdActivity.onFingerprintResult(true, null);
                        break;
                }
                break;
            case "SecondPwdRegisterActivity":
                // Here ACTIVITIONREISTER, REISTER and RESET each have their own method, and LOGIN,
                // LOGOUT and NORMAL call verifyBiometricPassword(true, null).
                switch (action) {
                    case ACTIVITIONREISTER:
                        secondPwdRegisterActivity.verifyPinForRegistration(true);
                        break;
                    case REISTER:
                        secondPwdRegisterActivity.verifyAndEnableFingerprint(true);
                        break;
                    case RESET:
                        secondPwdRegisterActivity.saveFingerprintPreference(true);
                        break;
                    default:
                        secondPwdRegisterActivity.verifyBiometricPassword(true, null);
                }
                break;
            // MyPreferenceActivity and OptOutActivity ignore the action.
            case "MyPreferenceActivity":
                myPreferenceActivity.onFingerprintAuthenticated(true, null);
                break;
        }
        dismiss();
    }

    @Override
    public void onDismiss() {
        // Called by FingerprintCallback.stopListening when an active session is cancelled, so
        // stopping a session also closes this dialog.
        dismiss();
    }

    /**
     * NEW_FINGERPRINT_ENROLLED uses the password layout and also shows the status text and
     * enrolled check box; see updateViewsForState.
     */
    public enum AuthState {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    /**
     * Only onSuccess reads this, and LOGIN and LOGOUT have no branch of their own there.
     */
    public enum Action {
        LOGIN,
        LOGOUT,
        ACTIVITIONREISTER,
        REISTER,
        RESET,
        NORMAL
    }

    /**
     * Only these four host classes set callerName and the host reference. The fragment must be
     * attached to one of them, because onSuccess and onCreateView switch on callerName, and a switch on a
     * null String throws NullPointerException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Compared by simple class name, so a subclass of one of these hosts does not match and
        // leaves callerName null.
        String simpleName = context.getClass().getSimpleName();
        switch (simpleName) {
            case "SecondPwdRegisterActivity":
                callerName = "SecondPwdRegisterActivity";
                secondPwdRegisterActivity = (SecondPwdRegisterActivity) this.context;
                // Each branch stores the typed host plus its InputMethodManager and default
                // SharedPreferences.
                inputMethodManager = secondPwdRegisterActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(secondPwdRegisterActivity);
                break;
            case "OptOutActivity":
                callerName = "OptOutActivity";
                optOutActivity = (OptOutActivity) this.context;
                inputMethodManager = optOutActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(optOutActivity);
                break;
            case "SecondPwdActivity":
                callerName = "SecondPwdActivity";
                secondPwdActivity = (SecondPwdActivity) this.context;
                inputMethodManager = secondPwdActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(secondPwdActivity);
                break;
            case "MyPreferenceActivity":
                callerName = "MyPreferenceActivity";
                myPreferenceActivity = (MyPreferenceActivity) this.context;
                inputMethodManager = myPreferenceActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(myPreferenceActivity);
                break;
        }
    }

    /**
     * Context is re-read from getContext(). Prompt setup is skipped if it or getActivity() is null, and onCreateView builds
     * both again anyway.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getContext();
        if (context == null || getActivity() == null) return;
        touchSensorText = (String) PreferenceStore.getSetting(2, "TouchSensor", 4, context).getValue();
        biometricPrompt = createBiometricPrompt();
        promptInfo = createPromptInfo();

    }

    /**
     * Read only when onSuccess runs, so it may be set any time before authentication succeeds.
     */
    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * Does not refresh the views by itself; switchToPassword follows it with updateViewsForState.
     * The delayed start and onResume read the state later.
     */
    public void setState(AuthState state) {
        this.state = state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null unless the fragment is shown as a dialog, so requireNonNull fails
        // fast in that case. The title uses the same key as the prompt title.
        Objects.requireNonNull(this.getDialog()).setTitle((String) PreferenceStore.getSetting(2, "BiometricDialog", 4,
                context).getValue());
        // With outside touches ignored and Back swallowed below, this class closes the dialog only
        // through Cancel, OK in the fingerprint state, onSuccess or onDismiss.
        this.getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(2131492977, container, false);

        TextView textViewVerify = (TextView) view.findViewById(2131296533);
        textViewVerify.setText((String) PreferenceStore.getSetting(2, "UseBiometric", 4,
                context).getValue());

        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    return true; // Capture the event and choose not to go back

                } else {

                    return false; // Go back as usual

                }

            }

        });

        // Built again because onCreate skips this when context or activity was null; otherwise the
        // instances from onCreate are replaced.
        if (context != null && getActivity() != null) {
            biometricPrompt = createBiometricPrompt();
            promptInfo = createPromptInfo();

        }

        cancelButton = (Button) view.findViewById(2131296436);
        cancelButton.setText((String) PreferenceStore.getSetting(2, "Cancel", 4, context).getValue());

        // After dismiss(), each host is restored: the keyboard is reshown for registration,
        // reattachPinWatchers runs for SecondPwdActivity, and the preference switch is checked again.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (callerName.equals("SecondPwdRegisterActivity")) {
                    secondPwdRegisterActivity.reshowKeyboard();
                }

                if (callerName.equals("SecondPwdActivity")) {
                    secondPwdActivity.reattachPinWatchers();
                }

                if (callerName.equals("MyPreferenceActivity")) {
                    Switch switchBtn = myPreferenceActivity.findViewById(2131296524);
                    switchBtn.setChecked(true);
                }

            }
        });

        okButton = (Button) view.findViewById(2131296789);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state == AuthState.FINGERPRINT) {
                    dismiss();
                }
            }
        });

        fingerprintView = view.findViewById(2131296532);
        passwordView = view.findViewById(2131296386);

        passwordEdit = view.findViewById(2131296711);
        // Handled by onEditorAction below, which consumes the Go action.
        passwordEdit.setOnEditorActionListener(this);

        hintView = view.findViewById(2131296712);
        enrolledCheckBox = view.findViewById(2131297059);
        statusText = (TextView) view.findViewById(2131296688);


        // Same four caller names as in onAttach. Any other name leaves fingerprintHandler null, and the
        // calls on it below and in onPause/onResume then throw.
        switch (callerName) {
            case "OptOutActivity":
                // The four branches differ only in which host supplies the BiometricManager. The
                // icon and hint views come from this dialog's layout, and this fragment is the
                // Listener.
                fingerprintHandler = new FingerprintCallback(
                        optOutActivity.getSystemService(BiometricManager.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
            case "SecondPwdActivity":
                fingerprintHandler = new FingerprintCallback(
                        secondPwdActivity.getSystemService(BiometricManager.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
            case "SecondPwdRegisterActivity":
                fingerprintHandler = new FingerprintCallback(
                        secondPwdRegisterActivity.getSystemService(BiometricManager.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
            case "MyPreferenceActivity":
                fingerprintHandler = new FingerprintCallback(
                        myPreferenceActivity.getSystemService(BiometricManager.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
        }

        if (this.getParentFragment() != null)
            new StringBuilder().append("Fragment : ").append(this.getParentFragment());
        // Runs 100 ms later on the main looper, after onCreateView has returned. If
        // switchToPassword below has set PASSWORD by then, the state check skips the prompt.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == AuthState.FINGERPRINT) {
                    biometricPrompt.authenticate(
                            promptInfo);
                }
            }
        }, 100);

        // Example: when canAuthenticate(255) is not 0, the dialog opens in password mode, the
        // delayed start does nothing and onResume returns before startListening.
        if (!fingerprintHandler.isFingerprintAvailable()) {
            switchToPassword();
        }
        return view;
    }

    /**
     * Stops listening for biometric input.
     */
    @Override
    public void onPause() {
        // If a session is active, stopListening calls back onDismiss, so dismiss() runs whenever onPause
        // interrupts a session.
        super.onPause();
        fingerprintHandler.stopListening();
    }

    /**
     * Restarts listening while in the fingerprint state.
     */
    @Override
    public void onResume() {
        // Only FINGERPRINT restarts. A new prompt replaces the previous one on every onResume, and
        // startListening returns early when no sensor is available.
        super.onResume();
        if (state != AuthState.FINGERPRINT) return;
        if (context != null && getActivity() != null) {
            biometricPrompt = createBiometricPrompt();
        }
        fingerprintHandler.startListening(cryptoObject);
    }

    /**
     * Switch to password UI.
     */
    private void switchToPassword() {
        // The state is set before updating the views so they match it. The keyboard is shown 500
        // ms after focus. When this is called from onCreateView before onResume has started a session,
        // stopListening does nothing.
        setState(AuthState.PASSWORD);
        updateViewsForState();
        passwordEdit.requestFocus();

        // Show the keyboard.
        passwordEdit.postDelayed(showKeyboardRunnable, 500L);
        fingerprintHandler.stopListening();
    }

    /**
     * Updates the fragment UI based on the current fingerprint authentication state.
     */
    private void updateViewsForState() {
        // NEW_FINGERPRINT_ENROLLED falls through into PASSWORD, so both hide the fingerprint view,
        // show the password view and set the NoBiometric text. Only NEW_FINGERPRINT_ENROLLED also
        // hides the hint and shows the status text and check box.
        switch (state) {
            case FINGERPRINT:
                cancelButton.setText((String) PreferenceStore.getSetting(2, "Cancel", 4, context).getValue());
                okButton.setVisibility(View.GONE);
                fingerprintView.setVisibility(View.VISIBLE);
                passwordView.setVisibility(View.GONE);
                break;
            case NEW_FINGERPRINT_ENROLLED:
            case PASSWORD:
                cancelButton.setText(
                        (String) PreferenceStore.getSetting(2, "Cancel", 4, context).getValue());
                okButton.setText("OK");
                fingerprintView.setVisibility(View.GONE);
                passwordView.setVisibility(View.VISIBLE);
                // In PASSWORD the status text is set but its visibility is left as the layout
                // defines it; OK gets a fixed label.
                statusText.setText((String) PreferenceStore.getSetting(2, "NoBiometric", 4, context).getValue());
                if (state == AuthState.NEW_FINGERPRINT_ENROLLED) {
                    hintView.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    enrolledCheckBox.setVisibility(View.VISIBLE);
                }
        }
    }

    // Shows the keyboard for the password field.
    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted from switchToPassword 500 ms after focus; the flag 0 asks for the keyboard
            // with no extra show flags.
            inputMethodManager.showSoftInput(passwordEdit, 0);
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Go key so its default handling does not run; any other
        // action returns false and keeps the default.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            return true;
        }
        return false;
    }

}
