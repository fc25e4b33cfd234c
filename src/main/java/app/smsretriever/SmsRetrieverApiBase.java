package app.smsretriever;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Wraps a binder; asBinder returns exactly the one given to the constructor.
 */
public abstract class SmsRetrieverApiBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected SmsRetrieverApiBase(IBinder iBinder, String interfaceDescriptor) {
        this.binder = iBinder;
        // the passed descriptor is ignored; the SMS retriever service descriptor is always used
        this.descriptor = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
