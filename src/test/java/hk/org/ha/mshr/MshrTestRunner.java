/*
 * Extends the Robolectric runner only to change, for each test method, which classes its sandbox
 * class loader takes over; test classes in this module opt in with @RunWith.
 */
package hk.org.ha.mshr;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads Apache HttpClient 4.5 from the class path instead of android-all's old org.apache.http classes. */
public class MshrTestRunner extends RobolectricTestRunner {
    public MshrTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default per-method configuration so every other Robolectric setting
        // stays as built. The only change is that classes whose names start with org.apache.http.
        // are left to the ordinary class path.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
