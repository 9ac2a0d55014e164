/*
 * Wraps Android TextUtils checks and converts a URL to a Uri through its string form. parseInt
 * delegates to StringUtil.toInt, so blank text gives 0 and a bad number is logged under
 * "TextUtil".
 */
package com.lanmetra.util;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;

public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    public static Uri toUri(URL url) {
        return url != null ? Uri.parse(url.toString()) : null;
    }

    /**
     * 0 when the text is not a number.
     */
    public static int parseInt(String text) {
        return StringUtil.toInt("TextUtil", text);
    }
}
