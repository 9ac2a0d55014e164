package com.lanmetra.util.cast;

import com.google.android.gms.cast.MediaStatus;
import com.lanmetra.thechurchapp.api.PlayTrackingData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports play, pause and periodic position events only for media this install sent. Media cast by
 * another sender is ignored.
 */
public class CastPlaybackTracker implements CastPlaybackCallback {

    private Timer timer = null;
    private volatile PlayTrackingData trackingData = null;
    private volatile boolean ownsSession = false;

    private void startTimer() {

        // Any running timer is cancelled before a new one replaces it, so repeated PLAYING updates
        // do not stack several reporting timers.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // tracks playback position every 5 min (300000 milliseconds)
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first run fires immediately because the delay is 0. Each run rechecks
                // ownsSession, since another sender can take over between runs. The data is read
                // once, as the main thread may clear it meanwhile.
                PlayTrackingData data = trackingData;
                if (ownsSession && data != null) {
                    data.trackPlayPosition(CastUtil.getPlaybackPosition());
                }
            }
        }, 0, 300000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * called when the playback state of the media changes remotely
     * @param currentState the current player state
     * @param changed true if the state has changed since the last update
     */
    public void onStateChanged(int currentState, boolean changed) {

        if (!changed) { //no state change has occurred
            return;
        }

        // ownsSession is refreshed on every change so the timer stops once the media is no
        // longer this install's.
        ownsSession = CastUtil.isLocalSender();
        if (!ownsSession) {
            stopTimer();
            return;
        }

        PlayTrackingData mediaInfoData = CastUtil.getPlayTrackingData();
        // Tracking data is replaced only when a different playId arrives. A null lookup keeps the
        // data already held.
        if (trackingData == null) {
            trackingData = mediaInfoData;
        } else if (mediaInfoData != null && !trackingData.playId.equals(mediaInfoData.playId)) {
            trackingData = mediaInfoData;
        }

        if (trackingData == null) { //impossible to track
            return;
        }

        switch(currentState) {
            case MediaStatus.PLAYER_STATE_IDLE:
                switch (CastUtil.getRemoteMediaClient().getIdleReason()) {
                    case MediaStatus.IDLE_REASON_FINISHED:
                        // A finished item reports its final position and drops its data, so the
                        // next change picks up fresh tracking data.
                        trackingData.trackPlayPosition(CastUtil.getStreamDuration());
                        trackingData = null;
                        stopTimer();
                        break;
                    case MediaStatus.IDLE_REASON_CANCELED:
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        stopTimer();
                        trackingData.trackEvent("pause", CastUtil.getPlaybackPosition());
                        break;
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                startTimer();
                trackingData.trackEvent("play", CastUtil.getPlaybackPosition());
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                stopTimer();
                trackingData.trackEvent("pause", CastUtil.getPlaybackPosition());
                break;
        }


    }

    /**
     * called when the user requests a retry from an error dialog
     */
    public void onRetry() {

    }

    /**
     * called when the user cancels a retry from an error dialog
     */
    public void onCancel() {

    }

    /**
     * indicates if this callback is actively participating in a remote playback session
     */
    public boolean isActive() {
        // Always false, so this tracker never shows or answers the retry dialog.
        return false;
    }

    /**
     * called to set the active state for this callback only.
     */
    public void setActive(boolean active) {
        // A session ending during owned playback is recorded as a pause, the same as a PAUSED
        // state.
        if (!active && ownsSession && trackingData != null) {
            stopTimer();
            trackingData.trackEvent("pause", CastUtil.getPlaybackPosition());
        }
    }
}
