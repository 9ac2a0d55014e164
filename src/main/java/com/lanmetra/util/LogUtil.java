/*
 * Writes debug log lines; a null message is logged as "null".
 */
package com.lanmetra.util;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
