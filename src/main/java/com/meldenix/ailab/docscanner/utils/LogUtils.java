/*
 * Wraps android.util.Log with per-level methods that print only when the static switches allow it.
 * Each printed line gets a caller-location prefix taken from the current stack. The class also
 * does simple CPU-time profiling with two static marks: initTime sets both marks, printTime logs
 * the time since the last mark and since the first, and an INFO message containing "END" reports
 * the same pair. Two private helpers write a timestamped line to the file named by setPath, and
 * they run only when all three switches are on.
 */
package com.meldenix.ailab.docscanner.utils;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {
    /**
     * Levels rise with severity. A message passes when MIN_LOG_LEVEL is at or below its level, so
     * the default ERROR lets only error calls through.
     */
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    public static final String TAG = LogUtils.class.getSimpleName();
    public static final String PROFILE_TAG = ":Profile";
    // enable log flag
    public static boolean ENABLE_LOG =  false;
    /**
     * Profiling and file output each also need ENABLE_LOG. With the defaults, every gated method
     * returns 0 without printing.
     */
    public static boolean ENABLE_LOG_PROFILE = false;
    public static boolean ENABLE_LOG_FILE = false;
    /**
     * Any value above ERROR silences every level method except wtf, and VERBOSE or lower lets
     * every level through.
     */
    public static int MIN_LOG_LEVEL = ERROR;

    /**
     * These are thread CPU-time marks in milliseconds from SystemClock.currentThreadTimeMillis:
     * mInitTime marks the start of a profiled run and mLastTime the previous checkpoint. Both are
     * static, so all callers share one run.
     */
    private static long mInitTime;
    private static long mLastTime;
    private static String path;
    /**
     * The pattern gives a 17-digit local timestamp down to milliseconds, used in file names and
     * line prefixes.
     */
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "yyyyMMddHHmmssSSS", Locale.getDefault());

    // INFO level
    public static int i(String msg) {
        return i(TAG, msg);
    }

    /**
     * Returns the count Log.i reports, or 0 when the message is filtered out. "BEGIN" is tested
     * first, so a message holding both words resets the marks and prints as a plain line.
     */
    public static int i(Object tag, String msg) {
        if (ENABLE_LOG && MIN_LOG_LEVEL <= INFO) {
            String classname = getTag(tag);
            if (msg.contains("BEGIN")) {
                // Resets both marks only when profiling is on, then falls through to print the
                // message normally.
                initTime();
            } else if (msg.contains("END")) {
                msg = generatesLogPrefix(classname) + msg;
                // The END line reports the cost since the last checkpoint and the total since
                // BEGIN, without moving either mark. Example: BEGIN at 100 ms thread time,
                // printTime at 130 and END at 150 give cost 20 and total 50.
                long now = SystemClock.currentThreadTimeMillis();
                return Log.i(classname, msg + " -> cost time = " + (now - mLastTime)
                        + ", total time = " + (now - mInitTime));
            }

            return Log.i(classname, generatesLogPrefix(classname) + msg);
        }

        return 0;
    }

    // VERBOSE level
    public static int v(String msg) {
        return v(TAG, msg);
    }

    public static int v(Object tag, String msg) {
        if (ENABLE_LOG && MIN_LOG_LEVEL <= VERBOSE) {
            String classname = getTag(tag);
            return Log.v(classname, generatesLogPrefix(classname) + msg);
        }

        return 0;
    }

    // DEBUG level
    public static int d(String msg) {
        return d(TAG, msg);
    }

    public static int d(Object tag, String msg) {
        if (ENABLE_LOG && MIN_LOG_LEVEL <= DEBUG) {
            String classname = getTag(tag);
            return Log.d(classname, generatesLogPrefix(classname) + msg);
        }

        return 0;
    }

    // WARNING level
    public static int w(String msg) {
        return w(TAG, msg);
    }

    public static int w(Object tag, String msg) {
        if (ENABLE_LOG && MIN_LOG_LEVEL <= WARNING) {
            String classname = getTag(tag);
            return Log.w(classname, generatesLogPrefix(classname) + msg);
        }

        return 0;
    }

    // ERROR level
    public static int e(String msg) {
        return e(TAG, msg);
    }

    public static int e(Object tag, String msg) {
        if (ENABLE_LOG && MIN_LOG_LEVEL <= ERROR) {
            String classname = getTag(tag);
            return Log.e(classname, generatesLogPrefix(classname) + msg);
        }

        return 0;
    }

    /**
     * Logs the throwable's stack under the default tag with the fixed message "Error".
     */
    public static int e(Throwable e) {
        return e(TAG, "Error", e);
    }

    // print error stack of Exception
    public static int e(String msg, Throwable e) {
        return e(TAG, msg, e);
    }

    public static int e(Object tag, String msg, Throwable e) {
        if (ENABLE_LOG && MIN_LOG_LEVEL <= ERROR) {
            String classname = getTag(tag);
            return Log.e(classname, generatesLogPrefix(classname) + msg, e);
        }

        return 0;
    }

    public static int wtf(String msg) {
        return wtf(TAG, msg);
    }

    /**
     * Unlike the level methods, wtf ignores ENABLE_LOG and MIN_LOG_LEVEL and always reaches
     * Log.wtf.
     */
    public static int wtf(Object tag, String msg) {
        String classname = getTag(tag);
        return Log.wtf(classname, generatesLogPrefix(classname) + msg);
    }

    /**
     * Null gives "Utility" and a String is used as the tag itself. Any other object gives its
     * simple class name, so passing an activity instance tags lines with that activity's class
     * name. The result also selects the stack frame that generatesLogPrefix reports.
     */
    public static String getTag(Object obj) {

        if (obj == null) {
            return "Utility";
        }

        return (obj instanceof String ? (String) obj : obj.getClass()
                .getSimpleName());
    }

    /**
     * Returns the new mark, or returns 0 and leaves the marks untouched when logging or profiling
     * is off.
     */
    public static long initTime() {
        if (ENABLE_LOG && ENABLE_LOG_PROFILE) {
            mInitTime = mLastTime = SystemClock.currentThreadTimeMillis();
            return mInitTime;
        }
        return 0;
    }

    /**
     * The line goes through i, so it also needs MIN_LOG_LEVEL at INFO or lower to print. A msg
     * containing BEGIN or END is handled as it is in i.
     */
    public static void printTime(Object tag, String msg) {
        if (ENABLE_LOG && ENABLE_LOG_PROFILE) {
            long now = SystemClock.currentThreadTimeMillis();
            i(getTag(tag), msg + " -> cost time = " + (now - mLastTime)
                    + ", total time = " + (now - mInitTime));

            // The clock is read again after logging, so the time spent printing is not charged to
            // the next interval.
            mLastTime = SystemClock.currentThreadTimeMillis();

        }
    }

    /**
     * Walks the stack from the top, skipping native, Thread and LogUtils frames, and returns the
     * first frame whose class name ends with the tag, or with the default TAG the first frame, the
     * caller's. A tag matching no class, such as "Utility", gives an empty prefix.
     */
    private static String generatesLogPrefix(String classSuffix) {
        final StackTraceElement[] ste = Thread.currentThread()
                .getStackTrace();

        if (ste == null) {
            return "";
        }

        for (StackTraceElement s : ste) {
            if (s.isNativeMethod() || s.getClassName().equals(Thread.class.getName())
                    || s.getClassName().equals(LogUtils.class.getName())) {
                continue;
            }

            if (s.getClassName().endsWith(classSuffix) || TAG.equals(classSuffix)) {
                return "[" + Thread.currentThread().getName() + "]"
                        + "[" + s.getFileName() + ":"
                        + s.getLineNumber() + "][" + s.getMethodName() + "] ";
            }
        }

        return "";
    }

    /**
     * The argument is a prefix, not a directory, because the timestamp and ".txt" are appended
     * directly. For example, "logs/" gives logs/<17 digits>.txt, while "logs" gives a name that
     * starts with "logs".
     */
    public static void setPath(String path) {
        LogUtils.path = path + mDateFormat.format(new Date()) + ".txt";
    }

    /*
     * 功能, 把Log写到文件,
     * */

    private static int writeLog(Object tag, String msg, String path) {
        // Nothing is written until setPath has supplied a non-empty path, and the method returns 0
        // in every case.
        if (TextUtils.isEmpty(path)) {
            return 0;
        }

        if (ENABLE_LOG && ENABLE_LOG_PROFILE && ENABLE_LOG_FILE) {
            String classname = getTag(tag);

            msg = msg + "\n";

            // Each entry is the timestamp, "--", a tab, the tag, a tab, the message and a newline.
            String df = mDateFormat.format(new Date()) + "--\t";

            try {
                File file = new File(path);

                // createNewFile is reached only when mkdirs reports that it made the parent. When
                // the parent already exists, the stream opened below creates the file.
                if (!file.exists()) {
                    if (file.getParentFile().mkdirs()) {
                        if (!file.createNewFile()) {
                            return 0;
                        }
                    }
                }

                FileOutputStream output = new FileOutputStream(file);
                BufferedOutputStream bw = new BufferedOutputStream(output);

                // getBytes uses the platform default charset.
                bw.write(df.getBytes());
                bw.write(classname.getBytes());
                bw.write("\t".getBytes());
                bw.write(msg.getBytes());
                bw.flush();
                bw.close();
            } catch (IOException e) {
                // I/O errors are only reported to logcat, and the caller still gets 0.
                Log.e(TAG, e.toString());
            }
        }

        return 0;
    }

    private static int randomLog(Object tag, String msg, String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }

        if (ENABLE_LOG && ENABLE_LOG_PROFILE && ENABLE_LOG_FILE) {
            String classname = getTag(tag);

            msg = msg + "\n";

            String df = mDateFormat.format(new Date()) + "--\t";

            try {
                File file = new File(path);

                if (!file.exists()) {
                    if (file.getParentFile().mkdirs()) {
                        if (!file.createNewFile()) {
                            return 0;
                        }
                    }
                }


                // Opens the file read-write and seeks to its current length, so each entry is
                // appended after the earlier ones.
                RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
                long fileLength = file.length();
                accessFile.seek(fileLength);

                accessFile.write(df.getBytes());
                accessFile.write(classname.getBytes());
                accessFile.write("\t".getBytes());
                accessFile.write(msg.getBytes());
                accessFile.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        return 0;
    }
}
