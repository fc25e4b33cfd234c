/*
 * Takes the user's second password or numeric PIN on an Android screen, in the mode the UsePin
 * setting picks, and drives biometric sign-in setup from it. onCreate reads the intent extras into
 * fields: the position code, the device id, noAction, InputParms and RegisterFingerprintCaller.
 * The caller extra sets activationCaller, preferenceCaller or secondPwdCaller, and that field
 * chooses the Submit branch; with none set, Submit sends characters picked at requested positions.
 * bindViews fills the labels from stored settings and parses the position code into positions, so
 * it must run after usePin and position are known. Server work runs as AsyncTasks on the thread
 * pool executor, and their JSON callbacks store EnableFingerPrint and EncryptSecondPwd, open the
 * next screen and finish. The public verify and save methods take a showAnimation flag: true
 * starts the network call, and false only shows the progress spinner.
 */
package hk.org.ha.mshr;

import app.drarevel.BaseActivity;

import ui.biometric.BiometricDialogFragment;
import ui.biometric.BiometricFlags;

import app.task.DecryptPasswordTask;
import app.task.GenericCallTask;
import app.task.RegisterTouchIdTask;
import app.task.SecondPwdTask;
import app.task.ValidateSecondPwdTask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.core.AppUtils;
import app.core.InstallationId;

import app.analytics.model.Location;

import app.activation.ActivationManager;

import app.dialogs.DialogHandler;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.config.StringPassthrough;

import analytics.Analytics;

import app.callback.JsonCallback;

import hk.org.ha.mshr.Setting.MyPreferenceActivity;
import hk.org.ha.view.HAScrollFrame;

import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondPwdRegisterActivity extends BaseActivity {

    /**
     * The buttons are looked up in onCreate and again in bindViews; both lookups return the same
     * views. The click listeners are attached only after bindViews, which is the only place
     * forgotButton is assigned.
     */
    Button submitButton;
    Button forgotButton;
    Button cancelButton;
    Button enableButton;
    Button secondCancelButton;
    /**
     * Raw position code, such as "-2@5@7", from the next2ndPwdPOS extra or the stored
     * next2NdPwdPOS setting. Each extractPosition method replaces it with its NFKC-normalized
     * form.
     */
    String position;
    String pendingRequest;
    Analytics analytics;
    /**
     * Most recent error built by the Submit handler, handed to DialogHandler.showErrorDialog
     * together with the current caller.
     */
    Location errorInfo;
    TextView copyrightView;
    TextView remarkView;
    TextView promptView;
    TextView sensorLabel;
    String deviceId;
    /**
     * NFKC-normalized, passthrough-filtered noAction extra. On Cancel, "1" opens the main view as
     * a fresh task, "2" opens noActionContent as a URI, and any other non-empty value only closes
     * the screen.
     */
    String noAction;
    /**
     * Name of the flow that opened this screen. It is passed to every task and error dialog, and
     * each Submit branch sets it again from its flow field.
     */
    String caller;
    /**
     * Read from the extras only when noAction is "2", so it is null in every other case.
     */
    String noActionContent;
    /**
     * At most one of these three fields is set, by the RegisterFingerprintCaller switch in
     * onCreate. Submit tests them in the order activation, preference, second password, and takes
     * the final branch when none is set.
     */
    String activationCaller;
    String secondPwdCaller;
    String preferenceCaller;
    /**
     * Set to this in onCreate before any listener or task can run; inner callbacks read it through
     * getActivityContext.
     */
    private Context context;
    /**
     * Assigned in onResume and in verifyAndEnableFingerprint. Submit, showKeyboard,
     * verifyPinForRegistration and saveFingerprintPreference use it without looking it up, so they
     * depend on onResume having run.
     */
    private EditText pinEditText;
    private WebView webView;

    /**
     * True means PIN mode: a numeric password input, the PIN variants of the labels, and no
     * parsing of the position code. It is a boxed Boolean read from a setting, so a null stored
     * value would throw when it is unboxed in a test.
     */
    Boolean usePin;
    /**
     * Parameter string from the InputParms extra after StringPassthrough.passthrough. It stays
     * null when the extra is absent, and the no-caller Submit path then sends nothing.
     */
    String inputParams;
    MyApplication app;
    /**
     * Three position tokens parsed from position. Each token is one character, optionally preceded
     * by '-', so Integer.parseInt reads "-2" as -2. The same strings are also the keys looked up
     * in MyApplication.keyedMap.
     */
    String[] positions = new String[3];
    String defaultPosition;
    /**
     * Log tag taken from SecondPwdActivity's simple name; getLogTag returns it to the callbacks.
     */
    private static final String TAG = SecondPwdActivity.class.getSimpleName();
    /**
     * Static, so every instance shares it. onCreate sets it from densityDpi before applyTextSize
     * is called with it.
     */
    private static int screenDensity;


    /**
     * Static accessor that lets the anonymous JSON callbacks reach the outer instance's context
     * field.
     */
    static Context getActivityContext(SecondPwdRegisterActivity activity) {
        return activity.context;
    }

    /**
     * Returns the field exactly as last assigned; it is null until onResume or
     * verifyAndEnableFingerprint has set it.
     */
    static EditText getPinEditText(SecondPwdRegisterActivity activity) {
        return activity.pinEditText;
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Only makes the cyclic progress bar visible. The byte array argument is not read, and every
     * caller in this class passes null.
     */
    private void showSpinner(byte[] fingerprintCryptoObject) {
        findViewById(R.id.progressBar_cyclic).setVisibility(View.VISIBLE);

    }

    /**
     * Reads each label, button text and the disclaimer HTML from stored settings. usePin picks the
     * PIN or password key for the prompt, the forgot button and the disclaimer, so it must be set
     * before this runs.
     */
    private void bindLabels() {
        String remark = (String) PreferenceStore.getSetting(2, "PwPositionRemarkMsg", 4, this).getValue();
        remarkView.setText(remark);
        String enterPwdLabel = usePin ? "EnterMSHRPin" : "EnterESHRPwPosition";
        String promptText = (String) PreferenceStore.getSetting(2, enterPwdLabel, 4, this).getValue();
        promptView.setText(promptText);
        String sensorText = (String) PreferenceStore.getSetting(2, "BiometricSensor", 4, this).getValue();
        sensorLabel.setText(sensorText);
        String submit = (String) PreferenceStore.getSetting(2, "Submit", 4, this).getValue();
        submitButton.setText(submit);
        String cancel = (String) PreferenceStore.getSetting(2, "Cancel", 4, this).getValue();
        cancelButton.setText(cancel);
        String forgotText = usePin ? "ForgotmSHRPin" : "ForgoteSHRPassword";
        String forgotPasswordText = (String) PreferenceStore.getSetting(2, forgotText, 4, this).getValue();
        forgotButton.setText(forgotPasswordText);
        String secondButtonText = (String) PreferenceStore.getSetting(2, "Cancel", 4, this).getValue();
        secondCancelButton.setText(secondButtonText);
        String enableButtonText = (String) PreferenceStore.getSetting(2, "Enable", 4, this).getValue();
        enableButton.setText(enableButtonText);
        String copyright1String = (String) PreferenceStore.getSetting(2, "CopyRight1", 4, this).getValue();
        String copyright2String = (String) PreferenceStore.getSetting(2, "CopyRight2", 4, this).getValue();
        copyrightView.setText(copyright1String + "\n" + copyright2String);

        String disclaimerKey = usePin ? "BiometricDisclaimerPIN" : "BiometricDisclaimer";
        String htmlString = (String) PreferenceStore.getSetting(2, disclaimerKey, 4, getBaseContext()).getValue();
        // Loads the stored HTML directly as the page content, with a null base URL and UTF-8
        // encoding.
        webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);

        // Consuming the long click by returning true, and also turning off long-clickable, keeps
        // the WebView's text-selection menu from opening on the disclaimer.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);



    }

    /**
     * Binds the view fields, applies the stored text through bindLabels, and in password mode
     * parses position into positions. The remark view is hidden even though bindLabels gives it
     * text.
     */
    private void bindViews() {
        submitButton = findViewById(R.id.Submit);
        cancelButton = findViewById(R.id.Cancel);
        forgotButton = findViewById(R.id.forgotButton);
        remarkView = findViewById(R.id.pwRemarkView);
        promptView = findViewById(R.id.enterMshrPinView);
        copyrightView = findViewById(R.id.copyrightView);
        secondCancelButton = findViewById(R.id.secondCancel);
        enableButton = findViewById(R.id.enableButton);
        sensorLabel = findViewById(R.id.sensorLabel);
        webView = findViewById(R.id.webView);
        remarkView.setVisibility(View.GONE);
        bindLabels();

        // Parsing is skipped in PIN mode, so every entry of positions stays null. In password mode
        // the code must be long enough for each charAt used below, or a
        // StringIndexOutOfBoundsException ends onCreate.
        if (!usePin) {
            extractPositionOne();
            extractPositionTwo();
            extractPositionThree();
        }
    }

    // Reads the first requested password position from the position code
    private void extractPositionOne() {
        // Each extract method normalizes again with NFKC, so full-width digits, '@' and '-' become
        // their ASCII forms before any character index is read.
        position = Normalizer.normalize(position, Normalizer.Form.NFKC);
        Character first = position.charAt(0);
        // A leading '-' marks a negative position, and the following character is taken with it.
        // For "-2@5@7", positions[0] becomes "-2"; for "3@5@7" it becomes "3".
        if (Character.toString(first).contains("-")) {
            positions[0] = Character.toString(position.charAt(0)) + Character.toString(position.charAt(1));
        } else {
            positions[0] = Character.toString(position.charAt(0));
        }
    }

    // Reads the second requested password position, which follows an "@" separator
    private void extractPositionTwo() {
        position = Normalizer.normalize(position, Normalizer.Form.NFKC);
        // The first '@' sits at index 2 when the first token is two characters long, and at index
        // 1 when it is one. Index 2 is tried first.
        Character third = position.charAt(2);
        // Example "-2@5@7": index 2 is '@' and index 3 is '5', so positions[1] is "5". For
        // "-2@-4@7" the '-' at index 3 makes it "-4".
        if (Character.toString(third).contains("@")) {
            Character fourth = position.charAt(3);
            if (Character.toString(fourth).contains("-")) {
                positions[1] = Character.toString(position.charAt(3)) + Character.toString(position.charAt(4));
            } else {
                positions[1] = Character.toString(position.charAt(3));
            }
        } else {
            // Example "3@-4@7": index 2 is '-', index 1 is '@' and index 2 is '-', so positions[1]
            // becomes "-4". If neither index holds '@', positions[1] keeps its previous value.
            Character first = position.charAt(1);
            if (Character.toString(first).contains("@")) {
                Character second = position.charAt(2);
                if (Character.toString(second).contains("-")) {
                    positions[1] = Character.toString(position.charAt(2)) + Character.toString(position.charAt(3));
                } else {
                    positions[1] = Character.toString(position.charAt(2));
                }
            }
        }
    }

    // Reads the third requested password position, which follows the second "@" separator
    private void extractPositionThree() {
        position = Normalizer.normalize(position, Normalizer.Form.NFKC);
        // The second '@' can sit at index 3, 4 or 5, depending on how many characters the first
        // two tokens take. The checks probe those indexes in that order.
        Character fourth = position.charAt(3);
        // Example "3@4@5": index 3 is '@' and index 4 is '5', so the last else gives positions[2]
        // = "5". For "3@4@-5", index 4 is '-' and the result is "-5".
        if (Character.toString(fourth).contains("@")) {
            Character fifth = position.charAt(4);
            if (Character.toString(fifth).contains("-")) {
                positions[2] = Character.toString(position.charAt(4)) + Character.toString(position.charAt(5));
            } else if (Character.toString(fifth).contains("@")) {
                positions[2] = Character.toString(position.charAt(5));
            } else {
                positions[2] = Character.toString(position.charAt(4));
            }
        } else {
            // Example "-2@5@7" or "3@-4@7": index 3 is not '@' but index 4 is, so the token starts
            // at index 5 and positions[2] is "7".
            Character fifth = position.charAt(4);
            if (Character.toString(fifth).contains("@")) {
                Character sixth = position.charAt(5);
                if (Character.toString(sixth).contains("-")) {
                    positions[2] = Character.toString(position.charAt(5)) + Character.toString(position.charAt(6));
                } else {
                    positions[2] = Character.toString(position.charAt(5));
                }
            } else {
                // Example "-2@-4@-7": the second '@' is at index 5, so the token starts at index 6
                // and positions[2] is "-7". If no '@' is found at index 3, 4 or 5, positions[2] is
                // left unchanged.
                Character sixth = position.charAt(5);
                if (Character.toString(sixth).contains("@")) {
                    if (Character.toString(position.charAt(6)).contains("-")) {
                        positions[2] = Character.toString(position.charAt(6)) + Character.toString(position.charAt(7));
                    } else {
                        positions[2] = Character.toString(position.charAt(6));
                    }
                }
            }
        }
    }

    /**
     * Registers fingerprint login with the entered password
     *
     * @param showAnimation
     */
    public void verifyAndEnableFingerprint(boolean showAnimation) {
        // When true, it looks up the entry field again and sends the whole entry to
        // RegisterTouchIdTask. When false, nothing is sent and only the spinner appears.
        if (showAnimation) {
            pinEditText = findViewById(R.id.pinEditText);
            String password = pinEditText.getText().toString();
            RegisterTouchIdTask task = new RegisterTouchIdTask(context, password, "MyPreferenceActivity", "Y", new JsonCallback() {
                @Override
                public void onResult(JSONObject response) {

                    try {
                        // Only an isSuccess of "Y" changes state: the EnableFingerPrint flag and
                        // the returned epw value are stored, then the screen finishes. Any other
                        // value leaves the settings alone and the screen open. A missing key
                        // throws JSONException, which is only logged.
                        if (response.getString("isSuccess").equals("Y")) {
                            String encryptedPwd = response.getString("epw");
                            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", true), 2, getActivityContext(SecondPwdRegisterActivity.this));
                            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EncryptSecondPwd", encryptedPwd), 1, getActivityContext(SecondPwdRegisterActivity.this));
                            finish();

                        }

                    } catch (JSONException ex) {
                        AppUtils.logError(ex.toString());
                    }


                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showSpinner(null);
        }

    }

    /**
     * Verify second password for registration
     * @param showAnimation
     */
    public void verifyPinForRegistration(boolean showAnimation) {
        // Builds a three-character answer from the entry using positions and sends it with
        // SecondPwdTask, then registers the full entry through RegisterTouchIdTask. In PIN mode
        // positions holds nulls, and Integer.parseInt(null) throws NumberFormatException.
        if (showAnimation) {
            String password = pinEditText.getText().toString();
            // Copied to a final local so the nested callback can still send the full entry after
            // this method returns.
            final String pin = password;
            String input = "";

            // Positions are 1-based, so position n picks password.substring(n - 1, n). A negative
            // first position counts from the end, like the other two.
            if (Integer.parseInt(positions[0]) < 0) {
                // Example: for the entry "abcdef" and positions[0] "-2", the length is 6 and |−2|
                // is 2, so substring(4, 5) gives "e", the second character from the end.
                input = input + password.substring(password.length() - Math.abs(Integer.parseInt(positions[0])), password.length() - Math.abs(Integer.parseInt(positions[0])) + 1);
            } else {
                // Example: positions[0] "3" gives substring(2, 3) = "c" from "abcdef". A position
                // past the end of the entry, or 0, makes substring throw
                // StringIndexOutOfBoundsException.
                input = input + password.substring(Integer.parseInt(positions[0]) - 1, Integer.parseInt(positions[0]));
            }

            if (Integer.parseInt(positions[1]) < 0) {
                input = input + password.substring(password.length() - Math.abs(Integer.parseInt(positions[1])), password.length() - Math.abs(Integer.parseInt(positions[1])) + 1);
            } else {
                input = input + password.substring(Integer.parseInt(positions[1]) - 1, Integer.parseInt(positions[1]));
            }

            if (Integer.parseInt(positions[2]) < 0) {
                input = input + password.substring(password.length() - Math.abs(Integer.parseInt(positions[2])), password.length() - Math.abs(Integer.parseInt(positions[2])) + 1);
            } else {
                input = input + password.substring(Integer.parseInt(positions[2]) - 1, Integer.parseInt(positions[2]));
            }

            // When SecondPwdTask delivers its response, this callback starts RegisterTouchIdTask
            // without looking at that response. The two tasks therefore run one after the other,
            // never at the same time.
            SecondPwdTask task = new SecondPwdTask(this, input, caller, new JsonCallback() {
                @Override
                public void onResult(JSONObject response) {

                    RegisterTouchIdTask task = new RegisterTouchIdTask(SecondPwdRegisterActivity.getActivityContext(SecondPwdRegisterActivity.this), pin, "MyPreferenceActivity", "Y", new JsonCallback() {
                        @Override
                        public void onResult(JSONObject response) {

                            try {
                                // On success the two settings are written before MSHRViewActivity
                                // starts, so that screen can see the fingerprint login already
                                // enabled. This screen then finishes.
                                if (response.getString("isSuccess").equals("Y")) {
                                    String encryptedPwd = response.getString("epw");

                                    PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", true), 2, getActivityContext(SecondPwdRegisterActivity.this));
                                    PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EncryptSecondPwd", encryptedPwd), 1, getActivityContext(SecondPwdRegisterActivity.this));
                                    Intent mshrViewIntent = new Intent(SecondPwdRegisterActivity.this, MSHRViewActivity.class);
                                    SecondPwdRegisterActivity.this.startActivity(mshrViewIntent);
                                    finish();

                                }

                            } catch (JSONException ex) {
                                AppUtils.logError(ex.toString());
                            }



                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, usePin);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showSpinner(null);
        }
    }

    public void reshowKeyboard() {
        showKeyboard();
    }

    /**
     * Focuses the entry field and forces the soft keyboard open. toggleSoftInput flips the
     * keyboard's state, so calling it while the keyboard is already showing can hide it.
     * pinEditText must already be set.
     */
    public void showKeyboard() {
        pinEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void openCorpPwdActivity() {
        // Starts CorpPwdActivity for a result under its own requestCode, so that onActivityResult
        // can recognize the reply.
        Intent intent = new Intent(this, CorpPwdActivity.class);
        intent.putExtra("fromActivity", "SecondPwdActivity");
        startActivityForResult(intent, CorpPwdActivity.requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from CorpPwdActivity closes this screen; any other result, such as the
        // user backing out, leaves it open.
        if (requestCode == CorpPwdActivity.requestCode && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling and the analytics event, an activation caller reopens
        // the main view as a new task with the old stack cleared. A preference caller reopens the
        // preferences screen instead. onCreate sets at most one of these fields, so at most one
        // branch runs.
        super.onBackPressed();
        analytics.logEvent("A9002", "00001", "", caller);
        finish();
        if (this.activationCaller != null) {
            Intent intent = new Intent(SecondPwdRegisterActivity.this, MSHRViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        }
        if (this.preferenceCaller != null) {
            Intent preferenceIntent = new Intent(SecondPwdRegisterActivity.this, MyPreferenceActivity.class);
            startActivity(preferenceIntent);
            finish();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity_second_pwd);
        // Must be assigned before any listener or task below can reach getActivityContext.
        context = this;

        // Two scroll views take turns being visible. The main one shows first; the alternate one
        // appears when the Enable button is tapped, or straight away for a SecondPwdActivity
        // caller.
        final ScrollView altScrollView = findViewById(R.id.alt_scroll_view);
        altScrollView.setBackgroundColor(getResources().getColor(R.color.hashrBgColor));
        altScrollView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.hashrBgColor));
        altScrollView.setVisibility(View.GONE);

        final ScrollView mainScrollView = findViewById(R.id.main_scroll_view);
        mainScrollView.setBackgroundColor(getResources().getColor(R.color.hashrBgColor));
        mainScrollView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.hashrBgColor));
        mainScrollView.setVisibility(View.VISIBLE);
        final RelativeLayout pinLayout = (RelativeLayout) findViewById(R.id.pinLayout);
        HAScrollFrame.addIconViews(this, findViewById(R.id.container));
        HAScrollFrame.attachToScrollView(mainScrollView);

        // Case used pin
        usePin = (Boolean) PreferenceStore.getSetting(4, "UsePin", 2, this).getValue();

        // Fall back to PIN when no password positions are available
        if (!usePin && getIntent().getStringExtra("next2ndPwdPOS") == null) {
            // The stored code is checked only when the intent carries no next2ndPwdPOS. An empty
            // stored code switches to PIN mode, which also keeps bindViews from indexing into an
            // empty position string.
            if (((String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, this).getValue()).isEmpty()) {
                usePin = true;
            }
        }

        SecondPwdRegisterActivity.screenDensity=getResources().getDisplayMetrics().densityDpi;
        TextView mTextView=(TextView) findViewById(R.id.enterMshrPinView);
        applyTextSize(mTextView, screenDensity, BaseActivity.ListItemType.activationAndSwdText);

        // These lookups run before bindViews, which finds the same views again, so the text sizes
        // set here stay in effect.
        cancelButton = (Button) findViewById(R.id.Cancel);
        applyTextSize(cancelButton, screenDensity, BaseActivity.ListItemType.activationAndSwdText);

        submitButton =(Button) findViewById(R.id.Submit);
        applyTextSize(submitButton, screenDensity, BaseActivity.ListItemType.activationAndSwdText);

        secondCancelButton =(Button) findViewById(R.id.secondCancel);
        applyTextSize(secondCancelButton, screenDensity, BaseActivity.ListItemType.activationAndSwdText);

        enableButton =(Button)findViewById(R.id.enableButton);
        applyTextSize(enableButton, screenDensity, BaseActivity.ListItemType.activationAndSwdText);

        final ImageButton fingerprintButton = findViewById(R.id.fingerprintToggleLeft);
        // The fingerprint button appears only when EnableFingerPrint is stored as true. Tapping it
        // opens the dialog in FINGERPRINT state without setting an action.
        if ((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, context).getValue()) {
            fingerprintButton.setVisibility(View.VISIBLE);
            fingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                    dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                    dialogFragment.show(getSupportFragmentManager(), "myFragment");
                    Analytics.logEvent("A9002", "00008", "");
                }
            });
        } else {
            fingerprintButton.setVisibility(View.GONE);
        }

        app = (MyApplication) getApplication();
        new StringPassthrough();

        analytics = new Analytics(SecondPwdRegisterActivity.this);
        Analytics.logEvent("A9002", "00005", "");
        Bundle bundle = getIntent().getExtras();
        // position is assigned only inside this block. With no extras at all it stays null, and in
        // password mode bindViews would then pass null to Normalizer.normalize.
        if (bundle != null) {
            if (bundle.getString("next2ndPwdPOS") != null) {
                position = bundle.getString("next2ndPwdPOS");
            } else {
                defaultPosition = (String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, SecondPwdRegisterActivity.this).getValue();
                position = defaultPosition;
            }
            String defaultDeviceId;
            if (bundle.getString("DeviceID") != null) {

                deviceId = bundle.getString("DeviceID");
            } else {
                defaultDeviceId = (String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, getBaseContext()).getValue();
                deviceId = defaultDeviceId;
            }

            // The extra is normalized with NFKC before passthrough, so comparisons such as
            // equals("2") see ASCII digits even when the extra used full-width ones.
            if (bundle.getString("noAction") != null) {
                noAction = Normalizer.normalize(bundle.getString("noAction"), Normalizer.Form.NFKC);
                noAction = StringPassthrough.passthrough(noAction);

                if (noAction.equals("2") && bundle.getString("noActionContent") != null) {
                    noActionContent = Normalizer.normalize(bundle.getString("noActionContent"), Normalizer.Form.NFKC);
                    noActionContent = StringPassthrough.passthrough(noActionContent);
                }
            }
            if (bundle.getString("InputParms") != null) {

                inputParams = StringPassthrough.passthrough(bundle.getString("InputParms"));
            }

            // For a SecondPwdActivity caller, the PIN layout is hidden and the alternate scroll
            // view shown at once, and the open event is logged a second time.
            if (bundle.getString("RegisterFingerprintCaller") != null) {
                String registerCaller = bundle.getString("RegisterFingerprintCaller");
                if (registerCaller.equals("SecondPwdActivity")) {
                    pinLayout.setVisibility(View.GONE);
                    altScrollView.setVisibility(View.VISIBLE);
                    Analytics.logEvent("A9002", "00005", "");
                }

                // The switch writes the caller into caller and into one flow-specific field. An
                // unknown value sets neither, which sends Submit down its final branch.
                switch (registerCaller) {
                    case "Activation":
                        activationCaller = "Activation";
                        caller = "Activation";
                        break;
                    case "SecondPwdActivity":
                        secondPwdCaller = "SecondPwdActivity";
                        caller = "SecondPwdActivity";
                        break;
                    case "MyPreferenceActivity":
                        preferenceCaller = "MyPreferenceActivity";
                        caller = "MyPreferenceActivity";
                        break;
                    default:
                        break;
                }
            }
        }

        // Must run after usePin and position are set and before the listeners below, because it
        // assigns forgotButton and parses the positions that Submit reads.
        bindViews();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentCaller = SecondPwdRegisterActivity.this.caller;
                Analytics.logEvent("A9002", usePin ? "00013" : "00002", "");
                // An expired activation is reset, and the submit then continues with the same
                // entry.
                ActivationManager activationManager = new ActivationManager(SecondPwdRegisterActivity.this);

                // check is activationExpired or not
                if (activationManager.isActivationExpired()) {
                    activationManager.resetActivation();
                }

                // Both modes reject an empty entry here with the matching re-enter message and
                // return before any flow branch runs. An empty InvalidPinReEnter setting falls
                // back to the bundled string resource.
                if (usePin && SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().toString().isEmpty()) {
                    String errorMessage = "";
                    String msg = PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_pin_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue()).toString();
                    errorMessage += msg;
                    errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                    DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                    dialog.showErrorDialog(errorInfo, caller);
                    return;
                } else if (!usePin && SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().length() == 0) {
                    String invalid2ndPwReEnter = (String) PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue();
                    errorInfo = new Location("A9002", "00003", invalid2ndPwReEnter, "00004", "ErrorMsg=" + invalid2ndPwReEnter);
                    DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                    dialog.showErrorDialog(errorInfo, caller);
                    return;
                }

                // Each caller branch first needs a network connection. Without one, it shows the
                // InternetConnectionFailedMessage dialog with "mSHRView" as the caller and sends
                // nothing.
                if (SecondPwdRegisterActivity.this.activationCaller != null) {
                    if (session.isNetworkConnected()) {
                        caller = SecondPwdRegisterActivity.this.activationCaller;

                        if (usePin && SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().toString().isEmpty()) {
                            String errorMessage = "";
                            String msg = PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_pin_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue()).toString();
                            errorMessage += msg;
                            errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                            DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                            dialog.showErrorDialog(errorInfo, caller);
                            return;
                        }


                        if (!usePin && SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().equals("")) {
                            String errorMessage = "";
                            String msg = PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_2nd_pw_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue()).toString();

                            errorMessage += msg;
                            if (PreferenceStore.getSetting(2, "deviceID", 1, getBaseContext()).getValue().equals("")) {
                                String deviceID = InstallationId.getInstallationId(getBaseContext());
                                // The message ends with the last three characters of the
                                // installation id in brackets; for example, an id ending in "9f2"
                                // adds " [9f2]". An id shorter than three characters would make
                                // substring throw.
                                errorMessage += String.format(" [%s]", deviceID.substring(deviceID.length() - 3, deviceID.length()));
                            } else {
                                String appId = InstallationId.getInstallationId(getBaseContext());
                                errorMessage += String.format(" [%s]", appId.substring(appId.length() - 3, appId.length()));
                            }
                            errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                            DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                            dialog.showErrorDialog(errorInfo, caller);
                        } else {
                            // Sends the full entry, not the positional characters, to
                            // ValidateSecondPwdTask. Its callback never reads the response; it
                            // only chooses which biometric dialog to open.
                            ValidateSecondPwdTask activityTask = new ValidateSecondPwdTask(SecondPwdRegisterActivity.this, SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().toString(), caller, new JsonCallback() {
                                @Override
                                public void onResult(JSONObject response) {
                                    // Below Android 6.0 (M) the callback does nothing, so no
                                    // dialog opens after validation.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                        Boolean showFingerprintDialog = false;
                                        try {

                                            // From API 28 up (above O_MR1), BiometricManager
                                            // decides whether weak biometrics can authenticate.
                                            // Older versions ask FingerprintManager whether
                                            // hardware exists and fingerprints are enrolled.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                                BiometricManager.from(SecondPwdRegisterActivity.this);

                                                if (BiometricManager.from(SecondPwdRegisterActivity.this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                                    showFingerprintDialog = true;
                                                }
                                                // With a usable biometric the dialog opens in
                                                // FINGERPRINT state with an action set. Otherwise it
                                                // opens in PASSWORD state with no action.
                                                BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                                if (showFingerprintDialog) {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                                                    // The activation and preference flows use REISTER
                                                    // (the password or PIN whole is registered; the
                                                    // validation above has logged in), the
                                                    // second-password flow RESET.
                                                    dialogFragment.setAction(BiometricDialogFragment.Action.REISTER);
                                                } else {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                                }
                                                dialogFragment.show(getSupportFragmentManager(), "myFragment");
                                            } else {
                                                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                                                if (fingerprintManager.isHardwareDetected()) {
                                                    if (fingerprintManager.hasEnrolledFingerprints()) {
                                                        showFingerprintDialog = true;

                                                    }
                                                }
                                                BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                                if (showFingerprintDialog) {

                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                                                    dialogFragment.setAction(BiometricDialogFragment.Action.REISTER);
                                                } else {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                                }
                                                dialogFragment.show(getSupportFragmentManager(), "myFragment");
                                            }
                                        } catch (Exception e) {
                                            String TAG = SecondPwdRegisterActivity.getLogTag();
                                            String logMsg = e.getLocalizedMessage();
                                            BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                            dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                            dialogFragment.show(SecondPwdRegisterActivity.this.getSupportFragmentManager(), "myFragment");
                                        }

                                        // Logged once the dialog has been shown, whichever state
                                        // it opened in.
                                        Analytics.logEvent("A9002", "00008", "");

                                    }
                                }
                            }, usePin);
                            activityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
                        Location errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);
                        DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                        dialog.showErrorDialog(errorInfo, "mSHRView");
                    }
                } else if (SecondPwdRegisterActivity.this.preferenceCaller != null) {
                    if (session.isNetworkConnected()) {
                        // Same steps as the activation branch, with caller taken from
                        // preferenceCaller and the REISTER action for a usable biometric.
                        caller = SecondPwdRegisterActivity.this.preferenceCaller;

                        if (usePin && SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().toString().isEmpty()) {
                            String errorMessage = "";
                            String msg = PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_pin_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue()).toString();
                            errorMessage += msg;
                            errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                            DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                            dialog.showErrorDialog(errorInfo, caller);
                            return;
                        }

                        if (!usePin && SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().equals("")) {
                            String errorMessage = "";
                            String msg = PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_2nd_pw_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue()).toString();

                            errorMessage += msg;
                            if (PreferenceStore.getSetting(2, "deviceID", 1, getBaseContext()).getValue().equals("")) {
                                String deviceID = InstallationId.getInstallationId(getBaseContext());
                                errorMessage += String.format(" [%s]", deviceID.substring(deviceID.length() - 3, deviceID.length()));
                            } else {
                                String appId = InstallationId.getInstallationId(getBaseContext());
                                errorMessage += String.format(" [%s]", appId.substring(appId.length() - 3, appId.length()));
                            }
                            errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                            DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                            dialog.showErrorDialog(errorInfo, caller);
                        } else {
                            ValidateSecondPwdTask activityTask = new ValidateSecondPwdTask(SecondPwdRegisterActivity.this, SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().toString(), caller, new JsonCallback() {
                                @Override
                                public void onResult(JSONObject response) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                        Boolean showFingerprintDialog = false;
                                        try {
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                                BiometricManager.from(SecondPwdRegisterActivity.this);

                                                if (BiometricManager.from(SecondPwdRegisterActivity.this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                                    showFingerprintDialog = true;
                                                }
                                                BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                                if (showFingerprintDialog) {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                                                    dialogFragment.setAction(BiometricDialogFragment.Action.REISTER);
                                                } else {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                                }
                                                dialogFragment.show(getSupportFragmentManager(), "myFragment");
                                            } else {
                                                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                                                if (fingerprintManager.isHardwareDetected()) {
                                                    if (fingerprintManager.hasEnrolledFingerprints()) {
                                                        showFingerprintDialog = true;
                                                    }

                                                }
                                                BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                                if (showFingerprintDialog) {

                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                                                    dialogFragment.setAction(BiometricDialogFragment.Action.REISTER);
                                                } else {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                                }
                                                dialogFragment.show(getSupportFragmentManager(), "myFragment");
                                            }
                                        } catch (Exception e) {
                                            BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                            dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                            dialogFragment.show(SecondPwdRegisterActivity.this.getSupportFragmentManager(), "myFragment");
                                        }

                                        Analytics.logEvent("A9002", "00008", "");
                                    }
                                }
                            }, usePin);
                            activityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
                        Location errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);
                        DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                        dialog.showErrorDialog(errorInfo, "mSHRView");
                    }
                } else if (SecondPwdRegisterActivity.this.secondPwdCaller != null) {
                    if (session.isNetworkConnected()) {
                        // Same steps as the branches above, except that a usable biometric gets
                        // Action.RESET.
                        caller = SecondPwdRegisterActivity.this.secondPwdCaller;

                        if (usePin && SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().toString().isEmpty()) {
                            String errorMessage = "";
                            String msg = PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_pin_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue()).toString();
                            errorMessage += msg;
                            errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                            DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                            dialog.showErrorDialog(errorInfo, caller);
                            return;
                        }

                        if (SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().equals("")) {
                            String errorMessage = "";
                            String msg = PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_2nd_pw_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue()).toString();

                            errorMessage += msg;
                            if (PreferenceStore.getSetting(2, "deviceID", 1, getBaseContext()).getValue().equals("")) {
                                String deviceID = InstallationId.getInstallationId(getBaseContext());
                                errorMessage += String.format(" [%s]", deviceID.substring(deviceID.length() - 3, deviceID.length()));
                            } else {
                                String appId = InstallationId.getInstallationId(getBaseContext());
                                errorMessage += String.format(" [%s]", appId.substring(appId.length() - 3, appId.length()));
                            }
                            errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                            DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                            dialog.showErrorDialog(errorInfo, caller);
                        } else {
                            ValidateSecondPwdTask activityTask = new ValidateSecondPwdTask(SecondPwdRegisterActivity.this, SecondPwdRegisterActivity.getPinEditText(SecondPwdRegisterActivity.this).getText().toString(), caller, new JsonCallback() {
                                @Override
                                public void onResult(JSONObject response) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                        Boolean showFingerprintDialog = false;
                                        try {
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                                BiometricManager.from(SecondPwdRegisterActivity.this);

                                                if (BiometricManager.from(SecondPwdRegisterActivity.this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                                    showFingerprintDialog = true;
                                                }
                                                BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                                if (showFingerprintDialog) {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                                                    dialogFragment.setAction(BiometricDialogFragment.Action.RESET);
                                                } else {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                                }
                                                dialogFragment.show(getSupportFragmentManager(), "myFragment");
                                            } else {
                                                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                                                if (fingerprintManager.isHardwareDetected()) {
                                                    if (fingerprintManager.hasEnrolledFingerprints()) {
                                                        showFingerprintDialog = true;
                                                    }

                                                }
                                                BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                                if (showFingerprintDialog) {

                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                                                    dialogFragment.setAction(BiometricDialogFragment.Action.RESET);
                                                } else {
                                                    dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                                }
                                                dialogFragment.show(getSupportFragmentManager(), "myFragment");
                                            }
                                        } catch (Exception e) {
                                            BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                                            dialogFragment.setState(BiometricDialogFragment.AuthState.PASSWORD);
                                            dialogFragment.show(getSupportFragmentManager(), "myFragment");
                                        }

                                        Analytics.logEvent("A9002", "00008", "");
                                    }
                                }
                            }, usePin);
                            activityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
                        Location errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);
                        DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                        dialog.showErrorDialog(errorInfo, "mSHRView");
                    }
                } else {
                    // With no known caller, the answer comes from the EditText views held in
                    // MyApplication.keyedMap under the position tokens, for example the keys "-2",
                    // "5" and "7". All three must be non-empty, or the re-enter dialog with the id
                    // suffix is shown.
                    if (!((EditText) MyApplication.keyedMap.get(positions[0])).getText().toString().equals("")
                            && !((EditText) MyApplication.keyedMap.get(positions[1])).getText().toString().equals("")
                            && !((EditText) MyApplication.keyedMap.get(positions[2])).getText().toString().equals("")) {
                        String password = "";
                        password += ((EditText) MyApplication.keyedMap.get(positions[0])).getText().toString();
                        password += ((EditText) MyApplication.keyedMap.get(positions[1])).getText().toString();
                        // The result is the three box values joined in position order, for example
                        // "e", "c", "e" giving "ece"; it is not the full password.
                        password += ((EditText) MyApplication.keyedMap.get(positions[2])).getText().toString();

                        CryptoHelper helper = new CryptoHelper();

                        if (session.isNetworkConnected()) {
                            // The request is sent only when the InputParms extra set inputParams.
                            // The password is appended to inputParams in place, so the field still
                            // holds it after the call.
                            if (inputParams != null) {
                                inputParams += "&Pw=" + password;

                                GenericCallTask genericCallTask = new GenericCallTask(SecondPwdRegisterActivity.this, inputParams, true);
                                genericCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
                            Location errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);
                            DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                            dialog.showErrorDialog(errorInfo, "mSHRView");
                        }
                    } else {
                        String errorMessage = "";
                        String msg = PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.invalid_2nd_pw_reenter) : Html.fromHtml((String) PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue()).toString();

                        errorMessage += msg;
                        if (PreferenceStore.getSetting(2, "deviceID", 1, getBaseContext()).getValue().equals("")) {
                            String deviceID = InstallationId.getInstallationId(getBaseContext());
                            errorMessage += String.format(" [%s]", deviceID.substring(deviceID.length() - 3, deviceID.length()));
                        } else {
                            String appId = InstallationId.getInstallationId(getBaseContext());
                            errorMessage += String.format(" [%s]", appId.substring(appId.length() - 3, appId.length()));
                        }
                        errorInfo = new Location("A9002", "00003", errorMessage, "00004", "ErrorMsg=" + errorMessage);
                        DialogHandler dialog = new DialogHandler(SecondPwdRegisterActivity.this);
                        dialog.showErrorDialog(errorInfo, caller);
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish() only requests closing the screen, so the rest of this handler still
                // runs and starts the chosen screen.
                Analytics.logEvent("A9002", "00001", "");

                finish();
                hideKeyboard();
                Intent handlerIntent = null;
                // A non-empty noAction takes precedence over the caller. Any value other than "1"
                // or "2" leaves handlerIntent null, so the screen closes without opening anything
                // else.
                if (noAction != null && !noAction.isEmpty()) {
                    if (noAction.equals("1")) {
                        handlerIntent = new Intent(SecondPwdRegisterActivity.this, MSHRViewActivity.class);
                        handlerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else if (noAction.equals("2")) {
                        Uri page = Uri.parse(noActionContent);
                        handlerIntent = new Intent(Intent.ACTION_VIEW, page);
                        handlerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else {
                    // Without noAction, a preference caller goes back to preferences. Every other
                    // case clears the task and opens the main view.
                    if (preferenceCaller != null) {
                        handlerIntent = new Intent(SecondPwdRegisterActivity.this, MyPreferenceActivity.class);
                    } else {
                        handlerIntent = new Intent(SecondPwdRegisterActivity.this, MSHRViewActivity.class);
                        handlerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                }
                if (handlerIntent != null) {
                    startActivity(handlerIntent);
                    finish();
                }
            }
        });
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A9002", "00006", "");
                // Swaps the PIN layout for the alternate scroll view and raises the keyboard.
                // showKeyboard relies on onResume having already set pinEditText.
                pinLayout.setVisibility(View.GONE);
                altScrollView.setVisibility(View.VISIBLE);
                Analytics.logEvent("A9002", "00000", "");
                showKeyboard();
            }
        });
        secondCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A9002", "00007", "");

                Intent changePwdIntent = new Intent();
                // The preference path opens preferences normally. Every other caller opens the
                // main view as a new task with the back stack cleared.
                if (preferenceCaller != null) {
                    changePwdIntent = new Intent(SecondPwdRegisterActivity.this, MyPreferenceActivity.class);
                    finish();

                } else {
                    changePwdIntent = new Intent(SecondPwdRegisterActivity.this, MSHRViewActivity.class);
                    changePwdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(changePwdIntent);
                finish();
            }
        });
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event differs between PIN and password mode; the dialog that
                // follows is the same in both.
                Analytics.logEvent("A9002", usePin ? "00015" : "00014", "");
                final Context context = SecondPwdRegisterActivity.this;
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle((String) PreferenceStore.getSetting(2, "Warning", 4, context).getValue());

                dialog.setMessage((String) PreferenceStore.getSetting(2, "CorpPwWarningMsg", 4, context).getValue());
                String ok = (String) PreferenceStore.getSetting(2, "OK", 4, context).getValue();
                // An empty stored OK label falls back to the R.string.ok resource. A non-empty one
                // is read from the settings a second time.
                ok = ok.isEmpty() ? context.getString(R.string.ok) : (String) PreferenceStore.getSetting(2, "OK", 4, context).getValue();
                dialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEvent("A9002", "00017", "");
                        // Confirming opens CorpPwdActivity for a result, and onActivityResult then
                        // closes this screen on RESULT_OK.
                        openCorpPwdActivity();
                        dialog.cancel();
                    }
                });
                String cancelText = (String) PreferenceStore.getSetting(2, "Cancel", 4, context).getValue();

                dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.logEvent("A9002", "00018", "");
                        dialog.cancel();
                    }
                });
                AlertDialog alert;

                // show it
                alert = dialog.create();
                // show() throws BadTokenException if the activity's window is gone. The exception
                // is logged, and the shown event is then not recorded.
                try {
                    alert.show();
                    Analytics.logEvent("A9002", "00016", "");
                } catch (WindowManager.BadTokenException e) {
                    AppUtils.logError(e.toString());
                }
                // Set after show. Taps outside the dialog do not dismiss it, so the user must pick
                // OK or Cancel.
                alert.setCanceledOnTouchOutside(false);
            }
        });

        // On Android 6.0 and up, if fingerprint login is already enabled and a biometric is
        // usable, the fingerprint dialog opens as soon as the screen is created, with no action
        // set. Any exception in this block is swallowed, and the screen stays on manual entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if ((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, context).getValue()) {

                    Boolean showFingerprintDialog = false;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                        BiometricManager.from(this);

                        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                            showFingerprintDialog = true;
                        }
                    } else {
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                        if (fingerprintManager.isHardwareDetected()) {
                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                showFingerprintDialog = true;
                            }

                        }

                    }

                    if (showFingerprintDialog) {

                        // When a view has focus, the keyboard is hidden and then toggled with
                        // SHOW_FORCED before the dialog is shown.
                        if (getCurrentFocus() != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                        BiometricDialogFragment dialogFragment = new BiometricDialogFragment();
                        dialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                        dialogFragment.show(getSupportFragmentManager(), "myFragment");
                        Analytics.logEvent("A9002", "00008", "");
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden each time the screen leaves the foreground.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching the field here is what makes pinEditText non-null for Submit, showKeyboard and
        // the verify methods. PIN mode gets a numeric password input, and password mode a text
        // password input.
        pinEditText = findViewById(R.id.pinEditText);
        if (usePin) {
            pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            pinEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.pinLayout);
        // Only INVISIBLE raises the keyboard. The Enable button and the SecondPwdActivity caller
        // set pinLayout to GONE, which does not.
        if (layout.getVisibility() == View.INVISIBLE) {
            showKeyboard();
        }
    }

    public void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token, so with no focused view
        // nothing happens.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

    }

    public void saveFingerprintPreference(boolean showAnimation) {
        // Works like verifyAndEnableFingerprint, but uses the existing pinEditText field. On
        // success it also stores DisableFingerPrintalert as true and calls
        // BiometricFlags.setEnabled(true) before finishing.
        if (showAnimation) {
            String password = pinEditText.getText().toString();
            RegisterTouchIdTask task = new RegisterTouchIdTask(context, password, "MyPreferenceActivity", "Y", new JsonCallback() {
                @Override
                public void onResult(JSONObject response) {

                    try {
                        if (response.getString("isSuccess").equals("Y")) {
                            String encryptedPwd = response.getString("epw");
                            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", true), 2, getActivityContext(SecondPwdRegisterActivity.this));
                            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EncryptSecondPwd", encryptedPwd), 1, getActivityContext(SecondPwdRegisterActivity.this));
                            PreferenceStore.writeSetting(1, new PreferenceEntry(false, "DisableFingerPrintalert", true), 2, getApplicationContext());
                            BiometricFlags.setEnabled(true);
                            finish();

                        }

                    } catch (JSONException ex) {
                        AppUtils.logError(ex.toString());
                    }


                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showSpinner(null);
        }

    }

    /**
     * Verify Password using biometric prompt
     *
     * @param showAnimation
     * @param cryptoObject
     */
    public void verifyBiometricPassword(boolean showAnimation, final BiometricPrompt.CryptoObject cryptoObject) {
        // Reads the stored EncryptSecondPwd value and has DecryptPasswordTask return the
        // characters for the current position code, in the current mode. The cryptoObject
        // parameter is not used in this call.
        if (showAnimation) {

            String encryptedPwd = (String) PreferenceStore.getSetting(2, "EncryptSecondPwd", 1, context).getValue();

            DecryptPasswordTask task = new DecryptPasswordTask(this, position, encryptedPwd, caller, usePin, new JsonCallback() {
                @Override
                public void onResult(JSONObject response) {

                    try {
                        // On success the three returned characters are joined in position order;
                        // for example, "e", "c" and "e" give "ece".
                        if (response.getString("isSuccess").equals("Y")) {
                            //adding 1,2,3 positions keyed in password
                            String pw1stPosistion = response.getString("pw1StPosition");
                            String pw2ndPosistion = response.getString("pw2NdPosition");
                            String pw3rdPosistion = response.getString("pw3RdPosition");

                            String password = pw1stPosistion + pw2ndPosistion + pw3rdPosistion;

                            CryptoHelper helper = new CryptoHelper();

                            // Only the activation flow submits the joined characters. For other
                            // callers a successful decrypt does nothing more, and a failure does
                            // nothing at all.
                            if (SecondPwdRegisterActivity.this.activationCaller != null) {
                                caller = SecondPwdRegisterActivity.this.activationCaller;
                                // This SecondPwdTask is built without a callback, so this method
                                // does not act on its result.
                                SecondPwdTask activityTask = new SecondPwdTask(SecondPwdRegisterActivity.this, password, caller, usePin);
                                activityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }


                        }

                    } catch (JSONException ex) {
                        AppUtils.logError(ex.toString());
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } else {

            showSpinner(null);


        }

    }
}
