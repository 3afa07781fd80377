/*
 * Static logging facade that writes each message to logcat under the tag "orange". When
 * WRITE_LOCAL_FILE is set, it also appends a timestamped line to orange.log at the external
 * storage root. The two-argument forms prefix the caller's tag and the thread name. The
 * one-argument forms build a tag from the calling class, method and line, read from the stack
 * trace. The file stream opens lazily on the first write and is reopened after a write error.
 * LOG_ENABLED turns off both outputs.
 */
package com.solvanex.patient.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;

public class OLog {

    static final String LOG_FILE_NAME = "orange.log";
    static final int LOG_LEVEL_DEBUG = 0x00000002;
    static final int LOG_LEVEL_INFO = 0x00000004;
    static final int LOG_LEVEL_WARN = 0x00000008;
    static final int LOG_LEVEL_ERROR = 0x00000010;
    static final int LOG_DISABLE = 0x00000020;
    /**
     * The same Date fills both %tF (date) and %tT (time), giving "[date time][level][tag]message".
     */
    static final String LOG_ENTRY_FORMAT = "[%tF %tT][%s][%s]%s";

    /**
     * A runtime switch; when false, every public method returns before doing any work.
     */
    public static boolean LOG_ENABLED = true;

    /**
     * Off by default, so only logcat output happens until this is set to true.
     */
    public static boolean WRITE_LOCAL_FILE = false;

    private static final String LOG_TAG_STRING = "orange";

    static final int LOG_LEVEL = 0;
    private static PrintStream logStream = null;
    private static boolean initialized = false;


    private static final String TAG = OLog.class.getName();

    public static void d(String tag, String msg) {
        if (!LOG_ENABLED) return;
        String mag = genMsg(tag, msg);
        Log.d(LOG_TAG_STRING, mag);
        write("D", tag, mag, null);
    }

    public static void d( String msg) {
        if (!LOG_ENABLED) return;
        String tag = genMsgTag();
        // Logcat gets the caller tag and the message joined together, but the file line gets the
        // raw message, because write receives the tag separately.
        String mag = tag + " | " + msg;
        Log.d(LOG_TAG_STRING, mag);
        write("D", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        if (!LOG_ENABLED) return;
        String mag = genMsg(tag, msg);
        Log.i(LOG_TAG_STRING, mag);
        write("I", tag, mag, null);
    }

    public static  void i(String msg) {
        if (!LOG_ENABLED) return;
        String tag = genMsgTag();
        String mag = tag + " | " + msg;
        // The one-argument i, w and e(msg) forms log at debug level in logcat, while the file line
        // still records I, W or E.
        Log.d(LOG_TAG_STRING, mag);
        write("I", tag, msg, null);
    }
    public static void w(String tag, String msg) {
        if (!LOG_ENABLED) return;
        String mag = genMsg(tag, msg);
        Log.w(LOG_TAG_STRING, mag);
        write("W", tag, mag, null);
    }
    public static  void w( String msg) {
        if (!LOG_ENABLED) return;
        String tag = genMsgTag();
        String mag = tag + " | " + msg;
        Log.d(LOG_TAG_STRING, mag);
        write("W", tag, msg, null);
    }
    public static void e(String tag, String msg) {
        if (!LOG_ENABLED) return;
        String mag = genMsg(tag, msg);
        Log.e(LOG_TAG_STRING, mag);
        write("E", tag, mag, null);
    }

    public static  void e(String msg) {
        if (!LOG_ENABLED) return;
        String tag = genMsgTag();
        String mag = tag + " | " + msg;
        Log.d(LOG_TAG_STRING, mag);
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (!LOG_ENABLED) return;
        String mag = genMsg(tag, msg);
        Log.e(LOG_TAG_STRING, mag, t);
        write("E", tag, mag, t);
    }

    public static  void e( String msg, Throwable t) {
        if (!LOG_ENABLED) return;
        String tag = genMsgTag();
        String mag = tag + " | " + msg;
        Log.e(LOG_TAG_STRING, mag, t);
        write("E", tag, msg, t);
    }

    /**
     * The file is opened on the first write. If the stream is missing or has an error, initialized
     * is reset so the next write tries init again, and the current entry is dropped.
     */
    private static void write(String level, String tag, String msg, Throwable t) {
        if (!WRITE_LOCAL_FILE) return;
        if (!initialized) {
            init();
        }

        if (logStream == null || logStream.checkError()) {
            initialized = false;
            return;
        }
        Date now = new Date();
        // The PrintStream was opened with autoflush, so println flushes each entry to the file.
        logStream.printf(LOG_ENTRY_FORMAT, now, now, level, tag, msg);
        logStream.println();
        if (t != null) {
            t.printStackTrace(logStream);
            logStream.println();
        }
    }

    /**
     * Synchronized so that concurrent first writes open the file only once. createNewFile does
     * nothing if orange.log already exists, and the stream appends to it. Any previous stream is
     * closed before it is replaced.
     */
    public synchronized static void init() {
        if (initialized) return;
        try {
            File baseFile = Environment.getExternalStorageDirectory().getAbsoluteFile();
            if (baseFile != null) {
                File targetFile = new File(baseFile, LOG_FILE_NAME);
                targetFile.createNewFile();
                Log.d(LOG_TAG_STRING,TAG + " : Log to file : " + targetFile);
                if (logStream != null) {
                    logStream.close();
                }
                logStream = new PrintStream(new FileOutputStream(targetFile, true), true);
                initialized = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG_STRING, "init log stream failed", e);
        }

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (logStream != null) {
            logStream.close();
        }
    }

    private static String genMsg(String tag, String msg) {
        // For example, tag "Net", thread "main" and msg "ok" give "Net: [main]  : ok", with two
        // spaces before the colon.
        String tagMsg = tag + ": [" + Thread.currentThread().getName() + "] ";
        return tagMsg + " : " + msg;
    }

    /**
     * 函数上一层，更加详细的信息
     *
     * @return
     */
    private static String genMsgTag() {
        String name = Thread.currentThread().getName();
        // Index 4 skips the frames for the stack-trace call itself, for genMsgTag and for the
        // public OLog method, leaving the caller of OLog. This holds only while genMsgTag is
        // called directly from the public method.
        StackTraceElement s = Thread.currentThread().getStackTrace()[4];
        String clazz = s.getClassName();
        String method = s.getMethodName();
        int line = s.getLineNumber();

        // Keeps the simple class name, so "a.b.MainActivity" becomes "MainActivity". A name with
        // no dot stays whole, because lastIndexOf returns -1.
        clazz = clazz.substring(clazz.lastIndexOf(".") + 1, clazz.length());

        // Produces a tag such as "MainActivity [main] [onCreate 42]".
        return String.format(Locale.getDefault(), "%s [%s] [%s %d]", clazz, name, method, line);

    }

}
