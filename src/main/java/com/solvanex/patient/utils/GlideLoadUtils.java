/*
 * Starts Glide image loads into an ImageView from a Context, an Activity or a Fragment. Each
 * overload first checks that its host can still be used, and logs instead of loading when it
 * cannot. The overloads differ only in their request options: an error drawable, circle cropping
 * or fit-center scaling. A lazily created shared instance is offered through getInstance, though
 * the public constructor also allows separate instances.
 */
package com.solvanex.patient.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class GlideLoadUtils {

    private String TAG = "ImageLoader";

    public GlideLoadUtils() {

    }

    /**
     * Holder idiom: INSTANCE is created the first time getInstance runs, and the JVM's class
     * initialisation makes that creation happen only once.
     */
    public static GlideLoadUtils getInstance() {
        return GlideLoadUtilsHolder.INSTANCE;
    }

    private static class  GlideLoadUtilsHolder{
        private final static GlideLoadUtils INSTANCE = new GlideLoadUtils();
    }

    /**
     * A null Context skips the load and only logs. Otherwise defPicture is shown if Glide fails to
     * load the URL.
     */
    public void glideLoad(Context mContext, String url, ImageView view, int defPicture) {
        if (mContext != null) {
            RequestOptions options = new RequestOptions().error(defPicture);
            Glide
                    .with(mContext)
                    .load(url)
                    .apply(options)
                    .into(view);
        } else {
            Log.i(TAG, "Picture loading failed,context is null");
        }
    }

    /**
     * 加载圆形图片
     *
     * @param mContext
     * @param url
     * @param view
     * @param defPicture
     */
    public void glideCircleLoad(Context mContext, String url, ImageView view, int defPicture) {
        if (mContext != null) {
            // circleCrop crops the image to a circle, and defPicture appears only if the load
            // fails.
            RequestOptions options = new RequestOptions().circleCrop().error(defPicture);
            Glide
                    .with(mContext)
                    .load(url)
                    .apply(options)
                    .into(view);
        } else {
            Log.i(TAG, "Picture loading failed,context is null");
        }
    }

    /**
     * 加载图片
     *
     * @param mActivity
     * @param url
     * @param view
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void glideLoad(Activity mActivity, String url, ImageView view, int defPicture) {
        // isDestroyed needs API 17, which is why the method carries @TargetApi; the check avoids
        // starting a load for an Activity that has already been destroyed.
        if (!mActivity.isDestroyed()) {
            RequestOptions options = new RequestOptions()
                    .error(defPicture);
            Glide
                    .with(mActivity)
                    .load(url)
                    .apply(options)
                    .into(view);
        } else {
            Log.i(TAG, "Picture loading failed,activity is Destroyed");
        }
    }

    /**
     * 加载图片
     *
     * @param mActivity
     * @param url
     * @param view
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void glideLoad(Activity mActivity, String url, ImageView view) {
        if (!mActivity.isDestroyed()) {
            // Uses fitCenter scaling with no error drawable, so a failed load leaves the view
            // without a placeholder.
            RequestOptions options = new RequestOptions().fitCenter();
            Glide
                    .with(mActivity)
                    .load(url)
                    .apply(options)
                    .into(view);
        } else {
            Log.i(TAG, "Picture loading failed,activity is Destroyed");
        }
    }

    /**
     * 加载圆形图片
     *
     * @param mActivity
     * @param url
     * @param view
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void glideCircleLoad(Activity mActivity, String url, ImageView view) {
        if (!mActivity.isDestroyed()) {
            RequestOptions options = new RequestOptions().circleCrop();
            Glide
                    .with(mActivity)
                    .load(url)
                    .apply(options)
                    .into(view);
        } else {
            Log.i(TAG, "Picture loading failed,activity is Destroyed");
        }
    }

    /**
     * 加载圆形图片
     *
     * @param activity
     * @param resId
     * @param view
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void glideCircleLoad(Activity activity, int resId, ImageView view) {
        if (!activity.isDestroyed()) {
            RequestOptions options = new RequestOptions().circleCrop();

            // Loads a drawable resource id instead of a URL, cropped to a circle.
            Glide
                    .with(activity)
                    .load(resId)
                    .apply(options)
                    .into(view);
        } else {
            Log.i(TAG, "Picture loading failed,activity is Destroyed");
        }
    }


    /**
     * Fragment 中使用
     *
     * @param fragment
     * @param url
     * @param view
     * @param defPicture
     */
    public void glideLoad(Fragment fragment, String url, ImageView view, int defPicture) {
        // A Fragment whose getActivity() is null is not attached to an Activity, so the load is
        // skipped in that case as well as for a null fragment.
        if (fragment != null && fragment.getActivity() != null) {
            RequestOptions options = new RequestOptions().error(defPicture);
            Glide
                    .with(fragment)
                    .load(url)
                    .apply(options)
                    .into(view);
        } else {
            Log.i(TAG, "Picture loading failed,android.app.Fragment is null");

        }
    }
}
