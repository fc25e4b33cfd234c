package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import credentials.ipc.Stub;

/**
 * Managed IObjectWrapper interface.
 */
public interface ObjectWrapper extends IInterface {
    /** This is the managed base class for the IObjectWrapper interface. */
    abstract class ObjectWrapperStub extends Stub implements ObjectWrapper {
        @SuppressWarnings({"unused", "JavaReflectionMemberAccess"})
        public ObjectWrapperStub() {
            // This descriptor must equal the one queried in asInterface, or a local object is
            // never found and a proxy is built instead.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Converts a Binder to a ObjectWrapper interface - if the passed IBinder is local to the process, it is
         * returned. Otherwise a remote wrapper class is returned.
         * @param binder The binder to convert
         * @return The converted remotable interface
         */
        @SuppressWarnings("unused")
        public static ObjectWrapper asInterface(IBinder binder) {
            // A null binder gives null, not a proxy.
            if (binder == null) {
                return null;
            }
            IInterface iinterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iinterface instanceof ObjectWrapper) { // If it's local, it already implements this interface
                return (ObjectWrapper)iinterface;
            } else {
                return new ObjectWrapperProxy(binder);
            }
        }
    }
}
