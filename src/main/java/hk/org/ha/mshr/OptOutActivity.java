/*
 * Lets the user confirm opting out by proving identity either with a PIN typed into one field or
 * with three characters of a second password at positions stored in preferences. onCreate reads
 * the stored positions and the UsePin setting to pick the mode, then setupViews fills the texts
 * and, in position mode, parses positionString into positionKeys, whose keys index the static maps
 * MyApplication.keyedMap (inputs) and MyApplication.valueMap (labels) to enable, label and chain
 * just the three requested inputs. The confirm button validates the entry and passes the
 * getPinValue result to DialogHandler.submitOptOut. The forgot button offers CorpPwdActivity,
 * whose RESULT_OK closes this screen, and a fingerprint button opens a biometric dialog.
 */
package hk.org.ha.mshr;

import app.callback.ActivityCallback;
import app.callback.JsonCallback;

import app.task.DecryptPasswordTask;
import app.task.OptOutTask;
import app.activation.ActivationManager;
import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.FieldFocusWatcher;
import app.core.InstallationId;
import app.dialogs.DialogHandler;
import app.drarevel.TimeoutActivity;
import ui.biometric.BiometricDialogFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import java.text.Normalizer;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OptOutActivity extends TimeoutActivity implements ActivityCallback {
    /**
     * Prefix in positionString marking a position counted from the end; it is kept with its digit
     * as one key such as "-2".
     */
    private final String hyphen = "-";
    /**
     * Separator between positions in positionString.
     */
    private final String maskChar = "@";
    MyApplication app;
    TextView promptView;
    TextView remarkView;
    TextView messageView;
    EditText pinEditText;
    EditText pinInput1;
    EditText pinInput2;
    EditText pinInput3;
    EditText pinInput4;
    EditText pinInput5;
    EditText pinInput6;
    EditText lastTwoPinInput;
    EditText lastPinInput;
    TextView firstLabel;
    TextView secondLabel;
    TextView thirdLabel;
    TextView fourthLabel;
    TextView fifthLabel;
    TextView sixthLabel;
    TextView lastTwoLabel;
    TextView lastLabel;
    LinearLayout pinLayout;
    Button forgotButton;
    Button confirmButton;
    Button cancelButton;
    Location errorResult;
    String positionString;
    /**
     * Keys of the three requested positions, e.g. "1", "3", "-1", filled in order by the three
     * set...KeyPart methods; they match the keys used in keyedMap and valueMap.
     */
    String[] positionKeys = new String[3];
    Context context;
    String deviceId;
    /**
     * True for the single PIN field, false for three-position entry; set in onCreate before
     * setupViews, which reads it.
     */
    Boolean usePin;
    private RelativeLayout fingerprintLayout;
    private ImageButton fingerprintButton;

    /**
     * Stores the labels in the static valueMap under the same keys registerPinInputs uses, so one
     * position key reaches both an input and its label; earlier entries under these keys are
     * replaced.
     */
    private void registerLabels(){
       HashMap<String, TextView> id = MyApplication.valueMap;
        id.put("1", firstLabel);
        id.put("2", secondLabel);
        id.put("3", thirdLabel);
        id.put("4", fourthLabel);
        id.put("5", fifthLabel);
        id.put("6", sixthLabel);
        id.put("-2", lastTwoLabel);
        id.put("-1", lastLabel);
    }
    /**
     * Enables the input for a position key; disableInputs has locked all of them first, so after
     * the loop in setupViews only the three requested inputs accept text. Unknown keys are
     * ignored.
     */
    private void focusPinInput(String key){
        switch (key){
            case "1":
                enableView(pinInput1);
                break;
            case "2":
                enableView(pinInput2);
                break;
            case "3":
                enableView(pinInput3);
                break;
            case "4":
                enableView(pinInput4);
                break;
            case "5":
                enableView(pinInput5);
                break;
            case "6":
                enableView(pinInput6);
                break;
            case "-1":
                enableView(lastPinInput);
                break;
            case "-2":
                enableView(lastTwoPinInput);
                break;
            default:
                break;
        }
    }
    /**
     * Shows the label of a position key after setupViews has hidden all eight; an unknown key
     * leaves every label hidden.
     */
    private void showLabelForKey(String key){
        switch (key) {
            case "1":
                showLabel(firstLabel);
                break;
            case "2":
                showLabel(secondLabel);
                break;
            case "3":
                showLabel(thirdLabel);
                break;
            case "4":
                showLabel(fourthLabel);
                break;
            case "5":
                showLabel(fifthLabel);
                break;
            case "6":
                showLabel(sixthLabel);
                break;
            case "-1":
                showLabel(lastLabel);
                break;
            case "-2":
                showLabel(lastTwoLabel);
                break;
            default:
                break;
        }
    }

    /**
     * Needs registerPinInputs and all three positionKeys done first. Focuses the first requested
     * input and gives each requested input a FieldFocusWatcher, passing the next input to the
     * first two and also the previous one to the second, so the chain follows position order
     * rather than layout order.
     */
    private void attachPinWatchers() {

        HashMap<String, EditText> pinInputs = MyApplication.keyedMap;
        pinInputs.get(positionKeys[0]).requestFocus();
        pinInputs.get(positionKeys[0]).addTextChangedListener(new FieldFocusWatcher(pinInputs.get(positionKeys[0]), pinInputs.get(positionKeys[1])));
        pinInputs.get(positionKeys[1]).addTextChangedListener(new FieldFocusWatcher(pinInputs.get(positionKeys[1]), pinInputs.get(positionKeys[2]), pinInputs.get(positionKeys[0])));
        pinInputs.get(positionKeys[2]).addTextChangedListener(new FieldFocusWatcher(pinInputs.get(positionKeys[2])));

    }

    /**
     * INVISIBLE rather than GONE keeps each label's space, so the row layout does not shift.
     */
    private void hideLabel(TextView label) {
        label.setVisibility(View.INVISIBLE);
    }

    /**
     * PIN mode returns the single field's text; position mode joins the three requested inputs in
     * key order, e.g. "a", "b", "c" under keys 1, 3, -1 gives "abc". Position mode relies on
     * keyedMap and positionKeys set up by setupViews.
     */
    private String getPinValue() {
        String pinValue = "";
        HashMap<String, EditText> pinInputs = MyApplication.keyedMap;
        if (usePin) {
            pinValue = pinEditText.getText().toString();
        } else {
            pinValue = pinInputs.get(positionKeys[0]).getText().toString() + pinInputs.get(positionKeys[1]).getText().toString() + pinInputs.get(positionKeys[2]).getText().toString();
        }
        return pinValue;
    }

    private void showLabel(TextView label) {
        label.setVisibility(View.VISIBLE);
    }

    /**
     * Static route to getPinValue, used by the confirm listener.
     */
    static String readPinValue(OptOutActivity obj) {
        return obj.getPinValue();
    }

    /**
     * Disables every EditText among the touchable views of the position layout so the positions
     * not asked for stay locked; focusPinInput re-enables the requested three afterwards.
     */
    private void disableInputs() {
        LinearLayout vw = findViewById(R.id.layout_pin_edittexts);
        for (View view : vw.getTouchables()) {
            if (view instanceof EditText) {
                ((EditText) view).setEnabled(false);
            }
        }
    }

    private void enableView(View v) {
        v.setEnabled(true);
    }

    /**
     * Each position label shows the preference text stored under its own key.
     */
    private void setLabelTexts() {
        String firstPwdPos = (String) PreferenceStore.getSetting(2, "First", 4, getBaseContext()).getValue();
        String secondPwdPos = (String) PreferenceStore.getSetting(2, "Second", 4, getBaseContext()).getValue();
        String thirdPwdPos = (String) PreferenceStore.getSetting(2, "Third", 4, getBaseContext()).getValue();
        String fourthPwdPos = (String) PreferenceStore.getSetting(2, "Fourth", 4, getBaseContext()).getValue();
        String fifthPwdPos = (String) PreferenceStore.getSetting(2, "Fifth", 4, getBaseContext()).getValue();
        String sixthPwdPos = (String) PreferenceStore.getSetting(2, "Sixth", 4, getBaseContext()).getValue();
        String lastSecondPwdPos = (String) PreferenceStore.getSetting(2, "LastTwo", 4, getBaseContext()).getValue();
        String lastPwdPos = (String) PreferenceStore.getSetting(2, "Last", 4, getBaseContext()).getValue();

        firstLabel.setText(firstPwdPos);
        secondLabel.setText(secondPwdPos);
        thirdLabel.setText(thirdPwdPos);
        fourthLabel.setText(fourthPwdPos);
        fifthLabel.setText(fifthPwdPos);
        sixthLabel.setText(sixthPwdPos);
        lastTwoLabel.setText(lastSecondPwdPos);
        lastLabel.setText(lastPwdPos);
    }

    /**
     * Shows a back arrow and takes the toolbar title from the "Optout" setting instead of the
     * default title.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        TextView tv = toolbar.findViewById(R.id.tool_bar_title);
        String title = (String) PreferenceStore.getSetting(2, "Optout", 4, getBaseContext()).getValue();
        tv.setText(title);
        toolbar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.main_color));
    }
    /**
     * Binds views and fills texts; the prompt and forgot texts depend on usePin. In position mode
     * the order matters: inputs and labels are registered in the shared maps before positionKeys
     * are parsed, all inputs are disabled and all labels hidden before the three requested ones
     * are enabled and shown, and watchers come last.
     */
    private void setupViews() {
        messageView = findViewById(R.id.msgText);
        remarkView = findViewById(R.id.remark);
        promptView = findViewById(R.id.prompt);
        forgotButton = findViewById(R.id.btn_forgot);
        confirmButton = findViewById(R.id.optout_btn);
        cancelButton = findViewById(R.id.cancel_btn);
        messageView.setText(Html.fromHtml((String) PreferenceStore.getSetting(2, "ConfirmToOptoutMessage", 4, getBaseContext()).getValue()));
        remarkView.setText((String) PreferenceStore.getSetting(2, "PwPositionRemarkMsg", 4, getBaseContext()).getValue());
        String prompt = (String) PreferenceStore.getSetting(2, usePin ? "EnterMSHRPin" : "EnterESHRPwPosition", 4, this).getValue();
        promptView.setText(prompt);
        String forget = (String) PreferenceStore.getSetting(2, usePin ? "ForgotmSHRPin" : "ForgoteSHRPassword", 4, getBaseContext()).getValue();
        forgotButton.setText(forget);
        String confirm = (String) PreferenceStore.getSetting(2, "Confirm", 4, getBaseContext()).getValue();
        confirmButton.setText(confirm);
        String cancel = (String) PreferenceStore.getSetting(2, "Cancel", 4, getBaseContext()).getValue();
        cancelButton.setText(cancel);

        // onCreate later replaces this listener with one that also reports the tap and hides the
        // keyboard.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        pinInput1 = findViewById(R.id.pin1);
        pinInput2 = findViewById(R.id.pin2);
        pinInput3 = findViewById(R.id.pin3);
        pinInput4 = findViewById(R.id.pin4);
        pinInput5 = findViewById(R.id.pin5);
        pinInput6 = findViewById(R.id.pin6);
        lastTwoPinInput = findViewById(R.id.pin7);
        lastPinInput = findViewById(R.id.pin8);

        firstLabel = findViewById(R.id.tv_first);
        secondLabel = findViewById(R.id.tv_second);
        thirdLabel = findViewById(R.id.tv_third);
        fourthLabel = findViewById(R.id.tv_fourth);
        fifthLabel = findViewById(R.id.tv_fifth);
        sixthLabel = findViewById(R.id.tv_sixth);
        lastTwoLabel = findViewById(R.id.tv_last_two);
        lastLabel = findViewById(R.id.tv_last);
        // Set Text from preferences
        setLabelTexts();
        pinEditText = findViewById(R.id.pinedittext);
        pinLayout = findViewById(R.id.layout_pin_edittexts);


        //Show content & Hide the content base on the mode used
        pinEditText.setVisibility(usePin ? View.VISIBLE : View.GONE);
        // GONE removes the unused entry mode from the layout; in PIN mode the remark stays
        // invisible but keeps its space.
        pinLayout.setVisibility(usePin ? View.GONE : View.VISIBLE);
        remarkView.setVisibility(usePin ? View.INVISIBLE : View.VISIBLE);


        if (!usePin) {
            disableInputs();
            registerPinInputs();
            registerLabels();
            setFirstKeyPart();
            setSecondKeyPart();
            setThirdKeyPart();
            hideLabel(firstLabel);
            hideLabel(secondLabel);
            hideLabel(thirdLabel);
            hideLabel(fourthLabel);
            hideLabel(fifthLabel);
            hideLabel(sixthLabel);
            hideLabel(lastTwoLabel);
            hideLabel(lastLabel);
            for (String key : positionKeys) {
                focusPinInput(key);
            }
            attachPinWatchers();
            for (String key : positionKeys) {
                showLabelForKey(key);
            }
        }
    }


    // positionString lists the three requested positions separated by '@'; a '-' prefix marks a position counted from the end
    private void setFirstKeyPart() {


        positionString = Normalizer.normalize(positionString, Normalizer.Form.NFKC);

        if (Character.toString(positionString.charAt(0)).contains(hyphen)) {
            positionKeys[0] = Character.toString(positionString.charAt(0)) + Character.toString(positionString.charAt(1));
        } else {
            positionKeys[0] = Character.toString(positionString.charAt(0));
        }
    }

    /**
     * The separator after the first key sits at index 2 when that key has a '-' prefix, else at
     * index 1, and the key right after it is read. For "1@3@-1", index 2 is '3' and index 1 is
     * '@', so the key is "3". If neither index holds '@' the slot keeps its old value.
     */
    private void setSecondKeyPart() {

        positionString = Normalizer.normalize(positionString, Normalizer.Form.NFKC);

        if (Character.toString(positionString.charAt(2)).contains(maskChar)) {
            if (Character.toString(positionString.charAt(3)).contains(hyphen)) {
                positionKeys[1] = Character.toString(positionString.charAt(3)) + Character.toString(positionString.charAt(4));
            } else {
                positionKeys[1] = Character.toString(positionString.charAt(3));
            }
        } else if (Character.toString(positionString.charAt(1)).contains(maskChar)) {
            if (Character.toString(positionString.charAt(2)).contains(hyphen)) {
                positionKeys[1] = Character.toString(positionString.charAt(2)) + Character.toString(positionString.charAt(3));
            } else {
                positionKeys[1] = Character.toString(positionString.charAt(2));
            }
        }
    }

    /**
     * Finds the second separator by checking indexes 3, 4 and 5, which covers first and second
     * keys of one or two characters each, then reads the key after it. "1@3@-1" has '@' at 3 and
     * '-' at 4, giving "-1"; "-2@4@6" has '@' at 4, giving "6"; "-2@-1@6" has '@' at 5, giving
     * "6".
     */
    private void setThirdKeyPart() {
        positionString = Normalizer.normalize(positionString, Normalizer.Form.NFKC);
        if (Character.toString(positionString.charAt(3)).contains(maskChar)) {
            if (Character.toString(positionString.charAt(4)).contains(hyphen)) {
                positionKeys[2] = Character.toString(positionString.charAt(4)) + Character.toString(positionString.charAt(5));
            } else {
                if (Character.toString(positionString.charAt(4)).contains(maskChar)) {
                    positionKeys[2] = Character.toString(positionString.charAt(5));
                } else {

                    positionKeys[2] = Character.toString(positionString.charAt(4));

                }
            }
        } else if (Character.toString(positionString.charAt(4)).contains(maskChar)) {
            if (Character.toString(positionString.charAt(5)).contains(hyphen)) {
                positionKeys[2] = Character.toString(positionString.charAt(5)) + Character.toString(positionString.charAt(6));
            } else {
                positionKeys[2] = Character.toString(positionString.charAt(5));
            }
        } else if (Character.toString(positionString.charAt(5)).contains("@")) {
            positionKeys[2] = Character.toString(positionString.charAt(6));
        }
    }

    /**
     * Puts the eight inputs into the static keyedMap under "1" to "6", "-2" and "-1", replacing
     * any earlier entries under those keys; these are the keys the position parsers produce.
     */
    private void registerPinInputs() {
        HashMap<String, EditText> pinInputs = MyApplication.keyedMap;
        pinInputs.put("1", pinInput1);
        pinInputs.put("2", pinInput2);
        pinInputs.put("3", pinInput3);
        pinInputs.put("4", pinInput4);
        pinInputs.put("5", pinInput5);
        pinInputs.put("6", pinInput6);
        pinInputs.put("-2", lastTwoPinInput);
        pinInputs.put("-1", lastPinInput);
    }

    /**
     * Does nothing when isConfirm is false. Otherwise runs DecryptPasswordTask on the thread pool
     * with positionString and the stored EncryptSecondPwd setting. The callback acts only when
     * isSuccess is "Y": it takes epw in PIN mode or joins the three position fields in order, then
     * submits the opt-out through DialogHandler with this activity as callback. Any other result
     * does nothing here, and JSON errors are logged.
     */
    public void submitPassword(boolean isConfirm) {
        if(isConfirm) {
            String encryptStgth = (String) PreferenceStore.getSetting(2, "EncryptSecondPwd", 1, context).getValue();
            new DecryptPasswordTask(this, this.positionString, encryptStgth, OptOutActivity.class.getSimpleName(), this.usePin, new JsonCallback(){
                @Override
                public void onResult(JSONObject result) {
                    try {
                        if (result.getString("isSuccess").equals("Y")) {
                            String epw;
                            if (OptOutActivity.this.usePin) {
                                epw = result.getString("epw");
                            } else {
                                String pw1St = result.getString("pw1StPosition");
                                String pw2Nd = result.getString("pw2NdPosition");
                                String pw3Rd = result.getString("pw3RdPosition");
                                epw = pw1St + pw2Nd + pw3Rd;
                            }

                            DialogHandler dialogHandler = new DialogHandler(OptOutActivity.this);
                            dialogHandler.setCallback(OptOutActivity.this);
                            dialogHandler.submitOptOut(OptOutActivity.this, epw);
                        }
                    } catch (JSONException e) {
                        AppUtils.logError(e.toString());
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Passes "SecondPwdActivity" as fromActivity; onActivityResult closes this screen when
     * CorpPwdActivity returns RESULT_OK for this request code.
     */
    public void openCorpPwdActivity() {
        Intent intent = new Intent(this, CorpPwdActivity.class);
        intent.putExtra("fromActivity", "SecondPwdActivity");
        this.startActivityForResult(intent, CorpPwdActivity.requestCode);
    }

    /**
     * Runs OptOutTask with the current PIN or position value on the thread pool rather than
     * AsyncTask's serial executor, so it does not queue behind other tasks.
     */
    @Override
    public void checkPin() {
        new OptOutTask(this, getPinValue()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * The passed defaults are ignored; the keyboard is hidden, then a fixed code triple goes to
     * the superclass.
     */
    @Override
    public void submitDefaults(String[] defaults) {
        hideKeyboard();
        super.submitDefaults(new String[]{"A4011", "00003", ""});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request or result leaves the screen open.
        if (requestCode == CorpPwdActivity.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optout);
        context = this;
        // Initialize variables first
        app = (MyApplication) getApplication();
        // positionString must be set here, before setupViews parses it.
        String next2NdPwdPOS = positionString = (String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, this).getValue();
        super.submitRequest("A4011", "00000", "");
        String deviceID = (String) PreferenceStore.getSetting(2, "deviceID", 1, this).getValue();

        Boolean showPinEditText = (Boolean) PreferenceStore.getSetting(4, "UsePin", 2, this).getValue();
        usePin = showPinEditText;
        // When position mode is chosen but no positions are stored, fall back to PIN mode so the
        // position parsers never index an empty string.
        if (!showPinEditText && next2NdPwdPOS.isEmpty()) {
            usePin = true;
        }
        deviceId = deviceID;
        // usePin is settled before these calls, since setupViews reads it.
        setupToolbar();
        setupViews();
        fingerprintLayout = findViewById(R.id.linearLayout_fingerPrint);
        fingerprintButton = findViewById(R.id.imageButton_fingerSensor);
        // The fingerprint row shows only when the EnableFingerPrint setting is true.
        if ((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, this).getValue()) {
            fingerprintLayout.setVisibility(View.VISIBLE);
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }
        String currentLanguage = MyApplication.getUserPref(context);
        ImageView imageView = findViewById(R.id.imageButton_fingerSensor);
        // Only "en" gets the English image; "zh" and every other language use the default one.
        if (currentLanguage.equals("zh")) {
            imageView.setImageResource(R.drawable.regi_imm_close_hb);
        } else if (currentLanguage.equals("en")) {
            imageView.setImageResource(R.drawable.regi_imm_close_hb_en);
        } else {
            imageView.setImageResource(R.drawable.regi_imm_close_hb);
        }

        this.fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 the tap does nothing. From API 28 canAuthenticate must succeed. On
                // 23 to 27 the device needs fingerprint hardware and an enrolled fingerprint. Any
                // failed check returns without a dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (Build.VERSION.SDK_INT > 27) {
                            BiometricManager.from(OptOutActivity.this);
                            if (BiometricManager.from(OptOutActivity.this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                                return;
                            }
                        } else {
                            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                            if (!fingerprintManager.isHardwareDetected()) {
                                return;
                            }
                            if (!fingerprintManager.hasEnrolledFingerprints()) {
                                return;
                            }
                        }
                        // Reached only once the checks above pass; opens the biometric dialog with
                        // the LOGOUT action in fingerprint state.
                        BiometricDialogFragment biometricDialogFragment = new BiometricDialogFragment();
                        biometricDialogFragment.setAction(BiometricDialogFragment.Action.LOGOUT);
                        biometricDialogFragment.setState(BiometricDialogFragment.AuthState.FINGERPRINT);
                        biometricDialogFragment.show(OptOutActivity.this.getSupportFragmentManager(), "myFragment");
                    } catch (Exception e) {
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode-dependent code is reported before validation, so rejected attempts are
                // reported too.
                submitRequest("A4011", usePin ? "00013" : "00002", "");
                ActivationManager am = new ActivationManager(OptOutActivity.this);
                // An expired activation clears the fail counts before this attempt is checked.
                if (am.isActivationExpired()) {
                    am.resetFailCounts();
                }
                if (usePin) {
                    // An empty PIN shows an error dialog and stops. Its text is the
                    // InvalidPinReEnter setting flattened from HTML, or the bundled
                    // main_invalid_pin string when that setting is empty.
                    if (pinEditText.getText().toString().isEmpty()) {
                        // Invalid pin-code

                        String errMsg = PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue().equals("") ? getResources().getString(R.string.main_invalid_pin) : Html.fromHtml((String) PreferenceStore.getSetting(2, "InvalidPinReEnter", 4, getBaseContext()).getValue()).toString();
                        errorResult = new Location("A4011", "00003", errMsg, "00004", "ErrorMsg=" + errMsg);
                        new DialogHandler(OptOutActivity.this).showErrorDialog(errorResult, OptOutActivity.class.getSimpleName());
                        return;
                    }
                } else {
                    HashMap<String, EditText> pinInputs = MyApplication.keyedMap;
                    // Reads the three requested inputs through positionKeys; if any of them is
                    // empty, an error dialog is shown and the listener stops.
                    String textFirstPOS = pinInputs.get(positionKeys[0]).getText().toString();
                    textFirstPOS = Normalizer.normalize(textFirstPOS, Normalizer.Form.NFKC);
                    String textSecondPOS = pinInputs.get(positionKeys[1]).getText().toString();
                    textSecondPOS = Normalizer.normalize(textSecondPOS, Normalizer.Form.NFKC);
                    String textThirdPOS = pinInputs.get(positionKeys[2]).getText().toString();
                    textThirdPOS = Normalizer.normalize(textThirdPOS, Normalizer.Form.NFKC);


                    if (textFirstPOS.isEmpty() || textFirstPOS.length() < 0
                            || textSecondPOS.isEmpty() || textSecondPOS.length() < 0
                            || textThirdPOS.isEmpty() || textThirdPOS.length() < 0) {
                        // The message gets the last three characters of the installation id in
                        // brackets appended, e.g. an id ending in "9f2" adds " [9f2]"; the id must
                        // have at least three characters.
                        String errMsg = Html.fromHtml((String) PreferenceStore.getSetting(2, "Invalid2ndPwReEnter", 4, getBaseContext()).getValue()).toString();

                        if (PreferenceStore.getSetting(2, "deviceID", 1, getBaseContext()).getValue().equals("")) {
                            String uuidS = InstallationId.getInstallationId(getBaseContext());
                            errMsg = errMsg + " " + String.format("[%s]", uuidS.substring(uuidS.length() - 3, uuidS.length()));
                        } else {
                            String uuidS = InstallationId.getInstallationId(getBaseContext());
                            errMsg = errMsg + " " + String.format("[%s]", uuidS.substring(uuidS.length() - 3, uuidS.length()));
                        }
                        errorResult = new Location("A4011", "00004", errMsg, "00005", "ErrorCde=E00001;ErrorMsg=" + errMsg);
                        new DialogHandler(OptOutActivity.this).showErrorDialog(errorResult, OptOutActivity.class.getSimpleName());
                        return;
                    }
                }

                // Both modes submit the readPinValue result, the PIN or the three joined
                // characters, with this activity registered as the DialogHandler callback.
                DialogHandler dialogHandler = new DialogHandler(OptOutActivity.this);
                dialogHandler.setCallback(OptOutActivity.this);
                dialogHandler.submitOptOut(OptOutActivity.this, readPinValue(OptOutActivity.this));
            }
        });

        // Replaces the cancel listener set in setupViews; this one also reports the tap and hides
        // the keyboard before closing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRequest("A4011", "00001", "");
                hideKeyboard();
                finish();
            }
        });

        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports a code for the mode, then asks the user to confirm before
                // CorpPwdActivity is opened.
                submitRequest("A4011", usePin ? "00015" : "00014", "");
                Context context = OptOutActivity.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String title = (String) PreferenceStore.getSetting(2, "Warning", 4, context).getValue();
                String message = (String) PreferenceStore.getSetting(2, "CorpPwWarningMsg", 4, context).getValue();
                String ok = (String) PreferenceStore.getSetting(2, "OK", 4, context).getValue();
                // An empty OK setting falls back to the bundled ok string.
                if (ok.isEmpty()) {
                    ok = context.getString(R.string.ok);
                }
                String cancel = (String) PreferenceStore.getSetting(2, "Cancel", 4, context).getValue();
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitRequest("A4011", "00017", "");
                        openCorpPwdActivity();
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitRequest("A4011", "00018", "");
                        dialog.cancel();
                    }
                });
                Dialog dialog = builder.create();
                // show throws BadTokenException when the activity window is no longer valid; the
                // shown code is reported only after a successful show.
                try {
                    dialog.show();
                    submitRequest("A4011", "00016", "");
                } catch (WindowManager.BadTokenException e) {
                    AppUtils.logError(e.toString());
                }
                // Taps outside the dialog do not dismiss it.
                dialog.setCanceledOnTouchOutside(false);
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
    }


    /**
     * Hides the soft keyboard for the focused view; does nothing when no view has focus.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
