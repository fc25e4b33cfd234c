package app.dynamic;

import android.os.IBinder;

import credentials.ipc.Proxy;

/**
 * Client side of ObjectWrapper for a binder in another process.
 */
final class ObjectWrapperProxy extends Proxy implements ObjectWrapper {
    ObjectWrapperProxy(IBinder remote) {
        super(remote, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
