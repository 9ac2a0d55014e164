// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.trackselection;

/**
 * A choice of tracks within one track group.
 */
public interface TrackSelection {
    interface Factory {
    }
}
