// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

import java.util.Map;

/**
 * A source the media's bytes are read from.
 */
public interface DataSource {
    interface Factory {
        /**
         * Stand-in: the request headers (user agent and default request properties) that
         * MediaPlayer sends when it loads over HTTP.
         */
        Map<String, String> getRequestHeaders();
    }
}
