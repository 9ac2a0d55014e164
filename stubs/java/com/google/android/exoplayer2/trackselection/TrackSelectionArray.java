// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.trackselection;

/**
 * The track selections of the player's renderers (MediaPlayer chooses its own tracks here, so
 * the stand-in reports none).
 */
public final class TrackSelectionArray {
    public final int length;

    public TrackSelectionArray() {
        this.length = 0;
    }
}
