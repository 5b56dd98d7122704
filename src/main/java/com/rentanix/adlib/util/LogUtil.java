/*
 * Thin wrapper over android.util.Log. Each method tags its line with the caller class's simple
 * name. String.valueOf turns a null message into the text "null", so Log never gets a null.
 */
package com.rentanix.adlib.util;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log, tagged with the caller's simple class name.
 */
public class LogUtil {
    private static LogUtil instance = null;

    public static synchronized LogUtil getInstance() {
        if (instance == null)
            instance = new LogUtil();
        return instance;
    }

    public void debug(Class<?> cls, String msg) {
        Log.d(cls.getSimpleName(), String.valueOf(msg));
    }

    public void info(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), String.valueOf(msg));
    }

    public void error(Class<?> cls, String msg) {
        Log.e(cls.getSimpleName(), String.valueOf(msg));
    }

    /**
     * Passes the exception as well, so Log adds its stack trace after the message.
     */
    public void printException(Class<?> cls, Exception e) {
        Log.e(cls.getSimpleName(), String.valueOf(e), e);
    }
}
