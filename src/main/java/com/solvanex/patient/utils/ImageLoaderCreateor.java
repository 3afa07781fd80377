/*
 * Builds and shares one Universal Image Loader instance the first time it is requested. That
 * instance uses an LRU memory cache sized from the device's memory class, a size-capped disk cache
 * in the external cache directory, and a fade-in default display. Oranger.S_CONTEXT must be set
 * before the first call to getUniversalIimageLoader, because the cache sizes and paths are
 * computed from it. Static factories build rounded-corner display options, and an empty listener
 * class lets callers override only the callbacks they need.
 */
package com.solvanex.patient.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.solvanex.patient.Oranger;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

public final class ImageLoaderCreateor {

    public final static int UNIVERSAL_CORNERRADIUSPIXELS = 8;

    private static com.nostra13.universalimageloader.core.ImageLoader S_UUNIVERSAL_IIMAGE_LOADER = null;

    private static ImageLoader S_IMAGELOADER = null;


    private ImageLoaderCreateor() {
    }

    /**
     * @return the shared Universal Image Loader instance
     */
    public static com.nostra13.universalimageloader.core.ImageLoader getUniversalIimageLoader() {
        // Double-checked creation: the outer test avoids taking the lock once the loader exists,
        // and the inner test stops a second thread from building it again.
        if (S_UUNIVERSAL_IIMAGE_LOADER == null) {
            synchronized (ImageLoaderCreateor.class) {
                if (S_UUNIVERSAL_IIMAGE_LOADER == null) {
                    S_UUNIVERSAL_IIMAGE_LOADER = buildUniversalIimageLoader();
                }
            }
        }
        return S_UUNIVERSAL_IIMAGE_LOADER;
    }


    /**
     * getInstance returns the library's own singleton, and init applies the configuration built
     * here.
     */
    private static com.nostra13.universalimageloader.core.ImageLoader buildUniversalIimageLoader() {
        // 1.ImageLoaderConfiguration
        com.nostra13.universalimageloader.core.ImageLoader universalImageLoader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.
        // 2.DisCache
        File disCacheDir = getCacheDir(Oranger.S_CONTEXT);
        // NORM_PRIORITY - 2 gives worker threads priority 3, and three of them run. LIFO order
        // loads the most recently requested image first. Only one decoded size per URI is kept in
        // memory.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                Oranger.S_CONTEXT).threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(
                        new LRULimitedMemoryCache(getMemCacheSizePercent(
                                Oranger.S_CONTEXT, 0.25f)));
        try {
            // Caps the disk cache at 100 × 1024 × 1024 = 104,857,600 bytes and 200 files, with no
            // reserve directory, and uses the library's default file-name generator.
            builder.diskCache(new LruDiscCache(disCacheDir, null,
                    DefaultConfigurationFactory.createFileNameGenerator(), 100 * 1024 * 1024, 200));
        } catch (IOException e) {
            // Fall back to the default disk cache, which applies the limits below.
        }
        // The fade options become the defaults for every display call that passes no options of
        // its own.
        ImageLoaderConfiguration config = builder
                .diskCacheSize(100 * 1024 * 1024)// 100MB cache for disk
                .diskCacheFileCount(200).defaultDisplayImageOptions(getFadeDisplayImageOption())
                .build();
        universalImageLoader.init(config);

        return universalImageLoader;
    }

    private static DisplayImageOptions getFadeDisplayImageOption() {
        // A 350 ms fade that runs only for images that came from the network, not for those taken
        // from the disk or memory cache.
        FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(350, true, false, false);
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(displayer).build();
        return options;
    }

    private static DisplayImageOptions getDefaultDisplayImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).build();
        return options;
    }

    /**
     * Throws IllegalArgumentException unless percent is between 0.05 and 0.8 inclusive. The result
     * is a byte count rounded to the nearest int.
     */
    private static int getMemCacheSizePercent(Context context, float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        return Math.round(percent * getMemoryClass(context) * 1024 * 1024);
    }

    /**
     * The memory class is the per-app heap limit in megabytes, which is why the caller multiplies
     * by 1024 × 1024.
     */
    private static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    private static File getCacheDir(Context context) {
        File cacheDir = getExternalCacheDir(context);
        return new File(cacheDir.getPath() + File.separator);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static File getExternalCacheDir(Context context) {
        // Uses the system external cache directory when it is available. Otherwise it builds the
        // same location by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && context.getExternalCacheDir() != null) {
            return context.getExternalCacheDir();
        }
        // Fall back to the app's cache folder on external storage
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        String baseDir = Environment.getExternalStorageDirectory().getPath();
        // If the root path is empty, a relative base is used instead, giving
        // "mnt/sdcard//Android/data/<package>/cache/".
        if (TextUtils.isEmpty(baseDir))
            baseDir = "mnt/sdcard/";

        File ff = new File(baseDir + cacheDir);
        if (!ff.exists()) {
            ff.mkdirs();
        }

        return ff;
    }

    /**
     * 获取圆角图片
     *
     * @param cornerRadiusPixels
     * @return
     */
    public static DisplayImageOptions getRoundImageOptions(int cornerRadiusPixels) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels)).build();
        return options;
    }

    /**
     * 获取圆角图片
     *
     * @param cornerRadiusPixels
     * @return
     */
    public static DisplayImageOptions getRoundImageOptions(int cornerRadiusPixels, int showImageId) {
        // Also shows showImageId for an empty URI and for a failed load, and caches the result
        // both in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))
                .showImageForEmptyUri(showImageId)
                .showImageOnFail(showImageId)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
        return options;
    }


    /**
     * Implements every callback of ImageLoadingListener as a no-op, so a subclass overrides only
     * the events it needs.
     */
    public static class SimpleImageLoadingListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

    }

}
