package jp.jallatix.plugin.android.fantomPlugin;

import android.graphics.BitmapFactory;

/**
 * Image sizes for the results PluginResultHandler receives.
 */
public abstract class ImageUtils {

    public static class ImageSize {
        public int width;
        public int height;
        /**
         * Null when the size was read.
         */
        public String error;
    }

    /**
     * Reads only the bounds of the image file; the pixels are not decoded.
     */
    public static final ImageSize getImageSize(String path) {
        ImageSize size = new ImageSize();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            size.error = "ERROR_IMAGE_SIZE: " + path;
        } else {
            size.width = options.outWidth;
            size.height = options.outHeight;
        }
        return size;
    }
}
