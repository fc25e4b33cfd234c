/*
 * Client-side proxy to the sign-in service over an IBinder; R0 packs a j_2 request and f_2
 * callbacks into one parcel and sends it as transaction 12.
 */
package Z1;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Defines the sign in service interface
 */
public final class g_2 extends Q1.a_2 implements IInterface {
    g_2(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void R0(j_2 request, f_2 callbacks) throws RemoteException {
        Parcel parcel = f();
        Q1.c_2.b(parcel, request);
        Q1.c_2.c(parcel, callbacks);
        h(12, parcel);
    }
}
