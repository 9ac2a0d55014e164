// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

/**
 * The format of one track.
 */
public final class Format {
    public final String id;
    /** The MIME type of the samples, e.g. "text/vtt"; null when unknown. */
    public final String sampleMimeType;
    /** The track's language, or null when unknown. */
    public final String language;

    Format(String id, String sampleMimeType, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
    }
}
