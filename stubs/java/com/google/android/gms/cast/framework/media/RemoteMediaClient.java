// Stand-in for the Google Cast SDK (play-services-cast / play-services-cast-framework 16.x), which
// Maven Central does not serve. No device can be had here: sessions are started and ended through
// SessionManager, and RemoteMediaClient plays the loaded media on a simulated receiver.
package com.google.android.gms.cast.framework.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls the media of a cast session. (Stand-in: the receiver is simulated. A load buffers while
 * the receiver reads the media's duration from the media itself (through android.media.MediaPlayer)
 * when the sender gave none, then plays or pauses on the main looper; the position runs with the
 * clock while playing; media with a known duration finishes at its end. Every change is reported
 * to the callbacks.)
 */
public class RemoteMediaClient {

    /** Receives the receiver's updates; every method does nothing unless overridden. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();

    private MediaInfo mediaInfo;
    /** The loaded media's duration, from the sender or read from the media. */
    private long duration = MediaInfo.UNKNOWN_DURATION;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    /** The position at positionTime (elapsed realtime). */
    private long positionMs;
    private long positionTime;

    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            positionMs = getStreamDuration();
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        }
    };

    public void registerCallback(Callback callback) {
        if (callback != null) callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Loads media on the receiver: it buffers (reading the duration the sender did not give), then
     * plays (autoplay) or pauses at the start position.
     */
    public void load(MediaInfo mediaInfo, final MediaLoadOptions loadOptions) {
        for (Callback callback : callbacks) callback.onSendingRemoteMediaRequest();
        this.mediaInfo = mediaInfo;
        duration = mediaInfo.getStreamDuration();
        positionMs = Math.max(0, loadOptions.getPlayPosition());
        positionTime = SystemClock.elapsedRealtime();
        for (Callback callback : callbacks) callback.onMetadataUpdated();
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        final MediaInfo loaded = mediaInfo;
        final Runnable ready = new Runnable() {
            @Override
            public void run() {
                if (RemoteMediaClient.this.mediaInfo == loaded && playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    setState(loadOptions.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                            MediaStatus.IDLE_REASON_NONE);
                }
            }
        };
        if (duration > 0) {
            handler.post(ready);
            return;
        }
        // As a receiver does, the duration is read from the media (a live stream, or media that
        // can't be read, has none).
        MediaPlayer probe = new MediaPlayer();
        probe.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (RemoteMediaClient.this.mediaInfo == loaded && mp.getDuration() > 0) {
                    duration = mp.getDuration();
                }
                mp.release();
                ready.run();
            }
        });
        probe.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                ready.run();
                return true;
            }
        });
        try {
            probe.setDataSource(mediaInfo.getContentId());
            probe.prepareAsync();
        } catch (IOException | RuntimeException e) {
            probe.release();
            handler.post(ready);
        }
    }

    public void play() {
        if (hasMediaSession()) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void pause() {
        if (hasMediaSession()) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void stop() {
        if (hasMediaSession()) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    public void seek(long position) {
        if (!hasMediaSession()) {
            return;
        }
        long duration = getStreamDuration();
        positionMs = Math.max(0, duration > 0 ? Math.min(position, duration) : position);
        positionTime = SystemClock.elapsedRealtime();
        scheduleFinish();
        for (Callback callback : callbacks) callback.onStatusUpdated();
    }

    /** True while media is loaded and not idle. */
    public boolean hasMediaSession() {
        return mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Null until media has been loaded. */
    public MediaStatus getMediaStatus() {
        return mediaInfo == null ? null
                : new MediaStatus(mediaInfo, playerState, idleReason, getApproximateStreamPosition());
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public long getApproximateStreamPosition() {
        long position = positionMs;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - positionTime;
        }
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    /** The loaded media's duration, or MediaInfo.UNKNOWN_DURATION. */
    public long getStreamDuration() {
        return mediaInfo != null ? duration : MediaInfo.UNKNOWN_DURATION;
    }

    private void setState(int state, int reason) {
        positionMs = getApproximateStreamPosition();
        positionTime = SystemClock.elapsedRealtime();
        playerState = state;
        idleReason = reason;
        scheduleFinish();
        for (Callback callback : callbacks) callback.onStatusUpdated();
    }

    private void scheduleFinish() {
        handler.removeCallbacks(finishRunnable);
        long duration = getStreamDuration();
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
            handler.postDelayed(finishRunnable, Math.max(0, duration - positionMs));
        }
    }
}
