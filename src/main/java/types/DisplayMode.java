package types;

/**
 * Display mode of a staff clinic list adapter.
 */
public enum DisplayMode {
    Single
}
