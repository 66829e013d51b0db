package com.norrador.smartervegas_android.common.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Universal Image Loader calls used by the screens; images are cached in memory and on disk
 * (the loader's configuration in SmarterVGApplication).
 */
public class ImageLoaderUtils {

    /**
     * Side, in pixels, of the images fetched for map markers.
     */
    private static final int SMALL_IMAGE_SIZE = 128;

    /**
     * The static methods need no instance; loadSmallImage does.
     */
    public ImageLoaderUtils() {
    }

    public static void loadPicture(String url, ImageView imageView) {
        loadPicture(url, imageView, true);
    }

    /**
     * Shows the image at url in the view, fading it in when fadeIn is set. A view that is drawn
     * only once (a map info window) passes false.
     */
    public static void loadPicture(String url, ImageView imageView, boolean fadeIn) {
        // These options replace the defaults set in the loader configuration for this call, so the
        // cache flags are repeated here.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
        // The fade lasts 300 ms.
        if (fadeIn) options.displayer(new FadeInBitmapDisplayer(300));
        ImageLoader.getInstance().displayImage(url, imageView, options.build());
    }

    /**
     * Loads a small version of the image and hands the bitmap to action; nothing is called when
     * the load fails.
     */
    public void loadSmallImage(String url, final TAction<Bitmap> action) {
        // The loader decodes the image toward this target size instead of the full image.
        ImageLoader.getInstance().loadImage(url, new ImageSize(SMALL_IMAGE_SIZE, SMALL_IMAGE_SIZE), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Runs on the loader's callback; only a successful load reaches here, so the
                // bitmap is the loaded image.
                action.execute(loadedImage);
            }
        });
    }
}
