/*
 * Wraps a Provider so that its get() runs the delegate only once and then returns the cached
 * result. Double-checked locking on the volatile instance field keeps later reads free of the
 * lock. wrap returns an existing ScopedProvider unchanged, so wrapping twice adds no second layer.
 */
package injection;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ScopedProvider implements Provider {

    /**
     * A private sentinel that no delegate can return, so even a null result counts as initialized
     * and is cached.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider delegate;
    private volatile Object instance = UNINITIALIZED;

    private ScopedProvider(final Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider wrap(final Provider provider) {
        Preconditions.checkNotNull(provider);
        if (provider instanceof ScopedProvider) {
            return provider;
        } else {
            return new ScopedProvider(provider);
        }
    }

    @Override
    public Object get() {
        Object temp = instance;
        if (temp == UNINITIALIZED) {
            synchronized (this) {
                temp = instance;
                if (temp == UNINITIALIZED) {
                    temp = delegate.get();
                    // Reads instance again after delegate.get(). If a recursive call already
                    // stored a different value, checkResult throws; an identical value passes.
                    instance = checkResult(instance, temp);
                    // The delegate is released only after success. If delegate.get() throws,
                    // instance stays UNINITIALIZED and the next call retries.
                    delegate = null;
                }
            }
        }
        return temp;
    }

    public static Object checkResult(final Object previous, final Object result) {
        if (previous != UNINITIALIZED && previous != result) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + previous
                            + " & "
                            + result
                            + ". This is likely due to a circular dependency.");
        }
        return result;
    }
}
