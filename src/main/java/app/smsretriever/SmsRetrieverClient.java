/*
 * Public SMS retriever entry point that passes its Context unchanged to s1.b_2.
 */
package app.smsretriever;

import android.content.Context;

public final class SmsRetrieverClient extends s1.b_2 {
    public SmsRetrieverClient(Context context) {
        super(context);
    }
}
