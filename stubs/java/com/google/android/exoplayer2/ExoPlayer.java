// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * The player's states and the listener of its events.
 */
public interface ExoPlayer {
    /** No media is prepared (initially, after stop() and after an error). */
    int STATE_IDLE = 1;
    /** Prepared but not able to play from the current position yet. */
    int STATE_BUFFERING = 2;
    /** Able to play from the current position; it plays when playWhenReady is set. */
    int STATE_READY = 3;
    /** The media has played to its end. */
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
