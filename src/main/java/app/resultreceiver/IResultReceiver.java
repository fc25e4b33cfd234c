/*
 * Carries one result, an int code plus an optional Bundle, across a Binder boundary under the
 * descriptor "android.support.v4.os.IResultReceiver". The stub decodes transaction 1 and passes it
 * to the implementer's sendResult, and the proxy encodes that call for a remote binder. Both sides
 * must keep one parcel layout: interface token, result code, a 0/1 presence flag, then the Bundle
 * when the flag is 1.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void sendResult(int resultCode, Bundle resultData);

    public abstract static class ResultReceiverStub extends Binder implements IResultReceiver {
        public ResultReceiverStub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it instead of a proxy.
            this.attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static IResultReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // A null binder gives null; an in-process binder yields the stub itself, so calls
                // skip parceling; anything else is wrapped in a Proxy.
                IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
                return (IResultReceiver) (iin != null && iin instanceof IResultReceiver ? (IResultReceiver) iin : new Proxy(obj));
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Rejects a parcel whose interface token differs from this descriptor before
                    // any field is read.
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    Bundle resultData;
                    // A flag of 1 means a Bundle follows; 0 gives a null resultData.
                    if (0 != data.readInt()) {
                        resultData = (Bundle) Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }
                    this.sendResult(resultCode, resultData);
                    return true;
                // Answers the Binder interface-descriptor query by writing the descriptor back.
                case 1598968902:
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IResultReceiver {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            // one-way call in the same layout that onTransact reads
            @Override
            public void sendResult(int resultCode, Bundle resultData) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    data.writeInt(resultCode);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The reply is null because FLAG_ONEWAY returns without waiting for the
                    // receiver, so this call does not block on the other process.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the receiving process is gone; nothing to deliver to
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
