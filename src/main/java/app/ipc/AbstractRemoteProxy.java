package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base remote-backed implementation for AIDL-style binder services.
 *
 * Method:
 * - Centralize Binder transaction plumbing and Parcel lifecycle
 * - Provide consistent request/response handling for subclasses
 */
public abstract class AbstractRemoteProxy implements IInterface {
    /** Underlying Binder endpoint */
    private final IBinder binder;
    /** Interface descriptor used when writing Parcel tokens */
    private final String descriptor;

    /**
     * !Method
     * - Create base proxy state for an interface
     *
     * @param binder remote binder endpoint
     * @param descriptor interface descriptor string
     */
    protected AbstractRemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /**
     * !Method
     * - Expose the wrapped Binder to callers
     *
     * @return remote binder instance
     */
    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * !Method
     * - Execute a request/response transaction and return the reply Parcel
     *
     * @param code transaction code
     * @param data request Parcel
     * @return response Parcel
     * @throws RemoteException when the transaction fails
     */
    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        // The caller owns the returned reply and must recycle it. It is recycled here only when a
        // RuntimeException or RemoteException escapes.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            // Rethrows, as an unchecked exception, any exception the remote side wrote into the
            // reply.
            reply.readException();
        } catch (RuntimeException | RemoteException ex) {
            reply.recycle();
            throw ex;
        } finally {
            // The request Parcel is always recycled here, so callers must not touch it after this
            // call.
            data.recycle();
        }
        return reply;
    }

    /**
     * !Method
     * - Execute a void transaction and validate the reply status
     * - Sends the given transaction {@code code}
     *
     * @param code transaction code
     * @param data request Parcel
     */
    protected final void transactVoid(int code, Parcel data) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves as unchecked, so this method needs no throws
            // clause.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * !Method
     * - Create a Parcel prepared with the current interface descriptor
     *
     * @return request Parcel
     */
    protected final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        // The token goes first, so the receiving side can check it against its own descriptor
        // before reading arguments.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes
        // without a declaration. The return type lets callers write "throw".
        throw (T) t;
    }
}
