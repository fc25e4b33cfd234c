/*
 * A button that handles every click itself. When the stored setting CUSTOM_DIALOG_BLOCK_ENABLE
 * reads "Y", it ignores clicks that come within one second of the last accepted click, and it
 * covers the screen with a non-cancelable panel dialog while the caller's listener runs. The
 * caller's listener is kept in a separate field. The dialog is dismissed as soon as that listener
 * returns, so it only stays up during work done synchronously in the click.
 */
package hk.org.ha.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import app.config.PreferenceStore;

@SuppressLint("AppCompatCustomView")
public class HAButton extends Button implements View.OnClickListener{

    private View.OnClickListener clickListener;
    private long lastClickTime = 0;
    private Context context;
    private Dialog dialog;

    public HAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerSelfAsListener();
        this.context = context;
    }

    public HAButton(Context context){
        super(context);
        registerSelfAsListener();
        this.context = context;
    }

    private void registerSelfAsListener(){
        super.setOnClickListener(this);
    }

    public void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (((String)
            PreferenceStore.getSetting(
                    2,
                    "CUSTOM_DIALOG_BLOCK_ENABLE",
                    3,
                    context).getValue()).equals("Y")) {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                return;
            }
            // Only accepted clicks update the timestamp. For clicks at 0 ms, 600 ms and 1100 ms,
            // the first and third run and the second is dropped.
            lastClickTime = SystemClock.elapsedRealtime();
            if(dialog == null){
                dialog = new Dialog(context, android.R.style.Theme_Panel);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
        if (clickListener != null) {
            clickListener.onClick(v);
        }
        // Runs even when the setting is off, because dismissDialog does nothing when no dialog is
        // held.
        dismissDialog();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Registering this button again keeps onClick as the real handler; the given listener is
        // only stored and is called from there.
        super.setOnClickListener(this);
        clickListener = listener;
    }
}
