// Stand-in for the Google Cast SDK (play-services-cast / play-services-cast-framework 16.x), which
// Maven Central does not serve. No device can be had here: sessions are started and ended through
// SessionManager, and RemoteMediaClient plays the loaded media on a simulated receiver.
package com.google.android.gms.cast;

/**
 * Media to load on a receiver: its URL (content id), MIME type, stream type and metadata.
 */
public final class MediaInfo {
    /** The stream duration when it is not known. */
    public static final long UNKNOWN_DURATION = -1;

    private final String contentId;
    private String contentType;
    private int streamType;
    private MediaMetadata metadata;
    private long streamDuration = UNKNOWN_DURATION;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public long getStreamDuration() {
        return streamDuration;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mediaInfo.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mediaInfo.streamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
