package app.listeners;

/**
 * Marks the screen that hosts a FaqListAdapter. FAQ_Activity implements it; no member is called.
 */
public interface FaqListener {
}
