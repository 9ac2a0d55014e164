// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

/**
 * The structure of the prepared media (a parameter type of EventListener.onTimelineChanged).
 */
public abstract class Timeline {
}
