/*
 * Wraps another Intent and returns it from requireExtra only when it holds the named extra;
 * otherwise throw null raises a NullPointerException.
 */
package app.core;

import android.content.Intent;

public class IntentWrapper extends Intent {

    private Intent wrappedIntent;

    public IntentWrapper(Intent wrappedIntent) {
        this.wrappedIntent = wrappedIntent;
    }

    public Intent requireExtra(String s) {
        if(!this.wrappedIntent.hasExtra(s))
            throw null;
        return this.wrappedIntent;
    }

    public void setWrappedIntent(Intent wrappedIntent) {
        this.wrappedIntent = wrappedIntent;
    }

}
