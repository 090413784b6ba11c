/*
 * Wraps android.util.Log so that every message goes out under the single tag "phone-cl", with the
 * caller's tag prefixed to the text. The debug methods write only when LOGV, taken from
 * Config.DEBUG, is true. The error, info and verbose methods always write. LOGD is not read by any
 * method here.
 */
package org.renronor.misc;

import android.util.Config;

/**
 * RenroNor: Logging
 */
public class Log {

    /**
     * Tag in log
     */
    private static final String LOGTAG="phone-cl";

    /**
     * Is log active (verbose)
     */
    public static final boolean LOGV = Config.DEBUG;

    /**
     * Is log active (debug)
     */
    public static final boolean LOGD = true;
    
    /**
     * Gated by LOGV, not LOGD, so debug output follows the build's debug flag.
     */
    public static void d(String tag, String msg) {
        if (LOGV) {
			android.util.Log.d(LOGTAG, tag + ": " + msg);
        }
    }
	
    public static void d(String tag, String msg, Throwable e) {
        if (LOGV) {
			android.util.Log.d(LOGTAG, tag + ": " + msg, e);
        }
    }
    
    public static void e(String tag, String msg) {
			android.util.Log.e(LOGTAG, tag + ": " + msg);
    }
    
    public static void e(String tag, String msg, Throwable e) {
			android.util.Log.e(LOGTAG, tag + ": " + msg, e);
    }
    
    public static void i(String tag, String msg) {
			android.util.Log.i(LOGTAG, tag + ": " + msg);
    }
    
    public static void i(String tag, String msg, Throwable e) {
			android.util.Log.i(LOGTAG, tag + ": " + msg, e);
    }
    
    /**
     * Unlike d, verbose output is not gated by LOGV and is written in every build.
     */
    public static void v(String tag, String msg) {
			android.util.Log.v(LOGTAG, tag + ": " + msg);
    }
    
    public static void v(String tag, String msg, Throwable e) {
			android.util.Log.v(LOGTAG, tag + ": " + msg, e);
    }
}
