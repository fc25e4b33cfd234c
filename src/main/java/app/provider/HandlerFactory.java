/*
 * Supplies a new SessionManager on each get() call, built from the Context and ApiClient taken
 * from its two held a_2 objects at that moment.
 */
package app.provider;

import android.content.Context;

import injection.ScopedBinding;
import l3.a_2;

public final class HandlerFactory implements ScopedBinding {

    private final a_2<Context> contextProvider;
    private final a_2<ApiClient> clientProvider;

    public HandlerFactory(a_2<Context> contextProvider, a_2<ApiClient> clientProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
    }

    public static HandlerFactory create(a_2<Context> contextProvider, a_2<ApiClient> clientProvider) {
        return new HandlerFactory(contextProvider, clientProvider);
    }

    /**
     * client is typed Object and cast to ApiClient, so any other type throws ClassCastException
     * here.
     */
    public static SessionManager newSessionManager(Context context, Object client) {
        return new SessionManager(context, (ApiClient) client);
    }

    @Override
    public SessionManager get() {
        return newSessionManager(contextProvider.get(), clientProvider.get());
    }
}
