/*
 * Runs the activation form and the lockout countdown. Each submit creates an ActivationManager,
 * clears its failure counts once the block time has expired, and starts ActivationTask with the
 * two inputs and the layout; a failure report comes back through the ClinicCallback and goes to
 * DialogHandler. onStart shows the countdown dialog when the manager reports a block that has not
 * expired and no dialog is up. createActivationDialog sets countdownText and activationDialog
 * before it posts the tick, and the tick reads both and clears activationDialog when time runs
 * out.
 */
package hk.org.ha.mshr.activation;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.activation.ActivationManager;
import app.config.PreferenceStore;
import app.dialog.AlertInfo;
import app.dialogs.DialogHandler;
import app.drarevel.BaseActivity;
import app.task.ActivationTask;

import appointment.ClinicCallback;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

import java.util.Date;

/**
 * First screen of a device that is not activated yet: the mobile phone number and the activation
 * code go to ActivationTask, which opens CorpPwdActivity on success. While the failure lockout of
 * ActivationManager runs, a countdown dialog covers the screen until the block time has passed.
 */
public class ActivationActivity extends BaseActivity {

    EditText phoneInput;
    EditText activationCodeInput;
    RelativeLayout layout;
    Dialog activationDialog;
    TextView countdownText;
    /**
     * Bound to the main looper, so every tick runs on the UI thread and may touch the dialog and
     * its text.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the minutes left every 10 s. At zero the dialog closes and the block is lifted.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            ActivationManager activationManager = new ActivationManager(ActivationActivity.this);
            // getActivationTime is an absolute time in milliseconds, so this is the number of
            // milliseconds left in the block.
            long remaining = activationManager.getActivationTime() - new Date().getTime();
            if (remaining <= 0) {
                activationDialog.dismiss();
                // Clearing the field lets a later onStart create a fresh dialog if the device is
                // blocked again.
                activationDialog = null;
                activationManager.setBlocked(false);
                return;
            }
            String template = (String) PreferenceStore.getSetting(2, "TheAppIsDisabledTemp", 4, ActivationActivity.this).getValue();
            String unit = (String) PreferenceStore.getSetting(2, "Minutes", 4, ActivationActivity.this).getValue();
            // Whole minutes, rounded down but never below 1: 150000 ms left gives 2, and 30000 ms
            // gives 0, which is raised to 1.
            long minutes = Math.max(1, remaining / 1000 / 60);
            // The minutes and the unit text replace the "%@" placeholder, e.g. 2 becomes "2"
            // followed by the unit.
            countdownText.setText(template.replace("%@", minutes + unit));
            // Reposts itself every 10000 ms until the time runs out or onDestroy removes it.
            countdownHandler.postDelayed(this, 10000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        ((MyApplication) getApplication()).setActivationActivity(this);

        layout = findViewById(R.id.activation_layout);
        phoneInput = findViewById(R.id.activation_phone);
        activationCodeInput = findViewById(R.id.activation_code);
        Button submitButton = findViewById(R.id.activation_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivationManager activationManager = new ActivationManager(ActivationActivity.this);
                // After an expired block, the failure counts start again from zero before this
                // attempt.
                if (activationManager.isActivationExpired()) {
                    activationManager.resetFailCounts();
                }
                // The task receives the input views and the layout, not their text.
                ActivationTask task = new ActivationTask(ActivationActivity.this, phoneInput, activationCodeInput, layout);
                // Too many failures: the error first, then the countdown (DialogHandler blocks).
                task.setActivationListener(new ClinicCallback() {
                    @Override
                    public void onResult(AlertInfo alert) {
                        new DialogHandler(ActivationActivity.this).showErrorThenActivate(alert, ActivationActivity.this);
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivationManager activationManager = new ActivationManager(this);
        // The null check stops a second dialog when onStart runs again while one is still up.
        if (activationManager.isBlocked() && !activationManager.isActivationExpired()
                && activationDialog == null) {
            Dialog dialog = createActivationDialog();
            dialog.show();
            setActivationDialog(dialog);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick so that it does not run after the screen is destroyed.
        countdownHandler.removeCallbacks(countdownTick);
        super.onDestroy();
    }

    /**
     * A full-screen dialog that only the end of the countdown closes.
     */
    public Dialog createActivationDialog() {
        countdownText = new TextView(this);
        countdownText.setPadding(48, 48, 48, 48);
        countdownText.setText(R.string.the_app_is_temporarily_disabled);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        dialog.setContentView(countdownText);
        // Neither Back nor a touch outside closes it, so only the tick's dismiss at zero ends it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        activationDialog = dialog;
        // Removing first keeps a single tick chain running when the dialog is created again.
        countdownHandler.removeCallbacks(countdownTick);
        countdownHandler.post(countdownTick);
        return dialog;
    }

    public void setActivationDialog(Dialog dialog) {
        activationDialog = dialog;
    }
}
