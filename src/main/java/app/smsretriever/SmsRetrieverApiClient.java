/*
 * Play services SMS retriever client built on h_2, with Context, Looper, settings and callbacks
 * passed through unchanged. Its overrides return constants: the service interface descriptor, the
 * service start action, true, a fixed int and the SmsFeatures array. t() turns a bound IBinder
 * into the service interface.
 */
package app.smsretriever;

import B1.h_2;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class SmsRetrieverApiClient extends h_2 {
    public SmsRetrieverApiClient(Context context, Looper looper, B1.d_2 clientSettings, A1.c_2 connectionCallbacks, A1.h_2 connectionFailedListener) {
        super(context, looper, 126, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
    }

    @Override
    protected final String G() {
        return "com.google.android.gms.auth.api.phone.service.SmsRetrieverApiService.START";
    }

    @Override
    public final boolean T() {
        return true;
    }

    @Override
    public final int f() {
        return 12451000;
    }

    @Override
    protected final IInterface t(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService");
        // A local object that is already an SmsRetrieverApiService is reused. Any other binder is
        // wrapped in a new SmsRetrieverApiService, and a null binder yields null.
        return localInterface instanceof SmsRetrieverApiService ? (SmsRetrieverApiService) localInterface : new SmsRetrieverApiService(iBinder);
    }

    @Override
    public final y1.d_2[] w() {
        return SmsFeatures.allFeatures;
    }
}
