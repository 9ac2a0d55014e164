// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
// (Stand-in of the ExoPlayer OkHttp extension: MediaPlayer does the HTTP, with these headers.)
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.Map;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;
    private final HttpDataSource.RequestProperties defaultRequestProperties = new HttpDataSource.RequestProperties();

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
            TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
    }

    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return defaultRequestProperties;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = defaultRequestProperties.getSnapshot();
        headers.put("User-Agent", userAgent);
        return headers;
    }
}
