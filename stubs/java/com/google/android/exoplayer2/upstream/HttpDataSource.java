// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

/**
 * A DataSource that reads over HTTP.
 */
public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }

    /**
     * Request headers that every request of a factory's sources carries.
     */
    final class RequestProperties {
        private final Map<String, String> requestProperties = new HashMap<>();

        public synchronized void set(String name, String value) {
            requestProperties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(requestProperties);
        }
    }
}
