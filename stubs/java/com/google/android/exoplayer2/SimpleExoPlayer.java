// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player for one media source at a time. It plays through a MediaPlayer made at prepare() and
 * reports the ExoPlayer states and events to its listeners on the thread that made it.
 */
public class SimpleExoPlayer implements ExoPlayer {

    /** Listener of video size changes and of the first rendered frame. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    /** A duration or position that is not known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final TrackSelector trackSelector;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceCallback();
    private final Handler eventHandler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    /** The position a seek asked for before the media was prepared, or -1. */
    private long pendingSeekPositionMs = -1;
    private int bufferedPercentage;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private float volume = 1f;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private SurfaceHolder surfaceHolder;
    private VideoListener videoListener;
    private TextRenderer.Output textOutput;

    protected SimpleExoPlayer(Context context, TrackSelector trackSelector) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Loads the source; the state goes to BUFFERING and then to READY (or the listeners get
     * onPlayerError).
     */
    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        trackGroups = TrackGroupArray.EMPTY;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mediaPlayer) onMediaPlayerPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) setPlaybackState(STATE_ENDED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    // Every MediaPlayer error reaches the listeners as a TYPE_SOURCE error
                    // wrapping an IOException, unlike ExoPlayer, which reports decoding failures
                    // as TYPE_RENDERER errors.
                    onMediaPlayerError(ExoPlaybackException.createForSource(
                            new IOException("MediaPlayer error " + what + " (" + extra + ")")));
                }
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mp == mediaPlayer) bufferedPercentage = percent;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp != mediaPlayer) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && prepared) {
                    setPlaybackState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && prepared) {
                    setPlaybackState(STATE_READY);
                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && videoListener != null) {
                    videoListener.onRenderedFirstFrame();
                }
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp != mediaPlayer) return;
                for (EventListener listener : listeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mp == mediaPlayer && videoListener != null) {
                    // Always reports 0 unapplied rotation degrees and a pixel ratio of 1f, unlike
                    // ExoPlayer, which passes the values taken from the video's format.
                    videoListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            }
        });
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (mp == mediaPlayer && textOutput != null) {
                    // Each timed text becomes at most one Cue built from its text alone, with no
                    // position or style, unlike ExoPlayer's text renderer, which builds cues from
                    // the subtitle format.
                    textOutput.onCues(text == null || text.getText() == null ? Collections.<Cue>emptyList()
                            : Collections.singletonList(new Cue(text.getText())));
                }
            }
        });
        if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
            player.setDisplay(surfaceHolder);
        }
        try {
            Uri uri = mediaSource.getUri();
            // Local sources count as fully buffered from the start, and remote ones only move with
            // MediaPlayer's buffering updates, whereas ExoPlayer derives the percentage from the
            // buffered position and the duration.
            bufferedPercentage = isLocal(uri) ? 100 : 0;
            setDataSource(player, uri, mediaSource);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Reported after prepare() returns, like a failure found while loading.
            final ExoPlaybackException error = e instanceof IOException
                    ? ExoPlaybackException.createForSource((IOException) e)
                    : ExoPlaybackException.createForUnexpected((RuntimeException) e);
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer == player) onMediaPlayerError(error);
                }
            });
        }
        setPlaybackState(STATE_BUFFERING);
    }

    private static boolean isLocal(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || !(scheme.equals("http") || scheme.equals("https"));
    }

    private void setDataSource(MediaPlayer player, Uri uri, MediaSource mediaSource) throws IOException {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        // Assets are read from the APK: asset:///x and file:///android_asset/x.
        String assetPath = "asset".equals(scheme) ? path
                : ("file".equals(scheme) || scheme == null) && path != null && path.startsWith("/android_asset/")
                ? path.substring("/android_asset".length()) : null;
        if (assetPath != null) {
            AssetFileDescriptor afd = context.getAssets().openFd(assetPath.substring(1));
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            player.setDataSource(path);
        } else {
            player.setDataSource(context, uri, mediaSource.getDataSourceFactory() != null
                    ? mediaSource.getDataSourceFactory().getRequestHeaders() : null);
        }
    }

    private void onMediaPlayerPrepared() {
        prepared = true;
        mediaPlayer.setVolume(volume, volume);
        if (pendingSeekPositionMs >= 0) {
            mediaPlayer.seekTo((int) pendingSeekPositionMs);
            pendingSeekPositionMs = -1;
        }
        trackGroups = readTrackGroups();
        // This stub never calls onTimelineChanged or onLoadingChanged, though ExoPlayer calls both
        // while it prepares and loads media.
        for (EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, new TrackSelectionArray());
        }
        if (playWhenReady) {
            startMediaPlayer();
        }
        setPlaybackState(STATE_READY);
    }

    /** One group per MediaPlayer track; selects the text track in the preferred language. */
    private TrackGroupArray readTrackGroups() {
        MediaPlayer.TrackInfo[] infos;
        try {
            infos = mediaPlayer.getTrackInfo();
        } catch (RuntimeException e) {
            // A player that cannot list its tracks offers none.
            return TrackGroupArray.EMPTY;
        }
        // The track selector is read only for its preferred text language, whereas ExoPlayer's
        // DefaultTrackSelector applies all of its parameters to the audio, video and text tracks.
        String preferredTextLanguage = trackSelector instanceof DefaultTrackSelector
                ? ((DefaultTrackSelector) trackSelector).getParameters().preferredTextLanguage : null;
        TrackGroup[] groups = new TrackGroup[infos.length];
        for (int i = 0; i < infos.length; i++) {
            MediaFormat format = infos[i].getFormat();
            String mimeType = format != null && format.containsKey(MediaFormat.KEY_MIME)
                    ? format.getString(MediaFormat.KEY_MIME) : null;
            String language = infos[i].getLanguage();
            groups[i] = new TrackGroup(new Format(Integer.toString(i), mimeType, language));
            int type = infos[i].getTrackType();
            if ((type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
                    && preferredTextLanguage != null && preferredTextLanguage.equals(language)) {
                try {
                    mediaPlayer.selectTrack(i);
                    preferredTextLanguage = null;
                } catch (RuntimeException e) {
                    // The track cannot be selected; it stays off.
                }
            }
        }
        return new TrackGroupArray(groups);
    }

    private void onMediaPlayerError(ExoPlaybackException error) {
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && (playbackState == STATE_READY || playbackState == STATE_BUFFERING)) {
            if (playWhenReady) {
                startMediaPlayer();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Seeks to positionMs; the listeners get onPositionDiscontinuity when the seek is done. */
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
            if (playbackState == STATE_ENDED) {
                // A seek after the end makes the media playable again.
                if (playWhenReady) startMediaPlayer();
                // Goes straight to READY, whereas ExoPlayer passes through BUFFERING while the
                // seek is carried out.
                setPlaybackState(STATE_READY);
            }
        } else {
            pendingSeekPositionMs = positionMs;
        }
    }

    public long getCurrentPosition() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekPositionMs >= 0 ? pendingSeekPositionMs : 0;
    }

    public long getDuration() {
        if (!prepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    public int getBufferedPercentage() {
        return prepared ? bufferedPercentage : 0;
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (playbackParameters == null) {
            playbackParameters = PlaybackParameters.DEFAULT;
        }
        this.playbackParameters = playbackParameters;
        if (prepared && mediaPlayer.isPlaying()) {
            applyPlaybackParameters();
        }
        for (EventListener listener : listeners) {
            listener.onPlaybackParametersChanged(playbackParameters);
        }
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setVolume(float audioVolume) {
        volume = audioVolume;
        if (prepared) {
            mediaPlayer.setVolume(audioVolume, audioVolume);
        }
    }

    /** Stops playback and drops the media; the state goes to IDLE until the next prepare. */
    public void stop() {
        releaseMediaPlayer();
        pendingSeekPositionMs = -1;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        releaseMediaPlayer();
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }
        listeners.clear();
        videoListener = null;
        textOutput = null;
        playbackState = STATE_IDLE;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(surfaceCallback);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder != null && surfaceHolder.getSurface() != null
                    && surfaceHolder.getSurface().isValid() ? surfaceHolder : null);
        }
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceView != null && surfaceView.getHolder() == surfaceHolder) {
            setVideoSurfaceView(null);
        }
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void clearVideoListener(VideoListener listener) {
        if (videoListener == listener) {
            videoListener = null;
        }
    }

    public void setTextOutput(TextRenderer.Output output) {
        textOutput = output;
    }

    public void clearTextOutput(TextRenderer.Output output) {
        if (textOutput == output) {
            textOutput = null;
        }
    }

    private void startMediaPlayer() {
        mediaPlayer.start();
        applyPlaybackParameters();
    }

    private void applyPlaybackParameters() {
        // Speed and pitch take effect only from API 23 on, through MediaPlayer's PlaybackParams,
        // whereas ExoPlayer applies them on any API level.
        if (Build.VERSION.SDK_INT >= 23 && (playbackParameters.speed != 1f || playbackParameters.pitch != 1f)) {
            mediaPlayer.setPlaybackParams(new PlaybackParams()
                    .setSpeed(playbackParameters.speed).setPitch(playbackParameters.pitch));
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void releaseMediaPlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            player.release();
        }
    }

    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null && holder == surfaceHolder) mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null && holder == surfaceHolder) mediaPlayer.setDisplay(null);
        }
    }
}
