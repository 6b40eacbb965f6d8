/*
 * Routes calls to android.util.Log through one static switch. While logging is off, each method
 * skips the call and returns 0 instead of the value Log returns.
 */
package com.lorrabex.transport;

import android.util.Log;

public final class LogSystem {

    /**
     * Starts on, so messages are written until setDebugLogging(false) is called; one flag serves
     * every caller in the process.
     */
    static private boolean mLoggingEnabled = true;


    private LogSystem() {}

    static public void setDebugLogging(boolean on) {
        mLoggingEnabled = on;
    }
    
    static public int v(String tag, String msg) {
        return mLoggingEnabled ? Log.v(tag, msg) : 0;
    }

    static public int v(String tag, String msg, Throwable tr) {
        return mLoggingEnabled ? Log.v(tag, msg, tr) : 0;
    }

    static public int d(String tag, String msg) {
        return mLoggingEnabled ? Log.d(tag, msg) : 0;
    }

    static public int d(String tag, String msg, Throwable tr) {
        return mLoggingEnabled ? Log.d(tag, msg, tr) : 0;
    }

    static public int i(String tag, String msg) {
        return mLoggingEnabled ? Log.i(tag, msg) : 0;
    }

    static public int i(String tag, String msg, Throwable tr) {
        return mLoggingEnabled ? Log.i(tag, msg, tr) : 0;
    }

    static public int w(String tag, String msg) {
        return mLoggingEnabled ? Log.w(tag, msg) : 0;
    }

    static public int w(String tag, String msg, Throwable tr) {
        return mLoggingEnabled ? Log.w(tag, msg, tr) : 0;
    }

    /**
     * Passes only the tag and the throwable, with no message text.
     */
    static public int w(String tag, Throwable tr) {

        return mLoggingEnabled ? Log.w(tag, tr) : 0;


    }
    
    
    static public int e(String tag, String msg) {
        return mLoggingEnabled ? Log.e(tag, msg) : 0;
    }

    static public int e(String tag, String msg, Throwable tr) {
        return mLoggingEnabled ? Log.e(tag, msg, tr) : 0;
    }
}
