// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.util.Map;

/**
 * Sources for local files, assets and content URIs, and for HTTP through the base factory.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
            DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return baseDataSourceFactory.getRequestHeaders();
    }
}
