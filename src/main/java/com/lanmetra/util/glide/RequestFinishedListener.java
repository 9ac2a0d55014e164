/*
 * Receives the outcome of each CacheGlideUrl fetch: the model, a cache flag, an HTTP status or 0,
 * and a message.
 */
package com.lanmetra.util.glide;

public interface RequestFinishedListener {
    void onRequestFinished(CacheGlideUrl glideUrl, boolean cache, int statusCode, String message);
}
