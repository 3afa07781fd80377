/*
 * Captures the whole content of a ScrollView as a JPEG file on external storage and can then open
 * a share chooser for it. screenShot hands off to shot, which checks storage permission, builds a
 * path from a timestamp name, writes the bitmap through Utils.save, asks the media scanner to
 * index the file and records its path in the static sharepath. sharePic calls screenShot first and
 * then reads sharepath, so it shares whatever path that field holds once the call returns.
 */
package com.solvanex.patient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Screenshot state is held in static fields, so the last successful shot's path stays visible to
 * every caller until the next one overwrites it or a shot throws and clears it.
 */
public class ScreenSHotAndShare {

    /**
     * Base name of the most recent shot, taken from the current time, without directory or
     * extension.
     */
    public static String screenname = null;
    public static String sharepath = null;
    /**
     * Full target path built in shot; the media-scan broadcast uses this field, not sharepath.
     */
    public static String fileName = null;
    /**
     * 截图
     * @param activity 上下文
     * @param scrollView 要截图的滚动视图
     */
    public static void screenShot(Activity activity, ScrollView scrollView) {
        //先截图
        shot(activity, scrollView);

    }

    private static void shot(Activity activity, ScrollView scrollView) {
        // When this check returns false the method returns without touching any field, so
        // sharepath keeps its earlier value.
        if (PermissionUtils.isStoragePermission(activity, 100)) {
            //以当前时间作为截图名称
            screenname = DateUtils.getDatetoSecondToStringnofuhao(System.currentTimeMillis());
            //创建图片的路径
            if (Build.BRAND.equals("xiaomi")) { // 小米手机
                // For the brand values tested here the file goes under DCIM/Camera, and any other
                // brand writes straight into DCIM, e.g. name N becomes <external
                // storage>/DCIM/Camera/N.jpg.
                fileName = (Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + screenname + ".jpg");
            } else if (Build.BRAND.equals("HUAWEI") || Build.BRAND.equals("Huawei") ) { // 华为手机
                fileName = (Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + screenname + ".jpg");
            } else { // 其他手机
                fileName = (Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + screenname + ".jpg");
            }
            Log.i("brand", Build.BRAND);
            File save = new File(fileName);
            try {
                // createNewFile runs only for a new path; an existing file with the same
                // second-level timestamp is reused as the target for Utils.save.
                if (!save.exists()) {
                    save.createNewFile();
                }
                // Any exception thrown while rendering the bitmap, creating the file or saving it
                // lands in the catch below.
                Bitmap bitmap = Utils.getScrollViewBitmap(scrollView);
                //保存图片到本地上
                //以JPEG格式压缩保存
                boolean isSaveSuccess = Utils.save(bitmap, save, Bitmap.CompressFormat.JPEG, true);
                // sharepath is set only on a successful save; a save that returns false leaves the
                // previous value in place.
                if (isSaveSuccess) {
                    sharepath = save.getAbsolutePath();
                    activity.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .parse("file://" + fileName)));
                    Toast.makeText(activity, "截图已保持至 " + (save.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception clears sharepath, so a sharePic call that triggered this shot then
                // skips the share.
                sharepath = null;
                Toast.makeText(activity, "截图保存失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 分享图片
     *
     * @param activity 上下文
     * @param scrollView 要截图的滚动视图
     */
    public static void sharePic(Activity activity, ScrollView scrollView) {

        // The shot runs on this thread, so sharepath is already set or cleared when it is checked
        // next.
        screenShot(activity, scrollView);
        if (sharepath != null) {
            File file = new File(sharepath);
            file.exists();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // From API 24 a FileProvider content URI with a read grant is sent; older versions
            // send a plain file URI. The authority string must match a provider registered for the
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //添加Uri临时权限,参数二表示Uri的访问类型 Intent.FLAG_GRANT_READ_URI_PERMISSION表示读（适用于内容提供者）
                Uri uriForFile = FileProvider.getUriForFile(activity, "com.solvanex.patient.provider", file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                // setFlags replaces every flag set so far, which is why the read grant is added
                // after it rather than before.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //加读权限
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            shareIntent.setType("image/*");
            activity.startActivity(Intent.createChooser(shareIntent, "橙意健康"));
        }
    }

    /**
     * 保存图片到图库
     */
    private static String insertImageToSystem(Context context, String path) {
        String url = "";
        try {
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(), path, screenname, "我的分享");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }
}
