package com.sohu.lib.net.request.image;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Wrapper class over image dimensions [ width x height ]
 */
public class ImageSize {
    private final int width;
    private final int height;

    /**
     * A new image size
     *
     * @param width  value
     * @param height value
     */
    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // For example, 120 by 80 prints "120x80".
        return String.format("%sx%s", width, height);
    }

    /**
     * Returns image dimensions depending on its {@link android.widget.ImageView} size. If the ImageView has a <b>fixed</b>
     * width/height then returns that value. If not then returns its measured width and height, or 0x0 if those are negative.
     *
     * @param view {@link android.widget.ImageView} instance from which image size should be calculated
     * @return The ImageSize class based on the {@link android.widget.ImageView} dimensions
     */
    public static ImageSize getImageSize(ImageView view) {
        if (view == null) {
            return new ImageSize(0, 0);
        }

        // A view with no layout params yet falls back to its measured size below.
        ViewGroup.LayoutParams params = view.getLayoutParams();

        int width = params != null ? params.width : 0;
        int height = params != null ? params.height : 0;

        // MATCH_PARENT and WRAP_CONTENT are negative and 0 means unset, so any non-positive side
        // falls back to the measured size.
        if (width <= 0 || height <= 0) {
            // Measured sizes are 0 before the first layout pass.
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }

        // Both sides are zeroed together, so a valid width is never kept with an invalid height.
        if (width < 0 || height < 0) {
            width = 0;
            height = 0;
        }

        return new ImageSize(width, height);
    }
}
