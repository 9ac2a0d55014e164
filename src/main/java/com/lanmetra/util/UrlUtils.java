package com.lanmetra.util;

import android.net.Uri;

/**
 * URL helpers.
 */
public class UrlUtils {

    /**
     * True for URLs the HTTP cache does not hold: anything that is not http(s), such as file,
     * content or asset URLs.
     */
    public static boolean bypassesCache(String url) {
        String scheme = url != null ? Uri.parse(url).getScheme() : null;
        return !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }
}
