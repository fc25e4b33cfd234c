/*
 * Client builder registered for the public sign-in API in d_2: buildClient turns the connection
 * settings into a SignInClientImpl and derives that client's extra bundle from the same
 * ClientSettings.
 */
package Y1;

import android.content.Context;
import android.os.Looper;

/**
 * Factory to create API client instances based on given settings.
 */
final class b_2 extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
    /**
     * Builds the SignInClientImpl client from the given settings.
     */
    @Override
    public final com.google.android.gms.common.api.Api.Client
    buildClient(final Context context,
        final Looper looper,
        com.google.android.gms.common.internal.ClientSettings clientSettings,
        Object o,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectedListener,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The cast rejects options of any other type with a ClassCastException; the resulting
        // variable is not read afterwards.
        a_2 signInOptions = (a_2) o;
        return new com.google.android.gms.signin.internal.SignInClientImpl(context, looper, true, clientSettings, com.google.android.gms.signin.internal.SignInClientImpl.createBundleFromClientSettings(clientSettings), connectedListener, connectionFailedListener);

    }
}
