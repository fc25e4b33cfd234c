/*
 * A marker interface: a javax.inject Provider that adds no methods of its own.
 */
package injection;

import javax.inject.Provider;

public interface ScopedBinding extends Provider {}
