/*
 * Client-side base for Binder proxies: obtainRequestParcel hands out a parcel already stamped with
 * the interface token, the subclass writes its arguments into it, and transact sends it
 * synchronously and recycles it.
 */
package credentials.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class Proxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected Proxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    protected final void transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            // readException rethrows any exception the remote side wrote. data is also recycled in
            // finally, so callers must not reuse it.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }

    }
}
