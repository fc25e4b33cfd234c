/*
 * Two static helpers that return the given array or object unchanged, null included.
 */
package app.model;

public abstract class ParcelHelper {

    public static ParcelableBase[] identityArray(
            ParcelableBase[] others) {
        return others;
    }

    public static ParcelableBase identity(
            ParcelableBase other) {
        return other;
    }
}
