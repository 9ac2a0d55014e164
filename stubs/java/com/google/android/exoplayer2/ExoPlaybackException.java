// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * A playback failure: its type tells which of the cause getters applies.
 */
public final class ExoPlaybackException extends Exception {
    /** The media could not be loaded or read. */
    public static final int TYPE_SOURCE = 0;
    /** The media could not be decoded or rendered. */
    public static final int TYPE_RENDERER = 1;
    /** An unexpected runtime failure. */
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause) {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
    }

    public IOException getSourceException() {
        if (type != TYPE_SOURCE) throw new IllegalStateException();
        return (IOException) getCause();
    }

    public Exception getRendererException() {
        if (type != TYPE_RENDERER) throw new IllegalStateException();
        return (Exception) getCause();
    }

    public RuntimeException getUnexpectedException() {
        if (type != TYPE_UNEXPECTED) throw new IllegalStateException();
        return (RuntimeException) getCause();
    }
}
