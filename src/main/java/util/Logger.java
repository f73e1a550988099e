/*
 * Writes each message to the Android log at debug level, under the caller's tag.
 */
package util;

import android.util.Log;

/**
 * @description  日志输出
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
