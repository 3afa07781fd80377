/*
 * Reads and writes text files in the app's external files directory named "Device" plus the
 * current user's nickname. Most static methods re-read the user from Preferences on each call, but
 * all of them use the static context, which only the constructor sets, so an instance must be
 * built first. Single files are saved, read back as strings, or deleted by name. getFile() with no
 * arguments parses every file in that directory as JSON into DeviceSearchData. Other helpers
 * delete that directory recursively, check the SD card, and write bytes under the external storage
 * root.
 */
package com.solvanex.patient.utils;

import android.content.Context;
import android.os.Environment;

import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.User;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {

    /**
     * Shared by every static method and assigned only in the constructor; until then it is null
     * and the directory lookups cannot run.
     */
    private static Context context;
    private static final String TAG = "FileUtil";
    /**
     * Cached user whose nickname picks the directory. The static methods refresh it, but
     * DeleteFolder uses whatever value was stored last.
     */
    private static User user;

    public FileUtil(Context context) {
        FileUtil.context = context;
        user = Preferences.getUserInfo();
    }

    /**
     * Any existing file of that name is removed and recreated, then the string's bytes are written
     * in the platform default charset. Every exception is printed and swallowed, so the caller
     * gets no sign of failure.
     */
    public static void saveFile(String saveTxt, String name) {
        user = Preferences.getUserInfo();
        File file;
        try {
            String fileRoot = context.getExternalFilesDir("Device" + user.nickname).getAbsolutePath();
            file = new File(fileRoot, name);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            final FileOutputStream out = new FileOutputStream(file);
            out.write(saveTxt.getBytes());
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The result of delete() is ignored, so a missing file or a failed delete passes silently.
     */
    public static void deletefile(String name) {
        user = Preferences.getUserInfo();
        File file;
        try {
            String fileRoot = context.getExternalFilesDir("Device" + user.nickname).getAbsolutePath();
            file = new File(fileRoot, name);
            file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * deletes a directory recursively
     */
    public boolean DeleteFolder() {
        // Resolves the same per-user directory as the static helpers and removes it together with
        // its contents; it returns false when the directory does not exist.
        String fileRoot = context.getExternalFilesDir("Device" + user.nickname).getAbsolutePath();
        File file = new File(fileRoot);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                return deleteFile(fileRoot);
            } else {
                return deleteDirectory(fileRoot);
            }
        }
    }

    /**
     * deletes a single file
     *
     * @param sPath file name
     * @return whether the file is deleted
     */
    public boolean deleteFile(String sPath) {
        // Returns false without touching the disk when the path is a directory or does not exist.
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * deletes a directory and the files in the directory
     *
     * @param sPath directory name
     * @return whether the directory is successfully deleted
     */
    public boolean deleteDirectory(String sPath) {
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Starts as true so an empty directory goes straight to deleting itself.
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                // Stops at the first entry that cannot be removed; entries deleted before it stay
                // deleted, and the method returns false.
                if (!flag) break;
            } // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and returns null on any failure,
     * including a missing file.
     */
    public static String getFile(String name) {
        user = Preferences.getUserInfo();
        File file;
        try {
            String fileRoot = context.getExternalFilesDir("Device" + user.nickname).getAbsolutePath();
            file = new File(fileRoot, name);
            FileInputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                buf.write(buffer, 0, len);
            }
            byte[] data = buf.toByteArray();
            buf.close();
            inputStream.close();
            // Decodes with the platform default charset, the same one saveFile uses when it calls
            // getBytes().
            return new String(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns one slot per directory entry, in listing order. A slot stays null if reading that
     * file throws IOException, and an empty directory yields null rather than an empty array.
     */
    public static DeviceSearchData[] getFile() {
        user = Preferences.getUserInfo();
        File file = context.getExternalFilesDir("Device" + user.nickname);
        File[] tempList = file.listFiles();
        DeviceSearchData[] DeviceArr = new DeviceSearchData[tempList.length];
        int i;
        if (tempList.length != 0) {
            for (i = 0; i < tempList.length; i++) {
                try {
                    // FiletoString trims each line and joins the lines together, so JSON spread
                    // over several lines reaches the parser as one line.
                    DeviceArr[i] = JsonUtils.fromJson(FiletoString(tempList[i]), DeviceSearchData.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return DeviceArr;
        }
        return null;
    }

    /**
     * True only when external storage is mounted and its root directory can also be written.
     */
    public static boolean sdCardIsAvailable() {
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            File path = new File(Environment.getExternalStorageDirectory()
                    .getPath());
            return path.canWrite(); //检查是否可以写入文件
        }
        return false;
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null when storage is not mounted, so callers must check before building paths from
     * it.
     */
    public static String getSDCardBaseDir() {
        if (isSDCardMounted()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    /**
     * 保存byte数组到文件系统;
     *
     * @param sourceStr 要保存的数据
     * @param dir       保存的文件路径
     * @param fileName  保存的文件名
     * @return 是否保存成功
     */
    public static boolean saveFileToSDCardCustomDir(byte[] sourceStr, String dir, String fileName) {
        if (isSDCardMounted()) {
            BufferedOutputStream bos = null;
            // dir is relative to the external storage root, and mkdirs also creates any missing
            // parent folders.
            File fileDir = new File(getSDCardBaseDir() + File.separator + dir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            try {
                // FileOutputStream without the append flag overwrites any existing file of that
                // name.
                bos = new BufferedOutputStream(new FileOutputStream(new File(fileDir, fileName)));
                bos.write(sourceStr);
                bos.flush();
                // The finally block still closes the stream after this return.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads the file as UTF-8 line by line and joins the trimmed lines with no separator. For
     * example, the lines "  {\"a\":1," and "  \"b\":2}" become "{\"a\":1,\"b\":2}". Whitespace at
     * the edges of a line is lost even inside string values.
     */
    public static String FiletoString(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);//获得输入流，指向文件
        InputStreamReader reder = new InputStreamReader(in, "UTF-8");//设置文件编码格式
        BufferedReader br = new BufferedReader(reder);
        StringBuilder builder = new StringBuilder();
        String strLine = "";
        while (strLine != null) {
            strLine = br.readLine();
            if (strLine == null) {
                break;
            }
            builder.append(strLine.trim());
        }
        // Closing the BufferedReader also closes the wrapped reader and the FileInputStream.
        br.close();
        return builder.toString();
    }
}
