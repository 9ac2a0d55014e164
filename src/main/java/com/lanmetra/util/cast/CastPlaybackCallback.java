package com.lanmetra.util.cast;

/**
 * Receives remote playback updates through a CastSessionListener. isActive gates the retry dialog
 * and both of its buttons, so an implementation that returns false never gets onRetry or onCancel.
 */
public interface CastPlaybackCallback {

    /**
     * called when the playback state of the media changes remotely
     * @param currentState the current player state
     * @param changed true if the state has changed since the last update
     */
    public void onStateChanged(int currentState, boolean changed);

    /**
     * called when the user requests a retry from an error dialog
     */
    public void onRetry();

    /**
     * called when the user cancels a retry from an error dialog
     */
    public void onCancel();

    /**
     * indicates if this callback is actively participating in a remote playback session
     */
    public boolean isActive();

    /**
     * called to set the active state for this callback only.
     */
    public void setActive(boolean active);
}
