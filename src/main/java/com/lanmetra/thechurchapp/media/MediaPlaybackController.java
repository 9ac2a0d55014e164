/*
 * Singleton that owns one ExoPlayer and a playlist, and sends play, pause, seek, skip and scan
 * either to the local player or to a cast device, chosen by the casting flag. getInstance builds
 * it and then runs initPlayer, which sets up data sources, cast listening and the service bind. A
 * PlayerState field is the hub: public commands check it before acting, ExoPlayer and cast
 * callbacks move it forward, and setState pushes each change to PlaybackListener objects through
 * ListenerNotifier subclasses and to data binding through notifyChange. While playing, a
 * self-reposting runnable polls position every second, saves the playlist to SharedPreferences and
 * reports play tracking.
 */
package com.lanmetra.thechurchapp.media;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.accessibility.CaptioningManager;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaStatus;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AudioFocusController;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.HandlerGsonFactories;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.cast.CastPlaybackCallback;
import com.lanmetra.util.cast.CastSessionListener;
import com.lanmetra.util.cast.CastUtil;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The ExoPlayer listener receives local playback events and CastPlaybackCallback receives cast
 * events. The constructor registers the controller with AudioFocusController as both callback and
 * state provider.
 */
public class MediaPlaybackController extends BaseObservable
        implements ExoPlayer.EventListener, MediaPreferenceDelegate, AudioFocusController.AudioFocusCallback,
        AudioFocusController.PlayerStateProvider, CastPlaybackCallback {

    /**
     * CAPTIONS is the eventType extra of the local "playbackEvent" broadcast sent from
     * onTracksChanged.
     */
    public enum PlaybackEventType { NONE, CAPTIONS }

    private static final String TAG = "MediaPlayback";

    private static boolean enabled = false;

    /**
     * Lazily created by getInstance and cleared by release. Static helpers such as pauseActive,
     * initCast and releaseCast test it for null so that they never create an instance.
     */
    private static MediaPlaybackController instance;
    private boolean firstFrameRendered;
    private AudioFocusController playbackSession;
    private PlayerState state;
    private ArrayList<PlaylistItem> playlist;
    public boolean videoSuppressed;
    public boolean videoMode;
    public boolean playWhenReady;
    /**
     * Index into playlist of the current item. It is -1 for an empty playlist, and getCurrentItem
     * then returns null.
     */
    private int currentIndex;
    private boolean shuffle;
    /**
     * Permutation of playlist indices. While shuffle is on, shuffleOrder.get(shufflePosition)
     * gives currentIndex.
     */
    private ArrayList<Integer> shuffleOrder;
    private int shufflePosition;

    private int bufferedPercent;
    /**
     * Duration in ms; -1 means unknown, and stopPlayer resets it to that value.
     */
    private int duration;
    /**
     * Last requested seek position in ms. getPosition returns it while Seeking or scanning,
     * because the player's own position trails the request.
     */
    private int seekTarget;
    /**
     * Player errors since the last play(); onPlayerError retries until the count passes 3.
     */
    private int errorCount;

    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private Handler handler;

    private Handler progressHandler;
    private Runnable progressUpdater;

    private HashMap<String, Uri> uriCache;
    /**
     * URL actually handed to the player or cast device, set by resolveSourceUrl; onItemDeleted
     * compares it with a download path.
     */
    private String currentUrl;
    /**
     * Resume position in ms copied from item.lastPlayedPosition at start. Values of 0 or below
     * mean no resume, and finishSeek resets it to -1.
     */
    private int savedPosition;
    /**
     * State to return to when a seek completes. finishSeek reads it to decide whether to restart
     * playback.
     */
    private PlayerState stateBeforeSeek;
    /**
     * Set when pause arrives during preparation, so that onPrepared stops the player instead of
     * starting it.
     */
    private boolean prepareCanceled;
    private boolean canPlayPrevious;
    private boolean captionsEnabled;
    private boolean scrubbing;
    private boolean mediaActivityVisible;
    private float playbackSpeed;
    private boolean isSavingState;
    /**
     * Wall-clock ms of the last savePlaybackState; the progress updater saves again after 10 s.
     */
    private long lastSaveTime;
    /**
     * Nonzero while a scan runs: it holds the scan's start time, which computeScanAmount uses to
     * lengthen each step.
     */
    private long scanStartTime;
    /**
     * Wall-clock ms of the last tracking report. startPlayback sets it to 0, so the first progress
     * tick reports at once; after that reports come every 5 minutes.
     */
    private long lastTrackingTime;
    private RepeatMode repeatMode;
    /**
     * Makes isSessionActive true on its own, which keeps release from tearing the player down;
     * closePlayer clears it.
     */
    public boolean stopRequested;

    private boolean casting;
    private CastSessionListener castListener;
    public SharingData sharingData;

    public SharingData getSharingData() { return sharingData; }

    /**
     * Called when a cast session starts or ends. If the device is already playing this item, its
     * state is adopted without reloading. Otherwise a resumable session is stopped through
     * PlaybackLocationChanged, remembering whether it was playing, and the item is reloaded on the
     * new target. When switching to cast while paused, nothing is loaded.
     */
    @Override
    public void setActive(boolean castingNow) {
        if (castingNow && isCastingItem()) {
            casting = castingNow;
            onCastConnected();
            return;
        } else if (isResumable() && casting != castingNow) {
            // Read before stopPlayer, which clears the player's playWhenReady through player.stop.
            playWhenReady = isActuallyPlaying();
            state = PlayerState.PlaybackLocationChanged;
            stopPlayer();
        }
        // casting is set before the item's active media is reset, so isLocalPlayback, also exposed
        // as prefersLocalPlayback to media sets, already answers for the new location.
        casting = castingNow;
        if (getCurrentItem() != null)
            getCurrentItem().resetActiveMediaItem();
        if (!castingNow || playWhenReady) loadAndPlay();
    }

    /**
     * Syncs with a device already playing the current item. The state comes from CastUtil, then
     * duration and position are read, and progress polling starts.
     */
    private void onCastConnected() {
        setState(CastUtil.isPlaying() ? PlayerState.Started : PlayerState.Paused);
        updateDuration();
        updatePosition(getInstance().getCurrentItem());
        progressUpdater.run();
    }

    /**
     * Events are ignored unless the current item's URL matches the cast URL. Idle with idle
     * reason finished counts as completion, playing and buffering as playing, and paused as paused.
     */
    @Override
    public void onStateChanged(int currentState, final boolean changed) {
        if (!canCastCurrent())
            return;
        switch (currentState) {
            case MediaStatus.PLAYER_STATE_IDLE:
                if (CastUtil.getRemoteMediaClient().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
                    onPlaybackCompleted();
                return;
            case MediaStatus.PLAYER_STATE_PLAYING:
            case MediaStatus.PLAYER_STATE_BUFFERING:
                // A remote load finishes preparation here. If the user paused meanwhile,
                // playWhenReady is false and the device is paused right after.
                if (state == PlayerState.Preparing) {
                    onPrepared();
                    if (!playWhenReady)
                        pauseActive();
                } else if (state == PlayerState.Seeking) {
                    finishSeek();
                } else if (state != PlayerState.Started) {
                    setState(PlayerState.Started);
                    progressUpdater.run();
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                if (state == PlayerState.Seeking)
                    finishSeek();
                else if (state != PlayerState.Paused)
                    setState(PlayerState.Paused);
                break;
            default: return;
        }
        // Only the playing, buffering and paused branches reach this line; idle and unknown states
        // returned earlier.
        updateBufferingState();
    }

    /**
     * Static so that persistent listeners outlive release(). initPlayer copies them into each new
     * instance's map.
     */
    private static HashMap<String, PlaybackListener> retainedListeners = new HashMap<>();
    /**
     * Keyed by class name plus hashCode, so registering the same object twice stores it once. It
     * is null after release, which makes notifyListeners a no-op.
     */
    private HashMap<String, PlaybackListener> listeners;
    /**
     * Set and cleared by PlaybackServiceConnection. It stays null until the asynchronous bind
     * completes.
     */
    MediaPlaybackService playbackService;
    boolean serviceBound;
    private boolean buffering;

    /**
     * Sets defaults only. The player, data sources, cast hookup and service bind come from
     * initPlayer, which getInstance runs immediately after.
     */
    private MediaPlaybackController() {

        // Audio Focus Manager
        playbackSession = new AudioFocusController();
        playbackSession.callback = this;
        playbackSession.playerState = this;

        // general initialization
        this.listeners = new HashMap<>();

        // Internal Data
        this.playlist = new ArrayList<>();
        this.currentIndex = 0;
        this.videoSuppressed = false;
        this.state = PlayerState.Idle;
        this.stateBeforeSeek = PlayerState.Idle;
        this.mediaActivityVisible = false;
        this.savedPosition = -1;
        this.buffering = false;
        this.captionsEnabled = false;
        this.canPlayPrevious = false;
        this.scrubbing = false;
        this.bufferedPercent = 0;
        this.duration = -1;
        this.seekTarget = 0;
        this.errorCount = 0;
        this.playbackSpeed = 1.0f;

        // media playback info
        this.uriCache = new HashMap<>();
        this.currentUrl = null;

        // playback helper
        this.lastSaveTime = 0;
        this.lastTrackingTime = 0;
        this.scanStartTime = 0;
        this.isSavingState = false;
        this.serviceBound = false;
        this.repeatMode = RepeatMode.REPEAT_NONE;
        this.stopRequested = false;

        // Media Playback Handlers
        this.handler = new Handler();
        this.progressHandler = new Handler();
        this.progressUpdater = createProgressUpdater();

        // Component registered for hardware media buttons in updateRemoteMetadata, and target of
        // the remote client's PendingIntent.
        mediaButtonReceiver = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
    }

    /**
     * Each notifier subclass picks which PlaybackListener method to call, so this one loop serves
     * every event type.
     */
    private void notifyListeners(ListenerNotifier notifier) {
        if (listeners != null) {
            for (Map.Entry<String, PlaybackListener> entry : listeners.entrySet()) {
                notifier.dispatch(entry.getValue());
            }
        }
    }

    /**
     * Only a real change notifies. Code that assigns state directly, as pause(false), stop(false)
     * and finishSeek do, reaches neither listeners nor data binding.
     */
    public void setState(final PlayerState newState) {
        if (state != newState) {
            Log.d(TAG, "Notifying listeners of state change: " + state + "-->" + newState);
            state = newState;
            notifyListeners(new PlayerStateNotifier(this, newState));
            notifyChange();
        }
    }

    public static void addListener(PlaybackListener listener) {
        addPersistentListener(listener, false);
    }

    /**
     * Static and null-checked, so it never creates the controller, unlike most static entry points
     * here.
     */
    public static void pauseActive() {
        if (instance != null)
            instance.pause(true);
    }

    /**
     * The key joins class name and hashCode; for example, class "class a.B" with hashCode 42 gives
     * "class a.B42". getInstance here creates the controller if none exists. With persist true the
     * listener is also kept for future instances.
     */
    public static void addPersistentListener(PlaybackListener listener, boolean persist) {
        if (listener == null)
            return;
        String listenerKey = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (!getInstance().listeners.containsKey(listenerKey))
            getInstance().listeners.put(listenerKey, listener);
        if (persist && !retainedListeners.containsKey(listenerKey))
            retainedListeners.put(listenerKey, listener);
    }

    /**
     * stop(false) first returns most states silently to Idle so that a fresh start passes the
     * Idle/Stopped check; any other state ends the call there. A null URL sets Error, which also
     * fails that check. The state then becomes Preparing and the URL is resolved. On cast, play()
     * starts the remote load, since play accepts Preparing only while casting. Locally, speed is
     * applied, a resume seek is issued, and the source is prepared.
     */
    private void startPlayback() {

        stop(false);
        PlaylistItem item = getCurrentItem();
        if (item == null) return;
        if (getCurrentItem().getActiveMediaItemUrlString() == null) {
            setState(PlayerState.Error);
            updateBufferingState();
        }
        if (state != PlayerState.Idle && state != PlayerState.Stopped) return;

        savedPosition = item.lastPlayedPosition;
        buffering = false;
        lastTrackingTime = 0;
        firstFrameRendered = false;
        setState(PlayerState.Preparing);
        updateActivityState();

        resolveSourceUrl();

        if (casting) {
            play();
        } else {
            loadPlaybackSpeed();
            // This seek happens during Preparing, so stateBeforeSeek becomes Preparing and
            // finishSeek later treats it as the resume seek.
            if (savedPosition > 0) {
                seekTo(savedPosition);
            }
            MediaSource mediaSource = createMediaSource();
            player.prepare(mediaSource);
        }
    }

    /**
     * Locally, a completed download replaces the stream for audio. Any path FileUtil can open as
     * an asset is rewritten to its asset URI; the descriptor is only a probe and is closed at
     * once. On cast the remote URL is kept.
     */
    private void resolveSourceUrl() {
        currentUrl = getCurrentItem().getActiveMediaItemUrlString();
        if (!casting) {
            if (!videoMode && getCurrentItem().isDownloadComplete())
                currentUrl = getCurrentItem().getAudioSource();

            AssetFileDescriptor afd = FileUtil.getAssetFileDescriptor(TheChurchApp.getAppContext(), currentUrl);
            if (afd != null) {
                currentUrl = FileUtil.getAssetUri(currentUrl).toString();
                try { afd.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The type comes from the file extension through ExoPlayer's Util.inferContentType, and the
     * switch below maps 0 to DASH, 1 to SmoothStreaming, 2 to HLS and 3 to the generic extractor.
     * A URL with no last segment falls to 3. For example, ".../live/index" has no known extension
     * and gives 3; if the item's format is M3U8 it becomes 2 and an HlsMediaSource is built.
     */
    private MediaSource createMediaSource() {
        Uri uri = Uri.parse(currentUrl);
        String filename = uri.getLastPathSegment();
        int type;
        if (StringUtil.hasText(filename)) {
            type = Util.inferContentType(filename);
        } else {
            type = 3;
        }
        if (type == 3 && getCurrentItem().getActiveMediaItemFormat() == MediaSet.MediaFormat.M3U8)
            type = 2;
        // Downloaded audio is read through ResponseUtils.toLocalUrl rather than the raw path.
        Uri sourceUri = (!videoMode && getCurrentItem().isDownloadComplete()) ? Uri.parse(ResponseUtils.toLocalUrl(currentUrl)) : uri;
        switch (type) {
            case 0:
                return new DashMediaSource(sourceUri, dataSourceFactory,
                        new DefaultDashChunkSource.Factory(dataSourceFactory), handler, null);
            case 1:
                return new SsMediaSource(sourceUri, dataSourceFactory,
                        new DefaultSsChunkSource.Factory(dataSourceFactory), handler, null);
            case 2:
                return new HlsMediaSource(sourceUri, dataSourceFactory, handler, null);
            case 3:
                return new ExtractorMediaSource(sourceUri, dataSourceFactory,
                        new DefaultExtractorsFactory(), handler, null);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * The notifying variant of stop: listeners see the move to Idle.
     */
    private void stopPlayback() {
        stop(true);
    }

    /**
     * Repeat mode is stored by enum name and read back with valueOf; the defaults are REPEAT_NONE
     * and no shuffle.
     */
    private void loadPreferences() {
        SharedPreferences prefs = TheChurchApp.getPreferences();
        repeatMode = RepeatMode.valueOf(prefs.getString("AudioPlayerPrefRepeat", RepeatMode.REPEAT_NONE.toString()));
        shuffle = prefs.getBoolean("AudioPlayerPrefShuffle", false);
    }

    private void savePreferences() {
        SharedPreferences.Editor prefs = TheChurchApp.getPreferences().edit();
        prefs.putString("AudioPlayerPrefRepeat", repeatMode.toString());
        prefs.putBoolean("AudioPlayerPrefShuffle", shuffle);
        prefs.commit();
    }

    /**
     * Keys carry the app key as prefix. Without an active session, null goes to playlistToJson and
     * -1 is stored as the index. isSavingState stops the progress updater from starting a second
     * save meanwhile.
     */
    private void savePlaybackState() {

        isSavingState = true;
        lastSaveTime = new Date().getTime();
        boolean hasTrack = isSessionActive() && playlist.size() > 0;
        // An empty playlist still writes when errors exceed the limit, so the error count is
        // persisted.
        if (playlist.size() > 0 || hasTooManyErrors()) {
            String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
            String encodedPlaylist = Base64.encodeToString(PlaylistUtil.playlistToJson(hasTrack ? playlist : null).getBytes(), Base64.DEFAULT);
            SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
            editor.putInt(String.format("%s_now_playing_audio_track_index", appKey), hasTrack ? currentIndex : -1);
            editor.putBoolean(String.format("%s_media_playback_saved_state_requests_video", appKey), videoMode);
            editor.putString(String.format("%s_now_playing_playlist", appKey), encodedPlaylist);
            editor.putInt("AudioPlayerErrorCount", errorCount);
            editor.commit();
            PlaylistLibrary.saveSharingData("SharingDataAudioPlayer", sharingData);
        }
        isSavingState = false;
    }

    /**
     * Step length grows with scan time: 1000 ms plus 1.5 times the elapsed ms, capped at 10000.
     * The first call starts the clock and gives 1000; 2 s in gives 1000 + 3000 = 4000; from 6 s on
     * the cap holds (1000 + 9000 = 10000).
     */
    private int computeScanAmount() {
        if (!isScanning())
            scanStartTime = new Date().getTime();
        double scanDuration = new Date().getTime() - scanStartTime;
        int amount = 1000 + ((int)(scanDuration * 1.5));
        return Math.min(amount, 10000);
    }

    /**
     * Same test as isCastingItem, but passes true as the second isPlayingUrl argument.
     * onStateChanged and isCastable use this form.
     */
    private boolean canCastCurrent() {
        PlaylistItem item = getCurrentItem();
        return item != null && CastUtil.isPlayingUrl(item.getActiveMediaItemUrlString(), true);
    }

    /**
     * initPlayer calls this during getInstance; instance is already assigned then, so the null
     * check passes. At most one cast listener is registered. If the device is already playing this
     * item, its state is adopted.
     */
    public static void initCast() {
        if (instance == null || !CastUtil.isCastAvailable()) return;
        if (getInstance().castListener == null) {
            getInstance().castListener = new CastSessionListener(getInstance());
            CastUtil.addListener(getInstance().castListener);
        }
        getInstance().casting = CastUtil.isConnected();
        if (getInstance().casting && getInstance().isCastingItem())
            getInstance().onCastConnected();
    }

    public static void releaseCast() {
        if (instance == null)
            return;
        if (getInstance().castListener != null) {
            CastUtil.removeListener(getInstance().castListener);
            getInstance().castListener = null;
        }
    }

    /**
     * The preferred subtitle language is the device locale, replaced on API 19+ by the captioning
     * manager's locale when one is set. HTTP goes through DefaultHttpDataSourceFactory with
     * Cache-Control no-cache on API 21+ and through OkHttp below that.
     */
    private void initPlayer() {
        // Load Streaming Options
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        String systemLanguage = null;
        if (Locale.getDefault() != null)
            systemLanguage = Locale.getDefault().getLanguage();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager =
                    (CaptioningManager) TheChurchApp.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);
            if (captioningManager != null && captioningManager.getLocale() != null)
                systemLanguage = captioningManager.getLocale().getLanguage();
        }
        if (systemLanguage != null)
            trackSelector.setParameters(trackSelector.getParameters().withPreferredTextLanguage(systemLanguage));
        player = ExoPlayerFactory.newSimpleInstance(TheChurchApp.getAppContext(), trackSelector);
        player.addListener(this);

        String userAgent = Util.getUserAgent(TheChurchApp.getAppContext(), "ZSF8B3");
        HttpDataSource.Factory httpDataSourceFactory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null);
            ((DefaultHttpDataSourceFactory)httpDataSourceFactory).getDefaultRequestProperties()
                    .set("Cache-Control", "no-cache");
        } else {
            httpDataSourceFactory = new OkHttpDataSourceFactory(new OkHttpClient.Builder().build(), userAgent, null);
        }
        // DefaultDataSourceFactory serves file, asset and content URIs itself and hands network
        // URIs to the HTTP factory, so one factory covers streams and downloads.
        dataSourceFactory = new DefaultDataSourceFactory(TheChurchApp.getAppContext(), null, httpDataSourceFactory);

        casting = CastUtil.isConnected();
        initCast();
        bindService();
        listeners.putAll(retainedListeners);
        loadPreferences();

        // The playlist is still empty here, so reshuffle returns at once; it only matters once a
        // list is loaded.
        reshuffle();
    }

    /**
     * Each tick refreshes duration and position, which updatePosition pushes to listeners, and
     * updates the buffered percent when it changes. It saves state after 10 s and reports tracking
     * after 5 minutes (local only). It reposts itself every 1000 ms only while isActuallyPlaying,
     * so the loop ends by itself once playback stops; play, onCastConnected and onStateChanged
     * restart it by calling run().
     */
    private Runnable createProgressUpdater() {
        final MediaPlaybackController controller = this;
        return new Runnable() {
            @Override
            public void run() {
                if (isActuallyPlaying()) {
                    PlaylistItem item = controller.getCurrentItem();
                    if (item != null) {
                        updateDuration();
                        updatePosition(item);
                        if (controller.player.getBufferedPercentage() != controller.bufferedPercent)
                            controller.setBufferedPercent(controller.player.getBufferedPercentage());

                        if (!controller.isSavingState && System.currentTimeMillis() > controller.lastSaveTime + 10 * 1000) {
                            Log.d(TAG, "Saving media playback state at position: " + item.lastPlayedPosition);
                            controller.savePlaybackState();
                        }
                        if (!controller.casting && System.currentTimeMillis() > controller.lastTrackingTime + 5 * 60 * 1000)
                            controller.trackPosition(item);
                    }
                    controller.progressHandler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * instance is assigned before initPlayer runs, so code inside initPlayer that calls
     * getInstance or checks instance sees this object instead of building another.
     */
    public static MediaPlaybackController getInstance() {
        if (instance == null) {
            instance = new MediaPlaybackController();
            instance.initPlayer();
        }
        return instance;
    }

    /**
     * Uses the same key as addPersistentListener. It also removes the listener from
     * retainedListeners, so later instances won't get it.
     */
    public static void removeListener(PlaybackListener listener) {
        if (listener == null)
            return;
        String listenerKey = listener.getClass().toString() + Integer.toString(listener.hashCode());
        if (instance != null && getInstance().listeners.containsKey(listenerKey))
            getInstance().listeners.remove(listenerKey);
        if (retainedListeners.containsKey(listenerKey))
            retainedListeners.remove(listenerKey);
    }

    /**
     * Teardown happens only when nothing needs the player: an active session, a phone call or lost
     * focus keeps it alive, with state saved in the first case. Otherwise it saves, drops the cast
     * listener, stops and unbinds the service, releases ExoPlayer and clears the singleton, so the
     * next getInstance builds a fresh controller.
     */
    public static void release() {
        if (instance == null)
            return;
        if (getInstance().isSessionActive() || getInstance().playbackSession.phoneCallActive || getInstance().playbackSession.focusLost) {
            if (getInstance().isSessionActive())
                instance.savePlaybackState();
            return;
        }
        instance.savePlaybackState();
        releaseCast();
        instance.unbindAndStop();
        Log.d(TAG, "Releasing Audio Player as the app is closing and it's not in use");
        Log.d(TAG, "mediaPlayer.release");
        instance.stopPlayer();
        instance.player.removeListener(instance);
        instance.player.release();
        instance.state = PlayerState.End;
        instance.listeners = null;
        instance.dataSourceFactory = null;
        instance.uriCache = null;
        instance.setPlaylist(null);
        instance.currentIndex = 0;
        instance.remoteClient = null;
        instance = null;
    }

    @Override
    public void onLoadingChanged(boolean loading) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray selections) {
        // Track changes can add or remove subtitle tracks, so caption UI is told through a local
        // broadcast.
        Intent intent = new Intent("playbackEvent");
        intent.putExtra("eventType", PlaybackEventType.CAPTIONS);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onPlayerStateChanged(boolean whenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                // Guarded so that a second ENDED report does not run completion, and the skip to
                // the next item, twice.
                if (state != PlayerState.PlaybackCompleted)
                    onPlaybackCompleted();
                break;
            case ExoPlayer.STATE_BUFFERING:
            case ExoPlayer.STATE_READY:
                // READY during preparation completes it. BUFFERING and READY both refresh the
                // buffering flag.
                if (playbackState == ExoPlayer.STATE_READY && isPreparing())
                    onPrepared();
                updateBufferingState();
                break;
            case ExoPlayer.STATE_IDLE:
                break;
        }
    }

    private void setBufferedPercent(final int percent) {
        bufferedPercent = percent;
        notifyListeners(new BufferedChangedNotifier(this, this));
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String errorType;
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                errorType = error.getSourceException().getMessage();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                errorType = error.getRendererException().getMessage();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                errorType = error.getUnexpectedException().getMessage();
                break;
            default:
                errorType = "";
                break;
        }
        Log.e(TAG, "A media player error has occurred.\n\tError: " + Integer.toString(error.type) + "\n\tReason: " + errorType);
        errorCount++;
        setState(PlayerState.Error);
        updateBufferingState();
        if (hasTooManyErrors()) {
            AppUtil.showToastMessage(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
        } else {
            stopPlayback();
            loadAndPlay();
        }
    }

    /**
     * The entry is looked up through PlaylistLibrary.getItem, so the returned object may differ
     * from the one the playlist holds; onItemDeleted compares the two by identity.
     */
    public PlaylistItem getCurrentItem() {
        if (currentIndex >= 0 && currentIndex < playlist.size())
            return PlaylistLibrary.getItem(playlist.get(currentIndex));
        return null;
    }

    /**
     * playWhenReady is set first so that the next item autoplays. Locally the final position goes
     * to tracking and the tracking object is dropped. The resume point is reset when over 98% was
     * played or the duration is unknown. For example, duration 100 s gives 100000 ms; a position
     * of 98500 is 0.985 and is reset, while 98000 is exactly 0.98 and is kept.
     */
    private void onPlaybackCompleted() {
        playWhenReady = true;
        PlaylistItem item = getCurrentItem();
        if (item != null) {
            if (!casting && item.playTrackingData != null) {
                item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
                item.playTrackingData = null;
            }
            int duration = item.getActiveMediaItem() != null
                    ? (int)(item.getActiveMediaItem().duration * 1000.0) : 0;
            if (duration != 0) {
                double percentPlayed = (double) item.lastPlayedPosition / (double) duration;
                if (percentPlayed > 0.98)
                    item.lastPlayedPosition  = 0;
            } else {
                item.lastPlayedPosition = 0;
            }
        }
        setState(PlayerState.PlaybackCompleted);
        updateBufferingState();
        if (!casting) player.setPlayWhenReady(false);
        loadNotificationArt(null);
        // At the end of the list with repeat off, remote metadata is cleared, state saved,
        // playback stopped, the foreground notification dropped and MediaActivity closed.
        // Otherwise skipNext handles next, repeat-one and repeat-all.
        if (!hasNext() && repeatMode == RepeatMode.REPEAT_NONE) {
            updateRemoteMetadata(null);
            savePlaybackState();
            stopPlayback();
            AppUtil.refreshOptionsMenu();
            stopForeground();
            if (TheChurchApp.getCurrentActivity() instanceof MediaActivity)
                TheChurchApp.getCurrentActivity().finish();
        } else {
            skipNext();
        }
    }

    /**
     * The identity check matters: with the same list object, clear() would empty the source before
     * addAll copies it. A non-empty list resets index, errors and an unshuffled order 0..n-1; null
     * or empty sets index and shuffle position to -1.
     */
    public void setPlaylist(List<PlaylistItem> list) {
        if (list == playlist)
            return;
        playlist.clear();
        if (list != null && !list.isEmpty()) {
            playlist.addAll(list);
            errorCount = 0;
            currentIndex = 0;
            shufflePosition = 0;
            shuffleOrder = new ArrayList<>(playlist.size());
            for (int i=0; i< playlist.size(); ++i) {
                shuffleOrder.add(i);
            }
        } else {
            currentIndex = -1;
            shufflePosition = -1;
        }
    }

    /**
     * With no new list, the current playlist replays in its current mode. Each item's active media
     * is reset, the controller becomes its preference delegate, and an UNKNOWN download state is
     * treated as online.
     */
    public void playPlaylist(List<PlaylistItem> list, int startIndex, boolean startVideo) {
        if (!StringUtil.hasItems(list) && !StringUtil.hasItems(playlist)) return;
        if (getCurrentItem() != null)
            savePlaybackState();
        if (!StringUtil.hasItems(list)) {
            list = playlist;
            startVideo = videoMode;
        }
        for (PlaylistItem item : list) {
            item.resetActiveMediaItem();
            if (item.media != null) item.media.preferenceDelegate = this;
            if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN)
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
        }
        boolean reloadOnly = false;
        // Clamped into range; for example, -2 becomes 0, and 10 in a four-item list becomes 3.
        startIndex = Math.min(Math.max(startIndex, 0), list.size() - 1);
        // An equal playlist keeps the existing list and shuffle order. Only the same mode and
        // index make this a plain resume through playCurrent.
        if (PlaylistUtil.comparePlaylist(playlist, list)) {
            if (videoMode == startVideo && currentIndex == startIndex)
                reloadOnly = true;
        } else {
            setPlaylist(list);
        }
        videoMode = startVideo;
        if (reloadOnly) {
            playCurrent();
        } else {
            stopPlayer();
            currentIndex = startIndex;
            if (shuffle)
                shufflePosition = shuffleOrder.indexOf(currentIndex);
            loadAndPlay();
        }
    }

    private void startSingleItem(PlaylistItem item) {
        stopPlayback();
        ArrayList<PlaylistItem> list = new ArrayList<>();
        list.add(item);
        setPlaylist(list);
        loadAndPlay();
    }

    /**
     * sharingData is kept for cast loads and for savePlaybackState.
     */
    public void playItem(PlaylistItem item, SharingData sharingData) {
        this.sharingData = sharingData;
        startSingleItem(item);
    }

    /**
     * True only with a live session or a saved playlist, and only when the item matches the
     * in-memory current item.
     */
    public boolean matchesCurrent(PlaylistItem item) {
        return (isSessionActive() || hasSavedPlaylist()) && item != null && item.matches(getCurrentItem());
    }

    /**
     * A pause during preparation set prepareCanceled; the player is then stopped instead of
     * started and the flag cleared. Otherwise the state becomes Prepared, and play runs only if
     * playWhenReady is still true.
     */
    private void onPrepared() {
        Log.d(TAG, "onPrepared.  Media is ready for playback!");
        updateDuration();
        if (prepareCanceled) {
            Log.d(TAG, "Prepare has been canceled");
            stopPlayer();
            prepareCanceled = false;
        } else {
            setState(PlayerState.Prepared);
            if (playWhenReady) {
                play();
            }
            updateActivityState();
        }
    }

    @Override
    public void onPositionDiscontinuity() {
        if (getState() == PlayerState.Seeking)
            finishSeek();
    }

    /**
     * While casting a different item, the old duration is kept. Data binding is notified only on
     * change.
     */
    private void updateDuration() {
        int oldDuration = duration;
        if (casting) {
            if (isCastingItem())
                duration = CastUtil.getStreamDuration();
        } else {
            duration = (int)player.getDuration();
        }
        if (oldDuration != duration)
            notifyChange();
    }

    private void savePlaybackSpeed() {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putFloat("media_playback_speed", playbackSpeed);
        editor.commit();
    }

    /**
     * Goes through setPlaybackSpeed, which does nothing when the stored speed equals the current
     * one.
     */
    private void loadPlaybackSpeed() {
        setPlaybackSpeed(TheChurchApp.getPreferences().getFloat("media_playback_speed", 1.0f));
    }

    /**
     * Started only if the device already reports this item. Otherwise Preparing until
     * onStateChanged() finishes it.
     */
    private void playOnCast() {
        getCurrentItem().cast(sharingData);
        setState(isCastingItem() ? PlayerState.Started : PlayerState.Preparing);
        progressUpdater.run();
    }

    /**
     * The bound service is needed for the foreground notification. If it is not bound yet, the
     * bind is redone and play() retries after 100 ms; play re-checks the state, and another miss
     * retries again. Once bound, ExoPlayer starts, the foreground service and remote controls are
     * updated, and a pending resume position is sought again.
     */
    private void playLocal() {
        if (playbackService == null) {
            unbindAndStop();
            bindService();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, 100);
        } else {
            Log.d(TAG, "mediaPlayer.start (from state = " + state + ")");
            player.setPlayWhenReady(true);
            setState(PlayerState.Started);
            Intent serviceIntent = new Intent(TheChurchApp.getAppContext(), MediaPlaybackService.class);
            ContextCompat.startForegroundService(playbackService, serviceIntent);
            updateRemoteState(PlayerState.Started);
            updateNotificationIcon(R.drawable.button_notification_pause);
            if (savedPosition > 0) {
                seekTo(savedPosition);
            }
            progressUpdater.run();
        }
    }

    /**
     * Downloads under the shared external media folder need write permission. Without it the
     * permission is requested and nothing loads in this call.
     */
    private void loadAndPlay() {
        PlaylistItem item = getCurrentItem();
        if (item == null) return;
        if (item.downloadedFilePath != null &&
                item.downloadedFilePath.contains("/Android/data/lanmetra/media/") &&
                !TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            TheChurchApp.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        // False only when casting, the device is already playing this item, and playWhenReady is
        // false; the remote session is then left as it is.
        boolean canLoad = !casting || !isCastingItem() || playWhenReady;
        if (canLoad) {
            updateRemoteMetadata(item);
            loadNotificationArt(item);
            startPlayback();
        }
    }

    public boolean getShuffle() { return shuffle; }

    public void setShuffle(boolean shuffle) {
        if (this.shuffle != shuffle) {
            this.shuffle = shuffle;
            reshuffle();
            savePreferences();
        }
    }

    /**
     * Puts the current item first so that shuffled playback continues from it. For example, order
     * [0,1,2,3] with current 2 becomes 2 followed by a shuffle of [0,1,3], such as [2,3,0,1].
     * remove(Integer.valueOf) removes by value, not by position. A size above one means
     * setPlaylist has already built shuffleOrder.
     */
    public void reshuffle() {
        if (playlist.size() <= 1 || currentIndex < 0) return;
        if (shuffle) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            Collections.shuffle(shuffleOrder);
            shuffleOrder.add(0, currentIndex);
            shufflePosition = 0;
        }
    }

    public RepeatMode getRepeatMode() { return repeatMode; }

    /**
     * Cycles NONE to ALL to ONE and back to NONE, saving each change.
     */
    public void cycleRepeatMode() {
        repeatMode = repeatMode == RepeatMode.REPEAT_NONE ? RepeatMode.REPEAT_ALL :
                repeatMode == RepeatMode.REPEAT_ALL ? RepeatMode.REPEAT_ONE : RepeatMode.REPEAT_NONE;
        savePreferences();
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Pitch stays at 1.0, so only tempo changes.
     */
    public void setPlaybackSpeed(float playbackSpeed) {
        if (this.playbackSpeed != playbackSpeed) {
            this.playbackSpeed = playbackSpeed;
            savePlaybackSpeed();
            getPlayer().setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1.0f));
            notifyChange();
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Negative targets are ignored, and only the listed states accept a seek. The first seek
     * records the state to return to; later seeks while already Seeking keep it. Completion
     * arrives through onPositionDiscontinuity locally or onStateChanged on cast, and both end in
     * finishSeek.
     */
    public void seekTo(int position) {
        if (position < 0)
            return;
        if (state == PlayerState.Prepared
                || state == PlayerState.Preparing
                || state == PlayerState.Started
                || state == PlayerState.Paused
                || state == PlayerState.PlaybackCompleted
                || state == PlayerState.Seeking) {
            if (state != PlayerState.Seeking) {
                stateBeforeSeek = state;
                setState(PlayerState.Seeking);
            }
            updateActivityState();
            seekTarget = position;
            if (casting) {
                CastUtil.setPosition(position);
            } else {
                Log.d(TAG, "mediaPlayer.seekTo: " + Integer.toString(position));
                player.seekTo(position);
            }
        }
    }

    /**
     * True from the fourth error on.
     */
    public boolean hasTooManyErrors() {
        return errorCount > 3;
    }

    public boolean hasPrevious() {
        return (shuffle && shufflePosition > 0) || (!shuffle && currentIndex > 0);
    }

    public boolean hasNext() {
        return (shuffle && playlist.size() > shufflePosition + 1) || (!shuffle && playlist.size() > currentIndex + 1);
    }

    /**
     * The previous item's resume point is zeroed so it starts from the beginning.
     */
    public void skipPrevious() {
        if (hasPrevious()) {
            stopPlayer();
            currentIndex = shuffle ? shuffleOrder.get(--shufflePosition) : currentIndex - 1;
            getCurrentItem().lastPlayedPosition = 0;
            loadAndPlay();
        }
    }

    /**
     * REPEAT_ONE reloads the same index. Otherwise both counters advance, and with shuffle on
     * currentIndex is then replaced by the order entry; for example, order [2,0,1] at position 0
     * moves to position 1 and index 0. REPEAT_ALL wraps both to 0. At the end with repeat off,
     * nothing happens.
     */
    public void skipNext() {
        boolean changed = false;
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            stopPlayer();
            changed = true;
        } else if (hasNext()) {
            stopPlayer();
            ++shufflePosition;
            ++currentIndex;
            changed = true;
        } else if (repeatMode == RepeatMode.REPEAT_ALL) {
            stopPlayer();
            shufflePosition = 0;
            currentIndex = 0;
            changed = true;
        }
        if (changed) {
            if (shuffle) currentIndex = shuffleOrder.get(shufflePosition);
            getCurrentItem().lastPlayedPosition = 0;
            loadAndPlay();
        }
    }

    /**
     * Preparing counts only while casting, so a local prepare in progress is not stopped here.
     */
    public void stopPlayer() {
        if (state == PlayerState.Started
                || state == PlayerState.PlaybackCompleted
                || state == PlayerState.PlaybackLocationChanged
                || state == PlayerState.Paused
                || state == PlayerState.Prepared
                || state == PlayerState.Stopped
                || state == PlayerState.Preparing && casting) {
            playbackSession.releaseFocus();
            if (!casting) player.stop();
            setState(PlayerState.Stopped);
            // Runs after the state is Stopped, so the buffering flag becomes false.
            updateBufferingState();
            bufferedPercent = 0;
            duration = -1;
            scanStartTime = 0;
            updateRemoteState(PlayerState.Stopped);
            updateNotificationIcon(R.drawable.button_notification_play);
        }
    }

    /**
     * Ignored while preparing. When the duration is unknown (negative), the player stops instead
     * of pausing. Resumable states continue in place; any other state reloads the item.
     */
    public void togglePlayPause() {
        if (isPreparing())
            return;
        if (isActuallyPlaying()) {
            trackEvent("pause");
            if (getDuration() < 0) {
                stopPlayer();
            } else {
                pauseActive();
            }
        } else {
            trackEvent("play");
            if (isResumable()) {
                play();
            } else {
                loadAndPlay();
            }
        }
    }

    /**
     * Does nothing when already Seeking, Preparing or Started.
     */
    public void playCurrent() {
        if (!isActive()) {
            if (isResumable()) {
                play();
            } else {
                loadAndPlay();
            }
        }
    }

    /**
     * Preparing is accepted only on cast, where startPlayback calls play to start the remote load
     * through playOnCast. Locally, play waits for onPrepared.
     */
    public void play() {
        if (state == PlayerState.Prepared || state == PlayerState.Paused
                || state == PlayerState.PlaybackCompleted
                || state == PlayerState.Preparing && casting) {
            errorCount = 0;
            playbackSession.requestFocus();
            playWhenReady = true;
            if (casting) {
                playOnCast();
            } else {
                playLocal();
            }
            updateActivityState();
        } else {
            Log.d(TAG, "Could not start from state = " + state);
        }
    }

    /**
     * With updateState false the state is written directly, reaching no listeners. During
     * preparation it only marks the prepare as canceled. On cast, onPrepared runs at once and
     * stops the player through the Preparing-while-casting case of stopPlayer.
     */
    private void pause(boolean updateState) {
        if (state == PlayerState.Started
                || state == PlayerState.Paused
                || state == PlayerState.Prepared && casting) {
            playWhenReady = false;
            if (casting) {
                CastUtil.pause();
            } else {
                player.setPlayWhenReady(false);
            }
            if (updateState) {
                setState(PlayerState.Paused);
                stateBeforeSeek = state;
            } else {
                state = PlayerState.Paused;
            }
            updateActivityState();
        } else if (isPreparing()) {
            prepareCanceled = true;
            playWhenReady = false;
            if (casting)
                onPrepared();
        } else {
            // Other states change nothing and leave remote controls as they are.
            return;
        }
        updateRemoteState(PlayerState.Paused);
        updateNotificationIcon(R.drawable.button_notification_play);
    }

    /**
     * Buffer and scan are reset and the foreground is dropped whatever the state. Seeking is first
     * mapped to Prepared so that it falls in the accepted list; states outside it keep their
     * value.
     */
    private void stop(boolean updateState) {
        bufferedPercent = 0;
        scanStartTime = 0;
        stopForeground();
        if (state == PlayerState.Seeking)
            state = PlayerState.Prepared;
        if (state == PlayerState.Idle
                || state == PlayerState.Prepared
                || state == PlayerState.Preparing
                || state == PlayerState.Started
                || state == PlayerState.Paused
                || state == PlayerState.Stopped
                || state == PlayerState.PlaybackCompleted
                || state == PlayerState.Error) {
            if (!casting) {
                player.stop();
                player.setPlayWhenReady(false);
            }
            if (updateState) {
                setState(PlayerState.Idle);
            } else {
                state = PlayerState.Idle;
            }
            updateBufferingState();
        }
    }

    public void stopForeground() {
        if (playbackService != null)
            playbackService.updateForeground(false);
    }

    /**
     * stopPlayer and then stopPlayback take a playing item to Stopped and then Idle, with
     * listeners told each time. The playlist is then cleared, so getCurrentItem returns null.
     */
    public void closePlayer() {
        stopRequested = false;
        stopPlayer();
        stopPlayback();
        setPlaylist(null);
        stopForeground();
        if (TheChurchApp.getCurrentActivity() instanceof MediaActivity)
            TheChurchApp.getCurrentActivity().finish();
    }

    /**
     * Returns null when there is no app instance or nothing is stored. The Base64 text is parsed
     * as XML when StringUtil.isXml says so, and as JSON otherwise.
     */
    public ArrayList<PlaylistItem> getSavedPlaylist() {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        ArrayList<PlaylistItem> list = null;
        if (currentInstance == null)
            return null;
        String encoded = TheChurchApp.getPreferences()
                .getString(String.format("%s_now_playing_playlist", currentInstance.getAppKey()), null);
        if (encoded != null) {
            String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
            list = StringUtil.isXml(decoded) ? PlaylistUtil.deserializePlaylistFromXML(decoded) : PlaylistUtil.playlistFromJson(decoded);
        }
        return list;
    }

    public boolean hasSavedPlaylist() {
        List<PlaylistItem> list = getSavedPlaylist();
        return list != null && list.size() > 0;
    }

    /**
     * Defaults to 0. savePlaybackState stores -1 when the session was inactive.
     */
    public int getSavedTrackIndex() {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null)
            return 0;
        return TheChurchApp.getPreferences()
                .getInt(String.format("%s_now_playing_audio_track_index", currentInstance.getAppKey()), 0);
    }

    public boolean getSavedRequestsVideo() {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        if (currentInstance == null)
            return false;
        return TheChurchApp.getPreferences()
                .getBoolean(String.format("%s_media_playback_saved_state_requests_video", currentInstance.getAppKey()), false);
    }

    /**
     * Error, completed and stopped are never buffering. Locally, true only while ExoPlayer reports
     * STATE_BUFFERING. On cast, true when CastUtil reports PLAYER_STATE_BUFFERING.
     */
    private void updateBufferingState() {
        boolean oldBuffering = buffering;
        buffering = state == PlayerState.Error || state == PlayerState.PlaybackCompleted || state == PlayerState.Stopped ? false
                : isLocalPlayback() ? getPlayer().getPlaybackState() == ExoPlayer.STATE_BUFFERING
                : CastUtil.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
        if (oldBuffering != buffering)
            notifyChange();
    }

    public boolean getCaptionsEnabled() {
        return captionsEnabled;
    }

    public boolean getCanPlayPrevious() {
        return canPlayPrevious;
    }

    public boolean getScrubbing() {
        return scrubbing;
    }

    /**
     * Each step during a scan leaves the state alone; only endScan, which clears scanStartTime
     * first, settles it. The local seeking flag marks the resume seek issued before playback
     * started: a saved position, with the earlier state Preparing, Prepared or Idle. The resume
     * point then comes from savedPosition rather than the player.
     */
    public void finishSeek() {
        if (!isScanning()) {
            boolean seeking =  savedPosition > 0 && (stateBeforeSeek == PlayerState.Preparing || stateBeforeSeek == PlayerState.Prepared || stateBeforeSeek == PlayerState.Idle);
            PlaylistItem item = getCurrentItem();
            if (item != null)
                item.lastPlayedPosition = seeking ? savedPosition : getPosition();
            savedPosition = -1;
            // A seek made during preparation stays Seeking here because isPreparing still holds;
            // onPrepared moves it on when the player reports READY.
            if (state == PlayerState.Seeking && !isPreparing()) {
                if (stateBeforeSeek != state && (stateBeforeSeek == PlayerState.Started || seeking)) {
                    Log.d(TAG, "Seek complete! Restarting.");
                    // Set to Paused directly because play() refuses Seeking. After a resume seek
                    // it plays only if playWhenReady, and otherwise pauses a player that is
                    // running.
                    state = PlayerState.Paused;
                    if (!seeking || playWhenReady) {
                        play();
                    } else if (isActuallyPlaying()) {
                        pauseActive();
                    }
                } else if (stateBeforeSeek != PlayerState.Idle) {
                    state = stateBeforeSeek;
                }
            }
        }
        updateActivityState();
        notifyListeners(new SeekCompleteNotifier(this, this));
    }

    public void endScan() {
        Log.d(TAG, "endScan");
        scanStartTime = 0;
        finishSeek();
    }

    /**
     * Passes the opposite video mode, so the same index reloads in the other mode; the mode
     * difference rules out a plain resume.
     */
    public void reloadPlaylist() {
        playPlaylist(playlist, currentIndex, !videoMode);
    }

    /**
     * Multi-item lists skip to the next track; a single item jumps 15 s ahead.
     */
    public void fastForward() {
        if (getCurrentItem() == null)
            return ;
        if (playlist.size() > 1) {
            skipNext();
        } else {
            seekTo(getPosition() + (15 * 1000));
        }
    }

    /**
     * Mirrors fastForward: it skips to the previous track in multi-item lists and seeks 15 s back
     * otherwise.
     */
    public void rewind() {
        if (getCurrentItem() == null)
            return ;
        if (playlist.size() > 1) {
            skipPrevious();
        } else {
            // Near the start it goes back to 0.
            seekTo(Math.max(getPosition() - (15 * 1000), 0));
        }
    }

    /**
     * A seek issued during preparation, such as the resume seek in startPlayback, still counts as
     * preparing.
     */
    public boolean isPreparing() {
        return state == PlayerState.Preparing || (state == PlayerState.Seeking && stateBeforeSeek == PlayerState.Preparing);
    }

    public boolean isScanning() {
        return scanStartTime != 0;
    }

    /**
     * Idle, PlaybackCompleted and End are not sessions unless stopRequested is set.
     */
    public boolean isSessionActive() {
        return state == PlayerState.Error
                || state == PlayerState.Seeking
                || state == PlayerState.Prepared
                || state == PlayerState.Preparing
                || state == PlayerState.Paused
                || state == PlayerState.Started
                || state == PlayerState.Stopped
                || stopRequested;
    }

    public boolean isActive() {
        return state == PlayerState.Seeking || state == PlayerState.Preparing || state == PlayerState.Started;
    }

    /**
     * Locally this follows ExoPlayer's playWhenReady, which remains true while buffering. On cast
     * it needs Started and the device playing this item. Seeking, Preparing and Error return
     * false.
     */
    public boolean isActuallyPlaying() {
        if (state == PlayerState.Stopped)
            return false;
        if (state == PlayerState.Idle || state == PlayerState.Prepared || state == PlayerState.Started
                || state == PlayerState.Paused || state == PlayerState.PlaybackCompleted) {
            if (casting) {
                return state == PlayerState.Started && isCastingItem();
            } else {
                return player.getPlayWhenReady();
            }
        }
        return false;
    }

    public boolean isResumable() {
        return state == PlayerState.Prepared
                || state == PlayerState.Started
                || state == PlayerState.Paused
                || state == PlayerState.PlaybackCompleted;
    }

    public enum RepeatMode { REPEAT_NONE, REPEAT_ONE, REPEAT_ALL }

    public boolean getMediaActivityVisible() {
        return this.mediaActivityVisible;
    }

    /**
     * The video surface is active only with MediaActivity in front, playing locally in video mode
     * while active; the activity is told only on change.
     */
    public void updateActivityState() {
        boolean previousActivityVisibility = this.mediaActivityVisible;
        this.mediaActivityVisible = TheChurchApp.getCurrentActivity() instanceof MediaActivity
                && !casting && videoMode && isActive();
        if (this.mediaActivityVisible != previousActivityVisibility && TheChurchApp.getCurrentActivity() instanceof MediaActivity)
            ((MediaActivity)TheChurchApp.getCurrentActivity()).setVideoPlaybackActive(this.mediaActivityVisible);
    }

    public void navigateToPlaylist(Context context) {
        PlaylistHandler.createHandlerForLoadedPlaylist().navigate(context);
    }

    /**
     * Does nothing until some buffer exists. Each call moves by computeScanAmount, clamped to 0
     * and to the buffered end, and reaching either bound ends the scan. For example, at 5000 with
     * a step of 4000 and 60000 buffered, forward goes to 9000 and back to 1000; back from 3000
     * reaches 0 and calls endScan.
     */
    public void scan(boolean goBack) {
        if (getBufferedPosition() <= 0)
            return;
        int scanAmount = computeScanAmount();
        int curPosition = getPosition();
        int maxPosition = getBufferedPosition();
        Log.i(TAG, "amount=" + scanAmount + ", position=" + curPosition + ", reverse=" + goBack);
        int newPosition = goBack ? Math.max(curPosition - scanAmount, 0) : Math.min(curPosition + scanAmount, maxPosition);
        if (newPosition > 0 && newPosition < maxPosition) {
            seekTo(newPosition);
        } else {
            endScan();
        }
        notifyListeners(new ScanNotifier(this, this));
    }

    /**
     * Returns the target while a seek or scan is in flight. Preparing, Error and End return 0.
     */
    public int getPosition() {
        if (state == PlayerState.Seeking || isScanning())
            return seekTarget;
        if (state == PlayerState.Idle || state == PlayerState.Prepared || state == PlayerState.Started
                || state == PlayerState.Paused || state == PlayerState.Stopped || state == PlayerState.PlaybackCompleted)
            return casting ? CastUtil.getPlaybackPosition() : (int)player.getCurrentPosition();
        return 0;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Casting reports 100, so scans can reach the whole duration.
     */
    public int getBufferedPercent() {
        return casting ? 100 : bufferedPercent;
    }

    /**
     * For example, 40% of a 300000 ms duration gives 120000. An unknown duration of -1 gives a
     * value of 0 or below, and scan then does nothing.
     */
    public int getBufferedPosition() {
        double fraction = (double)getBufferedPercent() / 100;
        double duration = getDuration();
        return (int)(duration * fraction);
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public boolean prefersLocalPlayback(MediaSet set) {
        return isLocalPlayback();
    }

    @Override
    public boolean isPlayerActive() {
        return isActive();
    }

    /**
     * Marks Error, clears buffering and stops with notification.
     */
    @Override
    public void onCancel() {
        setState(PlayerState.Error);
        updateBufferingState();
        stopPlayback();
    }

    @Override
    public void onRetry() {
        play();
    }

    @Override
    public boolean isLocalPlayback() {
        return !casting;
    }

    @Override
    public boolean isCastable() {
        return canCastCurrent();
    }

    /**
     * Ready for local control: playing here, not on a cast device.
     */
    @Override
    public boolean isReady() {
        return isLocalPlayback();
    }

    @Override
    public boolean isPlaying() {
        return isActuallyPlaying();
    }

    public boolean hasVideo() {
        PlaylistItem item = getCurrentItem();
        return item != null && item.getVideoMediaItem() != null;
    }

    public boolean isCastingItem() {
        PlaylistItem item = getCurrentItem();
        return item != null && CastUtil.isPlayingUrl(item.getActiveMediaItemUrlString());
    }

    public String getAlbumArtSource() {
        PlaylistItem item = getCurrentItem();
        return item == null ? null : item.getAlbumArtSource();
    }

    public String getColorHex() {
        PlaylistItem item = getCurrentItem();
        return item == null ? null : item.getActiveColorHex();
    }

    public int getPlaylistSize() {
        return playlist != null ? playlist.size() : 0;
    }

    public List<PlaylistItem> getPlaylist() { return playlist; }

    public boolean isCurrentDownloadable() {
        PlaylistItem item = getInstance().getCurrentItem();
        MediaSet.MediaItem mediaItem = item != null ? item.getActiveMediaItem() : null;
        return mediaItem != null && mediaItem.isDownloadable() && item != null
                && item.getAudioUrl() != null
                && item.getAudioUrl() == mediaItem.url;
    }

    public boolean isSharingEnabled() {
        SharingData sharingData = getInstance().getSharingData();
        return sharingData != null && sharingData.isAvailable();
    }

    @Override
    public void setVolume(float volume) {
        if (player != null)
            player.setVolume(volume);
    }

    /**
     * The same index is ignored, so selecting the playing item does not restart it.
     */
    public void setCurrentIndex(int newIndex) {
        if (playlist == null)
            return;
        if (newIndex != currentIndex && newIndex < getPlaylistSize()) {
            stopPlayer();
            this.currentIndex = newIndex;
            if (shuffle)
                shufflePosition = shuffleOrder.indexOf(newIndex);
            loadAndPlay();
        }
    }

    /**
     * Acts only when the deleted item is current and the player is using its downloaded file, and
     * only for local audio. When the library's object differs from the playlist entry, only the
     * entry's offline data is cleared. Otherwise playback stops with notification and the playlist
     * is cleared. Listeners are told in every case.
     */
    public void onItemDeleted(PlaylistItem item) {
        PlaylistItem currentItem = getCurrentItem();
        if (item.matches(currentItem) && currentUrl != null && currentUrl.equals(item.downloadedFilePath)) {
            if (!casting && !videoMode) {
                stopPlayer();
                boolean savedListIsVisible = playlist.get(currentIndex) != currentItem;
                if (!savedListIsVisible) stopPlayback();
                savePlaybackState();
                if (savedListIsVisible) {
                    playlist.get(currentIndex).clearOfflineData();
                } else {
                    setPlaylist(null);
                }
                AppUtil.refreshOptionsMenu();
            }
        }
        notifyListeners(new LocalItemDeletedNotifier(this, item, this));
    }

    /**
     * Started, Paused and Stopped map to playCurrent, pauseActive and stopPlayer; other states are
     * ignored.
     */
    @Override
    public void setPlaybackState(final PlayerState newState) {
        switch (newState) {
            case Started: getInstance().playCurrent(); break;
            case Paused: pauseActive(); break;
            case Stopped: stopPlayer(); break;
        }
    }

    public boolean getFirstFrameRendered() { return firstFrameRendered; }

    public void setFirstFrameRendered(boolean firstFrameRendered) {
        this.firstFrameRendered = firstFrameRendered;
        notifyChange();
    }

    public SimpleExoPlayer getPlayer() { return player; }

    public void setCaptionsEnabled(boolean captionsEnabled) {
        this.captionsEnabled = captionsEnabled;
        notifyChange();
    }

    public void setCanPlayPrevious(boolean canPlayPrevious) {
        this.canPlayPrevious = canPlayPrevious;
        notifyChange();
    }

    public boolean getBuffering() { return buffering; }

    public void setScrubbing(boolean scrubbing) {
        this.scrubbing = scrubbing;
        notifyChange();
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "%s\n\tPlaylist Count: %d\n\tCurrent Item Index: %d\n\tCurrent Item Duration: %d\n\tCurrent Item Position: %d\n\tBuffered Percent: %d\n\tState: %s",
                TAG, playlist.size(), currentIndex, duration, getPosition(), bufferedPercent, state.toString());
    }

    /**
     * Each method has one ListenerNotifier subclass that calls it, and notifyListeners passes
     * every registered listener to that subclass.
     */
    public interface PlaybackListener {
        void onPlayerStateChanged(PlayerState state);
        void onBufferedChanged(int percent);
        void onSeekComplete(MediaPlaybackController controller);
        void onScan(MediaPlaybackController controller);
        void onPositionChanged(PlaylistItem currentItem, int playhead, int duration);
        void onLocalAudioItemDeleted(PlaylistItem item, MediaPlaybackController controller);
    }

    private ComponentName mediaButtonReceiver;
    /**
     * Lock-screen and media-button controls. It is created lazily in updateRemoteMetadata and
     * reset to null when torn down.
     */
    private RemoteControlClient remoteClient;

    /**
     * The bind result arrives asynchronously in PlaybackServiceConnection, so playbackService
     * stays null until then; this is why playLocal retries.
     */
    private void bindService() {
        if (playbackService == null) {
            Context context = TheChurchApp.getAppContext();
            context.bindService(new Intent(context, MediaPlaybackService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops the service's playback and the service itself, unbinds only when bound, and removes
     * the remote controls.
     */
    private void unbindAndStop() {
        if (playbackService != null) {
            playbackService.stopPlayback();
            playbackService.stopSelf();
        }
        if (serviceBound) {
            TheChurchApp.getAppContext().unbindService(instance.serviceConnection);
            serviceBound = false;
        }
        updateRemoteMetadata(null);
    }

    private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);

    /**
     * Local only. With no client yet, Started creates one through updateRemoteMetadata, which
     * comes back here after creating it, so the recursion ends.
     */
    private void updateRemoteState(PlayerState state) {
        if (!casting) {
            if (remoteClient != null) {
                switch (state) {
                    case Started:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        break;
                    case Paused:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case Stopped:
                        remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                        break;
                }
            } else if (state == PlayerState.Started) {
                updateRemoteMetadata(getCurrentItem());
            }
        }
    }

    private void updateNotificationIcon(int resId) {
        if (playbackService != null)
            playbackService.setNotificationIcon(resId);
    }

    /**
     * Stores the ms duration as seconds on the media item (180000 becomes 180.0) and the ms
     * position as the resume point; onPlaybackCompleted multiplies back by 1000.
     */
    private void updatePosition(PlaylistItem item) {
        if (item == null || item.getActiveMediaItem() == null)
            return;
        final int position = getPosition();
        final int duration = getDuration();
        item.getActiveMediaItem().duration = duration / 1E3f;
        item.lastPlayedPosition = position;
        notifyListeners(new PositionChangedNotifier(this, item, position, duration));
    }

    /**
     * With an item and local playback, the media-button receiver is registered and the client is
     * created once with an immutable PendingIntent. It is marked playing, given the play, pause,
     * next, previous and stop keys and the title and subtitle, and the artwork loads afterwards. A
     * null item or casting tears an existing client down.
     */
    private void updateRemoteMetadata(PlaylistItem item) {
        if (!casting && item != null) {
            AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            if (remoteClient == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiver);
                remoteClient = new RemoteControlClient(
                        PendingIntent.getBroadcast(TheChurchApp.getAppContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                audioManager.registerRemoteControlClient(remoteClient);
            }
            updateRemoteState(PlayerState.Started);
            remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                    | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
            );
            remoteClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, item.getSubtitle())
                    .apply();
            loadRemoteArt(item);
        } else if (remoteClient != null) {
            updateRemoteState(PlayerState.Stopped);
            AudioManager audioManager = (AudioManager) TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            audioManager.unregisterRemoteControlClient(remoteClient);
            remoteClient = null;
        }
    }

    /**
     * Artwork arrives asynchronously and the client may be gone by then, hence the null check.
     * editMetadata(false) keeps the title fields already set.
     */
    private void loadRemoteArt(PlaylistItem item) {
        if (item != null) {
            String urlString = item.getAlbumArtSource();
            if (StringUtil.hasText(urlString)) {
                final ArrayList<Bitmap> bitmaps = new ArrayList<>();
                ImageLoader.loadImages(bitmaps, urlString, true, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean success) {
                        if (bitmaps.size() > 0) {
                            Bitmap bitmap = bitmaps.get(0);
                            if (remoteClient != null) {
                                remoteClient.editMetadata(false)
                                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, HandlerGsonFactories.BitmapConverter.convert(bitmap))
                                        .apply();
                            }
                        }

                    }

                    @Override
                    public void onImageLoadStarted(ImageView imageView) {}
                });
            }
        }
    }

    /**
     * A null item clears the service's artwork; otherwise the bitmap is sent once loaded, if the
     * service is still bound.
     */
    private void loadNotificationArt(PlaylistItem item) {
        if (item != null) {
            String urlString = item.getAlbumArtSource();
            if (StringUtil.hasText(urlString)) {
                final ArrayList<Bitmap> bitmaps = new ArrayList<>();
                ImageLoader.loadImages(bitmaps, urlString, true, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean success) {
                        if (bitmaps.size() > 0) {
                            Bitmap bitmap = bitmaps.get(0);
                            if (playbackService != null)
                                playbackService.setAlbumArt(HandlerGsonFactories.BitmapConverter.convert(bitmap));
                        }

                    }

                    @Override
                    public void onImageLoadStarted(ImageView imageView) {}
                });
            }
        } else {
            if (playbackService != null)
                playbackService.setAlbumArt(null);
        }
    }

    /**
     * The tracking object is created lazily and reused until onPlaybackCompleted drops it.
     */
    private void trackPosition(PlaylistItem item) {
        if (item.playTrackingData == null)
            item.playTrackingData = new PlayTrackingData(item);
        item.playTrackingData.trackPlayPosition(item.lastPlayedPosition);
        lastTrackingTime = new Date().getTime();
    }

    /**
     * Events go only to an existing tracking object, which the first progress tick creates because
     * startPlayback sets lastTrackingTime to 0.
     */
    public void trackEvent(String event) {
        if (casting) return;
        PlaylistItem currentItem = getCurrentItem();
        long currentPosition = getPosition();
        if (currentItem != null && currentItem.playTrackingData != null) {
            currentItem.playTrackingData.trackEvent(event, currentPosition);
        }
    }

    /**
     * Non-static inner class, so subclasses in other files construct it with controller.super().
     * The default dispatch does nothing.
     */
    class ListenerNotifier {
        public void dispatch(PlaybackListener listener) {}
    }
}
