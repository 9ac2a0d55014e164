package com.lanmetra.util;

/**
 * Playback state of the media player, shared by the controller, the service and the media views.
 */
public enum PlayerState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Stopped,
    Seeking,
    PlaybackCompleted,
    PlaybackLocationChanged,
    Error,
    End
}
