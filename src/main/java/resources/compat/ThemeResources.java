/*
 * Resolves a styled attribute at one index into a ColorStateList or a Drawable, and both methods
 * follow the same steps.
 */
package resources.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Theme lookups that try AppCompatResources first and fall back to the TypedArray's own value.
 */
public abstract class ThemeResources {

    /**
     * hasValue lets an absent attribute skip straight to the fallback. A resource id of 0 means
     * the value is not a resource reference, for example an inline colour.
     */
    public static ColorStateList getColorStateList(final Context context, final
            TypedArray typedArray, final int index) {

        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList colorStateList =
                        AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        // Reached when the index has no value, has no resource id, or AppCompatResources returns
        // null.
        return typedArray.getColorStateList(index);
    }

    /**
     * Works the same way as getColorStateList, but for drawables. AppCompatResources is tried
     * first so that it can inflate vector drawables on older API levels.
     */
    public static Drawable getDrawable(final Context context, final TypedArray typedArray, final
        int index) {

        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final Drawable drawable =
                        AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }

        // Reached in the same three cases as the colour fallback above.
        return typedArray.getDrawable(index);
    }
}
