// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Media the player can prepare. (Stand-in: the player hands the URI and the factory's request
 * headers to MediaPlayer, which loads and demuxes the media itself.)
 */
public interface MediaSource {
    Uri getUri();

    DataSource.Factory getDataSourceFactory();
}
