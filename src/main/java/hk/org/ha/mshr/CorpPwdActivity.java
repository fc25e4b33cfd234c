/*
 * Collects a corporate password and hands it to ValidateCorpPwdTask on the thread-pool executor,
 * together with the extras the caller passed. onCreate reads the extras fromActivity, InputParms,
 * noAction and noActionContent once, and each submit forwards them unchanged to a new task. Cancel
 * closes the screen and, depending on noAction, may restart at the main screen or open a link.
 * When CreatePinActivity returns RESULT_OK here, this screen passes RESULT_OK on to its own caller
 * and closes.
 */
package hk.org.ha.mshr;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.drarevel.BaseActivity;
import app.task.ValidateCorpPwdTask;

/**
 * Corporate password screen, opened for activation, a deep link (GenericCall) or a forgotten
 * password or PIN. The password goes to ValidateCorpPwdTask, which opens CreatePinActivity. A PIN
 * created from here closes this screen with RESULT_OK for its caller.
 */
public class CorpPwdActivity extends BaseActivity {

    /**
     * Request code under which callers start this screen for a result.
     */
    public static int requestCode = 101;
    EditText corpPwdInput;
    String fromActivity;
    String inputParms;
    String noAction;
    String noActionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corppwd);

        Intent intent = getIntent();
        // Any of these extras is null when the caller did not set it, and it is forwarded to the
        // task as null.
        fromActivity = intent.getStringExtra("fromActivity");
        inputParms = intent.getStringExtra("InputParms");
        noAction = intent.getStringExtra("noAction");
        noActionContent = intent.getStringExtra("noActionContent");

        corpPwdInput = findViewById(R.id.corp_pwd_input);
        Button submitButton = findViewById(R.id.corp_pwd_submit);
        Button cancelButton = findViewById(R.id.corp_pwd_cancel);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is read at click time, so each tap starts a new task with the
                // current text; the thread-pool executor lets it run beside other AsyncTasks
                // instead of queuing on the default serial one.
                ValidateCorpPwdTask task = new ValidateCorpPwdTask(CorpPwdActivity.this, corpPwdInput.getText().toString(), fromActivity);
                task.setInputParms(inputParms);
                task.setNoAction(noAction);
                task.setNoActionContent(noActionContent);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // As on CreatePinActivity: noAction "1" goes to the main screen, "2" opens noActionContent.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent next = null;
                if ("1".equals(noAction)) {
                    next = new Intent(CorpPwdActivity.this, MSHRViewActivity.class);
                } else if ("2".equals(noAction) && noActionContent != null) {
                    next = new Intent(Intent.ACTION_VIEW, Uri.parse(noActionContent));
                }
                if (next != null) {
                    // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back cannot
                    // lead into the screens that were below.
                    next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(next);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the create-PIN screen closes this one; any other result
        // leaves the password screen open.
        if (requestCode == CreatePinActivity.requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
