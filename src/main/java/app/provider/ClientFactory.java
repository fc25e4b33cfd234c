/*
 * Supplies a new ApiClient each time get() is called, built from the current values of three held
 * a_2 objects: one for the Context and two for SettingsSource instances. create and the
 * constructor only store those objects, and nothing is fetched until get(). newClient builds the
 * same ApiClient directly from ready values, passing the two sources in the order given.
 */
package app.provider;

import android.content.Context;

import injection.ScopedBinding;
import l3.a_2;
import settings.SettingsSource;

public final class ClientFactory implements ScopedBinding {

    private final a_2<Context> contextProvider;
    private final a_2<SettingsSource> firstSettingsSourceProvider;
    private final a_2<SettingsSource> secondSettingsSourceProvider;

    public ClientFactory(a_2<Context> contextProvider, a_2<SettingsSource> firstSettingsSourceProvider, a_2<SettingsSource> secondSettingsSourceProvider) {
        this.contextProvider = contextProvider;
        this.firstSettingsSourceProvider = firstSettingsSourceProvider;
        this.secondSettingsSourceProvider = secondSettingsSourceProvider;
    }

    public static ClientFactory create(a_2<Context> contextProvider, a_2<SettingsSource> firstSettingsSourceProvider, a_2<SettingsSource> secondSettingsSourceProvider) {
        return new ClientFactory(contextProvider, firstSettingsSourceProvider, secondSettingsSourceProvider);
    }

    public static ApiClient newClient(Context context, SettingsSource firstSettingsSource, SettingsSource secondSettingsSource) {
        return new ApiClient(context, firstSettingsSource, secondSettingsSource);
    }

    @Override
    public ApiClient get() {
        // Calls get() on each held a_2 in turn on every call and builds a fresh ApiClient from the
        // results.
        return newClient(contextProvider.get(), (SettingsSource) firstSettingsSourceProvider.get(), (SettingsSource) secondSettingsSourceProvider.get());
    }
}
