package com.lanmetra.util;

import android.net.Uri;

import com.lanmetra.util.http.HttpHeader;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Default request headers and the reading of response codes and media URLs.
 */
public class ResponseUtils {
    private static final List<HttpHeader> defaultHeaders = new ArrayList<>();
    private static final Map<String, String> mediaTypes = new HashMap<>();

    static {
        mediaTypes.put("m3u8", "application/x-mpegURL");
        mediaTypes.put("mp4", "video/mp4");
        mediaTypes.put("m4v", "video/mp4");
        mediaTypes.put("mov", "video/quicktime");
        mediaTypes.put("webm", "video/webm");
        mediaTypes.put("mp3", "audio/mpeg");
        mediaTypes.put("m4a", "audio/mp4");
        mediaTypes.put("aac", "audio/aac");
    }

    /**
     * Adds a header that goes with every request; a header of the same name is replaced.
     */
    public static synchronized void addDefaultHeader(HttpHeader header) {
        for (int i = 0; i < defaultHeaders.size(); i++) {
            if (defaultHeaders.get(i).getName().equals(header.getName())) {
                defaultHeaders.set(i, header);
                return;
            }
        }
        defaultHeaders.add(header);
    }

    public static synchronized List<HttpHeader> getDefaultHeaders() {
        return new ArrayList<>(defaultHeaders);
    }

    /**
     * No answer (0), 1xx, 4xx and 5xx are errors; 2xx and 3xx are not.
     */
    public static boolean isError(int status) {
        return status < 200 || status >= 400;
    }

    public static boolean isErrorStatus(int status) {
        return isError(status);
    }

    public static boolean isUnauthorized(int status) {
        return status == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * The MIME type of a playable media URL, from its file extension; null when it is not one.
     */
    public static String resolveMediaType(Uri uri) {
        String name = uri != null ? uri.getLastPathSegment() : null;
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? mediaTypes.get(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
    }

    /**
     * A file path as a file:// URL; a string that already is a URL is returned as it is.
     */
    public static String toLocalUrl(String path) {
        if (path == null || path.contains(":")) {
            return path;
        }
        return Uri.fromFile(new File(path)).toString();
    }
}
