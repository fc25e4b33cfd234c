/*
 * Supplies what its h_2 base class asks for to reach a credentials service over Binder: the
 * constructor passes up the fixed value 68, the settings and both listeners, and the overrides
 * return the options Bundle, the descriptor, the start action, a fixed int and the IBinder
 * converter.
 */
package credentials.ipc;

import B1.h_2;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class CredentialsClient extends h_2 {

    private final q1.a_2.a_3 options;

    public CredentialsClient(
            Context context,
            Looper looper,
            B1.d_2 clientSettings,
            q1.a_2.a_3 optionsParam,
            z1.e_2.a_2 connectionCallbacks,
            z1.e_2.b_2 connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectionCallbacks, connectionFailedListener);
        // A null options argument falls back to q1.a_2.a_3.r. The chosen options are copied into a
        // builder, given O1.c_2.a(), and rebuilt into the field that B() reads.
        if (optionsParam == null) {
            optionsParam = q1.a_2.a_3.r;
        }
        q1.a_2.a_3.a_4 builder = new q1.a_2.a_3.a_4(optionsParam);
        builder.a(O1.c_2.a());
        this.options = new q1.a_2.a_3(builder);
    }

    @Override
    protected final Bundle B() {
        return this.options.a();
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String G() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int f() {
        return 12800000;
    }

    @Override
    protected final IInterface t(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            // A same-process binder registered under this descriptor is reused when it is already
            // an O1.g_2; any other binder is wrapped in a new one.
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
            return iInterface instanceof O1.g_2 ? (O1.g_2) iInterface : new O1.g_2(binder);
        }
    }
}
