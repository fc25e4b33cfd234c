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

import androidx.biometric.BiometricPrompt;
import androidx.biometric.p_2;
import androidx.fragment.app.d_2;

import app.config.PreferenceStore;

import hk.org.ha.mshr.OptOutActivity;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.SecondPwdRegisterActivity;
import hk.org.ha.mshr.Setting.MyPreferenceActivity;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Runs a biometric prompt for one of four host activities, chosen by the host's simple class name,
 * and reports the result back to that host. It falls back to a password view when no biometric is
 * available.
 */
public class BiometricDialogFragment extends d_2
        implements TextView.OnEditorActionListener, FingerprintCallback.Listener {
    private SharedPreferences sharedPreferences;

    private Context context;

    private String touchSensorText;
    private BiometricPrompt.c_2 cryptoObject;
    private BiometricPrompt.d_2 promptInfo;

    private FingerprintCallback fingerprintHandler;

    private InputMethodManager inputMethodManager;
    private MyPreferenceActivity myPreferenceActivity;
    private SecondPwdActivity secondPwdActivity;

    private SecondPwdRegisterActivity secondPwdRegisterActivity;
    private OptOutActivity optOutActivity;

    private String callerName;

    /**
     * Only FINGERPRINT opens the prompt, restarts listening in Y0, and lets OK call d2().
     */
    private AuthState state = AuthState.FINGERPRINT;
    /**
     * NORMAL sends onSuccess to each host's default branch. setAction must be called before a
     * result arrives for another branch to be taken.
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

    private BiometricPrompt biometricPrompt;

    /**
     * Each event is forwarded to fingerprintHandler first, so fingerprintHandler must exist
     * (created in H0) before the prompt reports anything.
     */
    private BiometricPrompt createBiometricPrompt() {

        Executor executor = androidx.core.content.a_2.g(context);

        BiometricPrompt.a_2 authenticationCallback = new BiometricPrompt.a_2() {
            @Override
            public void a(int errorCode, CharSequence errString) {
                fingerprintHandler.a(errorCode, errString);
                super.a(errorCode, errString);

                new StringBuilder().append(errorCode).append(" :: ").append(errString);
            }

            @Override
            public void b() {
                fingerprintHandler.b();
                super.b();
            }

            @Override
            public void c(BiometricPrompt.b_2 result) {
                fingerprintHandler.c(result);
                super.c(result);
            }
        };

        return new BiometricPrompt(this.x(), executor, authenticationCallback);
    }

    /**
     * Prompt texts come from stored settings. The 255 here must match the value
     * FingerprintCallback checks availability with.
     */
    private BiometricPrompt.d_2 createPromptInfo() {

        promptInfo = new BiometricPrompt.d_2.a_2()
                .f((String) PreferenceStore.getSetting(2, "BiometricDialog", 4,
                        context).getValue())
                .e((String) PreferenceStore.getSetting(2, "UseBiometric", 4,
                        context).getValue())
                .d((String) PreferenceStore.getSetting(2, "Cancel", 4,
                        context).getValue())
                .b(255)
                .c(false)
                .a();
        return promptInfo;
    }

    /**
     * The host method for the current action is always called with true, before d2(). An unknown
     * caller name only runs d2(). For SecondPwdActivity, RESET falls through to the default
     * branch.
     */
    @Override
    public void onSuccess() {
        switch (callerName) {
            case "OptOutActivity":
                optOutActivity.submitPassword(true);
                break;
            case "SecondPwdActivity":
                switch (action) {
                    case ACTIVITIONREISTER:
                        secondPwdActivity.clinicalAlertsExtra(true);
                        break;
                    case REISTER:
                        secondPwdActivity.radiologyDetailExtra(true);
                        break;
                    default:
                        secondPwdActivity.radiologyReportsExtra(true, null);
                        break;
                }
                break;
            case "SecondPwdRegisterActivity":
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
            case "MyPreferenceActivity":
                myPreferenceActivity.onFingerprintAuthenticated(true, null);
                break;
        }
        d2();
    }

    /**
     * Reached from FingerprintCallback.stopListening whenever a session was active.
     */
    @Override
    public void onDismiss() {
        d2();
    }

    public enum AuthState {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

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
     * attached to one of them, because onSuccess and H0 switch on callerName, and a switch on a
     * null String throws NullPointerException.
     */
    @Override
    public void A0(Context context) {
        super.A0(context);
        this.context = context;
        String simpleName = context.getClass().getSimpleName();
        switch (simpleName) {
            case "SecondPwdRegisterActivity":
                callerName = "SecondPwdRegisterActivity";
                secondPwdRegisterActivity = (SecondPwdRegisterActivity) this.context;
                inputMethodManager = secondPwdRegisterActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = W.b_2.a(secondPwdRegisterActivity);
                break;
            case "OptOutActivity":
                callerName = "OptOutActivity";
                optOutActivity = (OptOutActivity) this.context;
                inputMethodManager = optOutActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = W.b_2.a(optOutActivity);
                break;
            case "SecondPwdActivity":
                callerName = "SecondPwdActivity";
                secondPwdActivity = (SecondPwdActivity) this.context;
                inputMethodManager = secondPwdActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = W.b_2.a(secondPwdActivity);
                break;
            case "MyPreferenceActivity":
                callerName = "MyPreferenceActivity";
                myPreferenceActivity = (MyPreferenceActivity) this.context;
                inputMethodManager = myPreferenceActivity.getSystemService(InputMethodManager.class);
                sharedPreferences = W.b_2.a(myPreferenceActivity);
                break;
        }
    }

    /**
     * Context is re-read from G(). Prompt setup is skipped if it or x() is null, and H0 builds
     * both again anyway.
     */
    @Override
    public void D0(Bundle savedInstanceState) {
        super.D0(savedInstanceState);
        context = this.G();
        if (context == null || x() == null) return;
        touchSensorText = (String) PreferenceStore.getSetting(2, "TouchSensor", 4, context).getValue();
        biometricPrompt = createBiometricPrompt();
        promptInfo = createPromptInfo();

    }

    public void setAction(Action action) {
        this.action = action;
    }

    public void setState(AuthState state) {
        this.state = state;
    }

    /**
     * Order matters here: fingerprintHandler must be created before the 100 ms delayed prompt
     * opens and before the availability check below uses it.
     */
    @Override
    public View H0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Objects.requireNonNull(this.g2()).setTitle((String) PreferenceStore.getSetting(2, "BiometricDialog", 4,
                context).getValue());
        this.g2().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(2131492977, container, false);

        TextView textViewVerify = (TextView) view.findViewById(2131296533);
        textViewVerify.setText((String) PreferenceStore.getSetting(2, "UseBiometric", 4,
                context).getValue());

        // The back key is consumed, and touches outside do not cancel, so only the buttons or the
        // callbacks end the dialog.
        this.g2().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    return true; // Capture the event and choose not to go back

                } else {

                    return false; // Go back as usual

                }

            }

        });

        if (context != null && x() != null) {
            biometricPrompt = createBiometricPrompt();
            promptInfo = createPromptInfo();

        }

        cancelButton = (Button) view.findViewById(2131296436);
        cancelButton.setText((String) PreferenceStore.getSetting(2, "Cancel", 4, context).getValue());

        // After d2(), each host is restored: the keyboard is reshown for registration,
        // medicationsExtra runs for SecondPwdActivity, and the preference switch is checked again.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d2();
                if (callerName.equals("SecondPwdRegisterActivity")) {
                    secondPwdRegisterActivity.reshowKeyboard();
                }

                if (callerName.equals("SecondPwdActivity")) {
                    secondPwdActivity.medicationsExtra();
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
                    d2();
                }
            }
        });

        fingerprintView = view.findViewById(2131296532);
        passwordView = view.findViewById(2131296386);

        passwordEdit = view.findViewById(2131296711);
        passwordEdit.setOnEditorActionListener(this);

        hintView = view.findViewById(2131296712);
        enrolledCheckBox = view.findViewById(2131297059);
        statusText = (TextView) view.findViewById(2131296688);


        // Same four caller names as in A0. Any other name leaves fingerprintHandler null, and the
        // calls on it below and in T0/Y0 then throw.
        switch (callerName) {
            case "OptOutActivity":
                fingerprintHandler = new FingerprintCallback(
                        optOutActivity.getSystemService(p_2.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
            case "SecondPwdActivity":
                fingerprintHandler = new FingerprintCallback(
                        secondPwdActivity.getSystemService(p_2.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
            case "SecondPwdRegisterActivity":
                fingerprintHandler = new FingerprintCallback(
                        secondPwdRegisterActivity.getSystemService(p_2.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
            case "MyPreferenceActivity":
                fingerprintHandler = new FingerprintCallback(
                        myPreferenceActivity.getSystemService(p_2.class),
                        view.findViewById(2131296535),
                        view.findViewById(2131296536),
                        this, context);
                break;
        }

        if (this.F() != null)
            new StringBuilder().append("Fragment : ").append(this.F());
        // The prompt opens 100 ms later on the main looper, and only if still in FINGERPRINT. The
        // availability check just below runs first, so switching to password stops the prompt from
        // showing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == AuthState.FINGERPRINT) {
                    biometricPrompt.a(
                            promptInfo);
                }
            }
        }, 100);

        if (!fingerprintHandler.isFingerprintAvailable()) {
            switchToPassword();
        }
        return view;
    }

    /**
     * Stops listening for biometric input.
     */
    @Override
    public void T0() {
        // If a session is active, stopListening calls back onDismiss, so d2() runs whenever T0
        // interrupts a session.
        super.T0();
        fingerprintHandler.stopListening();
    }

    /**
     * Restarts listening while in the fingerprint state.
     */
    @Override
    public void Y0() {
        // Only FINGERPRINT restarts. A new prompt replaces the previous one on every Y0, and
        // startListening returns early when no sensor is available.
        super.Y0();
        if (state != AuthState.FINGERPRINT) return;
        if (context != null && x() != null) {
            biometricPrompt = createBiometricPrompt();
        }
        fingerprintHandler.startListening(cryptoObject);
    }

    /**
     * Switch to password UI.
     */
    private void switchToPassword() {
        // The state is set before updating the views so they match it. The keyboard is shown 500
        // ms after focus. When this is called from H0 before Y0 has started a session,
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
        // NEW_FINGERPRINT_ENROLLED shares the PASSWORD layout and additionally shows the status
        // text and checkbox. In PASSWORD the visibility of hintView is left untouched.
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
            inputMethodManager.showSoftInput(passwordEdit, 0);
        }
    };

    /**
     * GO from the password field is consumed with no further action. Other actions return false so
     * the default handling applies.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            return true;
        }
        return false;
    }

}
