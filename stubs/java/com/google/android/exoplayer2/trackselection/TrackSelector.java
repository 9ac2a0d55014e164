// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.trackselection;

/**
 * Chooses which of the media's tracks the player plays.
 */
public abstract class TrackSelector {
}
