/*
 * Lets callers register and unregister a plain TouchExplorationListener with the platform
 * AccessibilityManager. It does this by wrapping the listener in an adapter that implements the
 * platform listener interface. Each add or remove builds a fresh wrapper. Removal still finds the
 * earlier registration because wrappers holding equal listeners are equal and share a hash code.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityManager;

public abstract class TouchExplorationListeners {

    /**
     * A listener for touch exploration state changes.
     */
    public interface TouchExplorationListener {
        void onTouchExplorationStateChanged(boolean enabled);
    }

    /**
     * Forwards every state change unchanged to the wrapped listener; its identity for equals and
     * hashCode is that listener alone.
     */
    private static final class TouchExplorationListenerWrapper implements AccessibilityManager.TouchExplorationStateChangeListener {

        final TouchExplorationListener listener;

        TouchExplorationListenerWrapper(TouchExplorationListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TouchExplorationListenerWrapper)) {
                return false;
            }
            TouchExplorationListenerWrapper otherWrapper =
                    ((TouchExplorationListenerWrapper) other);
            return this.listener.equals(otherWrapper.listener);
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }

        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            listener.onTouchExplorationStateChanged(enabled);
        }
    }

    public static boolean removeTouchExplorationListener(
            AccessibilityManager am, TouchExplorationListener listener) {
        // A null listener is refused with false before a wrapper is built, because the wrapper's
        // equals and hashCode dereference the listener.
        if (listener == null) return false;
        return am.removeTouchExplorationStateChangeListener(
                new TouchExplorationListenerWrapper(listener));
    }

    public static boolean addTouchExplorationListener(
            AccessibilityManager am, TouchExplorationListener listener) {
        // As with removal, null gets false without touching the manager.
        if (listener == null) return false;
        return am.addTouchExplorationStateChangeListener(
                new TouchExplorationListenerWrapper(listener));
    }
}
