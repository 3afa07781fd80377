package com.solvanex.patient.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.hyphenate.chat.ChatClient;

import com.cynenix.micms.utils.TimeUtil;
import com.solvanex.patient.Const;
import com.solvanex.patient.LocalConfig;
import com.solvanex.patient.Oranger;
import com.solvanex.patient.SplashActivity;
import com.solvanex.patient.data.NewUser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * General helpers: network and storage state, screen units, toasts, avatars, session logout,
 * device-protocol checksums and upload compression.
 */
public class Utils {

    /**
     * This is server-relative, so it is always joined to Const.ServerUrl.Base_url.
     */
    private static final String DEFAULT_AVATAR_PATH = "/addons/theme/stv1/_static/image/noavatar/big.jpg";

    // ------------------------------------------------------------------ screen and UI

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest. For example, 10 dp at density 2.75 is
        // 27.5, which becomes 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shows a toast and takes it down after duration milliseconds (at most the system's long toast
     * time). Must be called on the main thread.
     */
    public static void showToast(Context context, String text, int duration) {
        // The toast is always made long. The delayed cancel sets the real display time, so a
        // duration beyond the long time has no further effect.
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        // The cancel is posted on the main looper, which is where the toast was shown.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }

    /**
     * Draws the whole content of a ScrollView, including the part scrolled out of view, on a white
     * background.
     */
    public static Bitmap getScrollViewBitmap(ScrollView scrollView) {
        int height = 0;
        // The bitmap height is the children's laid-out height, not the ScrollView's visible
        // height. Before layout it is 0, and createBitmap throws for a zero width or height.
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            height += scrollView.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fill with white first, so transparent areas do not come out black in formats without
        // alpha, such as JPEG.
        canvas.drawColor(Color.WHITE);
        scrollView.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap to file at full quality; recycles it afterwards when recycle is true.
     *
     * @return whether the bitmap was written
     */
    public static boolean save(Bitmap src, File file, Bitmap.CompressFormat format, boolean recycle) {
        boolean ret = false;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            // Quality 100 matters only for lossy formats; PNG ignores it.
            ret = src.compress(format, 100, os);
            // The bitmap is recycled only after compress has finished with it. If the file cannot
            // be opened, the bitmap is not recycled.
            if (recycle && !src.isRecycled()) {
                src.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    // ------------------------------------------------------------------ images

    /**
     * Turns a server-relative path into a full URL on Const.ServerUrl.Base_url. Full http(s) URLs,
     * null and "" are returned unchanged.
     */
    public static String getContainsIpUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // "upload/a.jpg" and "/upload/a.jpg" both become Base_url + "/upload/a.jpg".
        return Const.ServerUrl.Base_url + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * Loads an avatar through the shared Universal Image Loader; an empty path shows the server's
     * default avatar.
     */
    public static void displayAvatar(String path, ImageView imageView) {
        String url = TextUtils.isEmpty(path)
                ? Const.ServerUrl.Base_url + DEFAULT_AVATAR_PATH
                : getContainsIpUrl(path);
        ImageLoaderCreateor.getUniversalIimageLoader().displayImage(url, imageView);
    }

    // ------------------------------------------------------------------ user

    /**
     * Whole years from old to now; a year counts only once its month and day have been reached.
     */
    public static int getDate(Calendar now, Calendar old) {
        return DateUtils.yearsBetween(now, old);
    }

    /**
     * BMI (kg / m²) with one decimal from real_info.weight (kg) and real_info.height (cm), e.g.
     * 70 and 175 give "22.9". Gives "" when either is not a number or the height is not positive.
     */
    public static String getBMI(NewUser user) {
        try {
            float weight = Float.parseFloat(user.real_info.weight);
            // Centimetres to metres: 175 becomes 1.75.
            float height = Float.parseFloat(user.real_info.height) / 100;
            if (height <= 0) {
                return "";
            }
            // 70 / (1.75 × 1.75) = 22.857, which prints as "22.9". Locale.US keeps the decimal
            // point a dot where the locale would use a comma.
            return String.format(Locale.US, "%.1f", weight / (height * height));
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Clears the stored login and the last IM user, then restarts from the splash screen in a new
     * task.
     */
    public static void authLogout(Activity activity) {
        // The stored login is cleared before the restart, so nothing started afterwards can read
        // the old login.
        Preferences.resetUserInfo();
        LocalConfig.resetLatestIMUser();
        Intent intent = new Intent(activity, SplashActivity.class);
        // CLEAR_TASK only works together with NEW_TASK. It removes every activity in the task, so
        // Back cannot return to logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Logs out of the customer-service IM (Hyphenate helpdesk ChatClient), unbinding the push
     * token.
     */
    public static void HXLogout() {
        ChatClient.getInstance().logout(true, null);
    }

    // ------------------------------------------------------------------ network, bluetooth, storage

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network at all.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the active connection is Wi-Fi.
     */
    public static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) Oranger.S_CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether the device has a Bluetooth adapter and it is switched on.
     */
    public static boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * External storage is mounted.
     */
    public static boolean isExternalStorageAvailable() {
        return FileUtil.isSDCardMounted();
    }

    /**
     * External storage is mounted and its root is writable.
     */
    public static boolean isSdCardAvailable() {
        return FileUtil.sdCardIsAvailable();
    }

    /**
     * Whether external storage has more than size bytes free.
     */
    public static boolean hasEnoughSpace(long size) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Strictly more: exactly size bytes free counts as not enough.
        return statFs.getAvailableBytes() > size;
    }

    /**
     * Whether the server's versionCode is newer than the installed one; true when the package is
     * not installed.
     */
    public static boolean isAppCanUpgrade(String packageName, int versionCode) {
        try {
            PackageInfo info = Oranger.S_CONTEXT.getPackageManager().getPackageInfo(packageName, 0);
            // A server code equal to the installed one means no upgrade.
            return versionCode > info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    // ------------------------------------------------------------------ time

    /**
     * Duration between two millisecond times as mm:ss, or hh:mm:ss from one hour on.
     */
    public static String getTimeDifference(long startMillis, long endMillis) {
        // Whole seconds only: 61,999 ms becomes 61 s. A span beyond the int range of seconds
        // overflows the cast.
        return TimeUtil.secToTime((int) ((endMillis - startMillis) / 1000));
    }

    // ------------------------------------------------------------------ bytes

    /**
     * Unsigned value of a byte, 0..255.
     */
    public static int Byte2Int(byte b) {
        return b & 0xFF;
    }

    /**
     * Unsigned value of a byte, 0..255 (0x00..0xFF).
     */
    public static int toHex(byte b) {
        return Byte2Int(b);
    }

    /**
     * XOR of all bytes, 0..255.
     */
    public static int getXor(byte[] data) {
        int xor = 0;
        for (byte b : data) {
            // Bytes are sign-extended to int, but the upper bits cancel out under the final mask.
            // For example, 0x80 ^ 0x01 gives 0x81.
            xor ^= b;
        }
        return xor & 0xFF;
    }

    /**
     * Sum of all bytes taken as unsigned values.
     */
    public static int CalcSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            // The mask makes 0xFF count as 255 rather than -1. {0xFF, 0x02} sums to 257, which is
            // not cut down to a byte here.
            sum += b & 0xFF;
        }
        return sum;
    }

    /**
     * Compression of upload bodies (sent with isgizp=1).
     */
    public static class Compress {

        /**
         * GZIP-compresses data.
         */
        public static byte[] byteCompress(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the GZIP stream writes its trailer, so the bytes are read only after the try
            // block. Reading inside it would give incomplete data.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            } catch (IOException e) {
                // Writing to memory does not fail in practice.
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
    }
}
