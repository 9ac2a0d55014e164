/*
 * Sends a HEAD request through AsyncHttpDownloader with redirects followed. On the main thread it
 * reports the final URL to its callback, or null after an error status or a failure.
 */
package com.lanmetra.util.urlresolver;

import android.net.Uri;

import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpConnectionOptions;

import java.util.Map;

/**
 * Resolves a page or video URL to the URL its redirects end at, asking for headers only. The
 * callback is called on the main thread.
 */
public class UrlResolver {
    private final UrlResolverCallback callback;

    public UrlResolver(UrlResolverCallback callback) {
        this.callback = callback;
    }

    public void resolve(String url) {
        HttpConnectionOptions options = new HttpConnectionOptions();
        options.method = "HEAD";
        options.follow3xxRedirects = true;

        // A one-element array lets the anonymous callback reach the downloader that is assigned
        // after the callback is created. request sets the resolved URL before it posts onResponse.
        final AsyncHttpDownloader[] downloader = new AsyncHttpDownloader[1];
        downloader[0] = new AsyncHttpDownloader(new DownloadCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
                // An error status according to ResponseUtils.isError gives null; otherwise the URL
                // reached after redirects is parsed into a Uri.
                callback.onUrlResolved(ResponseUtils.isError(statusCode) ? null : Uri.parse(downloader[0].getResolvedUrl()));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onUrlResolved(null);
            }
        });
        downloader[0].download(url, null, options);
    }
}
