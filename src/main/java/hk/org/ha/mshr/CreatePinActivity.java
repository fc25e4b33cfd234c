/*
 * Lets the user set a PIN by typing it twice, then hands it to one of two background tasks, or
 * leaves through Cancel. onCreate reads the launch extras into fields, binds and labels the views,
 * and wires both buttons. The Submit listener later reads fromActivity, inputParms and loginToken
 * from those fields, and the Cancel listener reads noAction and noActionContent. A PIN passes only
 * when both entries match and it has at least minPinLength characters; otherwise an error dialog
 * shows a localized message. Each screen open and button tap is reported through the inherited
 * submitRequest with screen code A1401 and its own event code.
 */
package hk.org.ha.mshr;

import app.drarevel.BaseActivity;

import app.task.CreatePinTask;
import app.task.GenericCallTask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.init.AppInitializer;

import app.config.PreferenceStore;
import app.analytics.model.Location;
import app.dialogs.DialogHandler;

public class CreatePinActivity extends BaseActivity {

    Context activityContext;
    private final int minPinLength = 8; // minimum pin length of 8 characters
    String inputParms;
    EditText pinInput;
    EditText confirmPinInput;
    TextView retypePinLabel;
    TextView createPinTitle;
    TextView createMshrPinLabel;
    Button cancelButton;
    CreatePinTask pinTask;
    Location errorInfo;
    TextView copyrightText;
    Button submitButton;
    String fromActivity;
    private final String loginTokenKey = "loginToken";
    String loginToken;
    public static int requestCode = 100;
    MyApplication myApplication;
    String noAction;
    String noActionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer.initialize(getApplication());

        setContentView(R.layout.activity_createpin);

        activityContext = this;

        myApplication = (MyApplication) this.getApplication();

        submitRequest("A1401", "00000", ""); /* Open or Navigate to Screen */

        // Views must be bound before localizeTexts and the listener setup below, which call
        // methods on these fields and would throw NullPointerException if they were still null.
        bindViews();

        // noAction is kept only when the extra is present and non-null; noActionContent is read
        // only for mode "2", the one mode that later uses it as a URI.
        if (this.getIntent().hasExtra("noAction") && this.getIntent().getStringExtra("noAction") != null) {

            noAction = this.getIntent().getStringExtra("noAction");

            if (noAction.equals("2") && this.getIntent().hasExtra("noActionContent")) {

                noActionContent = this.getIntent().getStringExtra("noActionContent");

            }
        }

        if (this.getIntent().hasExtra("InputParms")) {

            inputParms = this.getIntent().getStringExtra("InputParms");

        }

        // A missing or null token becomes an empty string, so CreatePinTask always receives a
        // non-null value.
        if (this.getIntent().hasExtra(loginTokenKey) && this.getIntent().getStringExtra(loginTokenKey) != null) {
            loginToken = this.getIntent().getStringExtra(loginTokenKey);
        } else {
            loginToken = "";
        }
        // fromActivity stays null when the extra is absent; Submit compares it with "GenericCall"
        // to choose the task.
        if (getIntent().getStringExtra("fromActivity") != null) {
            fromActivity = this.getIntent().getStringExtra("fromActivity");
        } else {
            fromActivity = null;
        }

        localizeTexts();

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitRequest("A1401", "00002", ""); /* Click on Button */

                String pin = pinInput.getText().toString();
                String confirmPin = confirmPinInput.getText().toString();

                // Example: "abcd1234" in both boxes has length 8 and passes; "abc123" twice fails
                // the length test, and "abcd1234" against "abcd1235" fails the match.
                if (pin.equals(confirmPin) && pin.length() >= minPinLength) { // minimum pin length must be 8 characters

                    if (fromActivity.equals("GenericCall")) {

                        // The PIN is appended to the caller's parameter string as a Pw field, e.g.
                        // inputParms "X=1" becomes "X=1&Pw=abcd1234".
                        String requestParms = inputParms + "&" + "Pw=" + pin;

                        GenericCallTask task = new GenericCallTask(CreatePinActivity.this, requestParms, true);
                        task.setUsePin(true);
                        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
                        // instead of queuing on the serial default executor, and this listener
                        // returns at once.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {

                        /* From Corp PWD screen*/
                        pinTask = new CreatePinTask(CreatePinActivity.this, fromActivity, pin, confirmPin, "", loginToken);
                        // Every other origin gets CreatePinTask, which receives both entries, the
                        // origin tag and the login token.
                        pinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {

                    // The mismatch key is the default and a short PIN overrides it, so "abc"
                    // against "xyz" reports the length error rather than the mismatch.
                    String invalidPinErrorMessageKey = "MSHRPinNotMatch";

                    if (pin.length() < minPinLength) {
                        invalidPinErrorMessageKey = "InvalidPinRLength";
                    }

                    // An empty stored text falls back to the bundled MSHRPinNotMatch string,
                    // whichever key was chosen; otherwise the stored HTML is rendered to plain
                    // text.
                    String finalString;

                    //get the string of the invalid pin message
                    if (PreferenceStore.getSetting(2, invalidPinErrorMessageKey, 4, getBaseContext()).getValue().equals("")) {
                        finalString = getResources().getString(R.string.MSHRPinNotMatch);
                    } else {
                        finalString = Html.fromHtml((String) PreferenceStore.getSetting(2, invalidPinErrorMessageKey, 4, getBaseContext()).getValue()).toString();
                    }

                    // The same message is both the dialog text and the ErrorMsg detail.
                    errorInfo = new Location("A1401", "00003", finalString, "00004", "ErrorMsg=" + finalString);

                    DialogHandler dh = new DialogHandler(CreatePinActivity.this);
                    dh.showErrorDialog(errorInfo, "CorpPwd");

                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitRequest("A1401", "00001", ""); /* Click on Button */
                CreatePinActivity.this.finish();
                CreatePinActivity.this.hideKeyboard();
                Intent intent = null;
                // Without a noAction mode, or with mode "2" but no content, intent stays null and
                // Cancel only finishes this screen.
                if (noAction != null && !noAction.isEmpty()) {
                    if (noAction.equals("1")) {
                        // NEW_TASK with CLEAR_TASK starts the destination in a fresh task with the
                        // earlier activities of that task removed.
                        intent = new Intent(CreatePinActivity.this, MSHRViewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    } else if (noAction.equals("2") && noActionContent != null) {
                        Uri urlIntent;

                        // Mode "2" hands the stored string to whatever app handles ACTION_VIEW for
                        // that URI.
                        urlIntent = Uri.parse(noActionContent);
                        intent = new Intent(android.content.Intent.ACTION_VIEW, urlIntent);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    }

                }


                if (intent != null) {
                    startActivity(intent);
                    // finishAffinity also finishes the activities below this one that share its
                    // affinity, so Back cannot return to them.
                    finishAffinity();
                }


            }
        });

    }


    private void localizeTexts() {

        retypePinLabel.setText((String) PreferenceStore.getSetting(2, "RetypemSHRPin", 4, this).getValue());
        createPinTitle.setText((String) PreferenceStore.getSetting(2, "CreatePin", 4, this).getValue());
        createMshrPinLabel.setText((String) PreferenceStore.getSetting(2, "CreatemSHRPin", 4, this).getValue());
        submitButton.setText((String) PreferenceStore.getSetting(2, "Submit", 4, this).getValue());
        cancelButton.setText((String) PreferenceStore.getSetting(2, "Cancel", 4, this).getValue());

        String copyRight1 = (String) PreferenceStore.getSetting(2, "CopyRight1", 4, this).getValue();
        String copyRight2 = (String) PreferenceStore.getSetting(2, "CopyRight2", 4, this).getValue();
        copyrightText.setText(copyRight1 + "\n" + copyRight2);
    }


    private void bindViews() {
        retypePinLabel = (TextView) findViewById(R.id.retypePinLabel);
        createPinTitle = (TextView) findViewById(R.id.createPin);
        createMshrPinLabel = (TextView) findViewById(R.id.createMshrPinLabel);

        pinInput = (EditText) findViewById(R.id.pinInput);
        confirmPinInput = (EditText) findViewById(R.id.confirmPinInput);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        submitButton = (Button) findViewById(R.id.submitButton);

        copyrightText = (TextView) findViewById(R.id.copyrightText);
    }

    /**
     * Works on whichever view holds focus; with no focused view there is no window token to use,
     * so nothing is done.
     */
    public void hideKeyboard() {

        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

}
