/*
 * Works as a one-shot builder: getInstance makes a new loader on each call, load stores the id and
 * returns that same object, and into draws it.
 */
package app.imaging;

import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Puts a drawable resource into an ImageView: getInstance(context).load(resId).into(view).
 */
public class ImageLoader {
    private Context context;
    private int resourceId;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader getInstance(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    /**
     * Resolves the drawable through the stored context only at this point, so load must be called
     * before into.
     */
    public void into(ImageView imageView) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
    }
}
