package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import app.core.LanguageSetting;
import app.dialogs.DialogHandler;

/**
 * The server's own HTML text for an error (ErrorHtml / ErrorHtmlChi), shown in the message dialog
 * that DialogHandler builds for the error's return code. Without HTML text there is no dialog.
 */
public class ErrorView {

    private final Context context;
    private final AlertInfo info;

    public ErrorView(Context context, AlertInfo info) {
        this.context = context;
        this.info = info;
    }

    /** The dialog, or null when the error has no HTML text. */
    public Dialog createDialog() {
        String html = new LanguageSetting(context).getLanguage().equals("en") ? info.getHtml() : info.getHtmlChi();
        if (html.isEmpty()) {
            return null;
        }
        int returnCode;
        try {
            returnCode = Integer.parseInt(info.getErrorCode());
        } catch (NumberFormatException e) {
            returnCode = 0;
        }
        return new DialogHandler((Activity) context).createMessageDialog(html, returnCode);
    }
}
