// Stand-in for the Google Cast SDK (play-services-cast / play-services-cast-framework 16.x), which
// Maven Central does not serve. No device can be had here: sessions are started and ended through
// SessionManager, and RemoteMediaClient plays the loaded media on a simulated receiver.
package com.google.android.gms.cast;

/**
 * How a load starts: playing at once or paused, and at which position.
 */
public class MediaLoadOptions {
    private boolean autoplay = true;
    private long playPosition = 0;

    private MediaLoadOptions() {
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) {
            options.autoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            options.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return options;
        }
    }
}
