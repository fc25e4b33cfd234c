package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.config.PreferenceStore;
import app.core.LanguageSetting;

import hk.org.ha.mshr.R;

/**
 * The error dialog for an AlertInfo: its text in the user's language and an OK button. The
 * listener, which may be set after the dialog is shown, is told when the dialog closes.
 */
public class ErrorDialog {

    private final Context context;
    private final AlertInfo info;
    private AlertCallback listener;

    public ErrorDialog(Context context, AlertInfo info) {
        this.context = context;
        this.info = info;
    }

    public void setListener(AlertCallback listener) {
        this.listener = listener;
    }

    public void setCallback(AlertCallback listener) {
        setListener(listener);
    }

    /**
     * Builds the dialog (the caller shows it). requestSource names the request it reports on.
     */
    public AlertDialog createDialog(String requestSource) {
        String message = new LanguageSetting(context).getLanguage().equals("en") ? info.getMessage() : info.getMessageChi();
        String okLabel = (String) PreferenceStore.getSetting(2, "OK", 4, context).getValue();
        if (okLabel.isEmpty()) {
            okLabel = context.getString(R.string.ok_button_label);
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.alert_message))
                .setMessage(message)
                .setPositiveButton(okLabel, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss(info);
                }
            }
        });
        return dialog;
    }
}
