/*
 * Holds a single resource id as a compile-time constant, which the compiler inlines into callers.
 */
package app.resource.ids;

public abstract class LayoutIds {

    public static final int resourceId = 2131493049;
}
