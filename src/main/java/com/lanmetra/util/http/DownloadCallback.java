package com.lanmetra.util.http;

import java.util.Map;

/**
 * Outcome of an AsyncHttpDownloader request, called on the main thread. Override what is needed.
 */
public abstract class DownloadCallback {

    /** A finished response other than 304; fromCache when the bytes came from the cache. */
    public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
    }

    /** The body as UTF-8 text, after onResponse, when the status is not an error and there is a body. */
    public void onTextReceived(String text) {
    }

    public void onFailure(Exception e) {
    }

    public void onCancelled() {
    }

    /** 304: data is the cached copy (null when there is none). */
    public void onNotModified(byte[] data, Map<String, String> headers) {
    }
}
