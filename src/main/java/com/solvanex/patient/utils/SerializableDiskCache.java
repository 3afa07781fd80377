/*
 * Stores and loads single Serializable objects as files in the app's private files directory, one
 * object per file name. saveObject writes with MODE_PRIVATE; readObject checks that the file
 * exists and then deserializes it. Failures come back as null or false and are not thrown to the
 * caller.
 */
package com.solvanex.patient.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 序列化对象的磁盘缓存，读写应用私有目录下的文件。
 *
 */
public final class SerializableDiskCache {

    private SerializableDiskCache() {

    }

    /**
     * 读取Object对象
     * @param fileName  读取的文件名称
     * @return  序列化的对象
     */
    public static Serializable readObject(String fileName,Context context) {
        // A missing file returns null without opening a stream, the same result as a failed read.
        if (!isExistDataCache(fileName,context))
            return null;
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // 反序列化失败 - 删除缓存文件
            if (e instanceof InvalidClassException) {
                File data = context.getFileStreamPath(fileName);
                data.delete();
            }
        } finally {
            try {
                ois.close();
                fis.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 保存Object对象
     * @param ser   对象
     * @param fileName  保存的文件名称
     * @return  成功或者失败
     */
    public static boolean saveObject(Serializable ser, String fileName,Context context) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE truncates any existing file of that name, so each save replaces the
            // stored object.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(ser);
            oos.flush();
            // true is returned only after both writeObject and flush succeed; any exception falls
            // through to false.
            return true;
        } catch (Exception e) {
        } finally {
            try {
                oos.close();
                fos.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 缓存文件是否存在
     * @param cachefile  缓存文件名称
     */
    private static boolean isExistDataCache(String cachefile,Context context) {
        boolean exist = false;
        File data = context.getFileStreamPath(cachefile);
        if (data.exists())
            exist = true;
        return exist;
    }

}
