/*
 * Static facade over the shared CastContext for loading, querying and controlling remote media.
 * initialize registers a one-time cast-state listener and two CastSessionListeners: one replays a
 * request that was parked while a session was still connecting, and the other feeds
 * CastPlaybackTracker. castMedia goes through loadRequest, which resumes matching media or issues
 * a HEAD request to learn the content type before loading. Two static fields, pendingRequest and
 * pendingPosition, cover the gap between a command and the receiver's answer, and getPlayerState
 * and refreshSessionState clear them. buildMetadata stores app data under custom metadata keys,
 * and getCastHandler reads those keys back to rebuild a playlist handler for whatever is playing.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastState;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.TextUtil;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.HttpConnectionOptions;
import com.lanmetra.util.trigger.TriggerKey;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility library to abstract Google Cast integration for casting audio and video
 * <p>
 * <p>Cast media tracks by calling {@link #castMedia(String, MediaMetadata, boolean, int)}. You can receive updates on
 * the remote playback and implement your own listeners and callbacks by implementing CastPlaybackCallback.
 * These callbacks should be added via {@link #addListener(CastSessionListener)}
 * <p>
 * <p>You should call {@link #initialize()} early in the app lifecycle
 */
public class CastUtil {

    public static String TAG = "CastUtil";

    /**
     * Listeners added through addListener; notifyError walks this list.
     */
    private static List<CastSessionListener> sessionListeners = new ArrayList<>();
    private static boolean initialized = false;
    /**
     * A request waiting for a session or for its HEAD response. isPlayingUrl(url, true) treats it
     * as the playing URL.
     */
    private static CastRequest pendingRequest = null;
    /**
     * The target of the last seek, reported by getPlaybackPosition until the player leaves
     * buffering; -1 means none is pending.
     */
    private static int pendingPosition = -1;
    /**
     * Evaluated once at class load from resources. Index 0 is the small image size and index 1 the
     * large one; toWebImages writes images in this order and toImageSet maps them back by the same
     * index.
     */
    public static final int[] imageSizes = new int[]{TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.cast_image_small), TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.cast_image_large)};

    /**
     * Helper method to build our MediaInfo Metadata
     *
     * @param mediaType the type of media (i.e. audio, video, etc)
     * @param sapId     the SAP identifier for this metadata
     * @param mediaSet  the universal MediaSet object to represent this item in the cloud
     * @param title     the name of the SAP item
     * @param artist    the artist associated with this SAP item
     * @return the new metadata
     */
    public static MediaMetadata buildMetadata(int mediaType, String sapId, String title, String artist, MediaSet mediaSet, ImageSet images, PlayTrackingData playTrackingData, SharingData sharingData) {

        // Only non-null arguments are stored, so a receiver or getCastHandler may find any of
        // these keys missing.
        MediaMetadata metadata = new MediaMetadata(mediaType);
        if (sapId != null) metadata.putString("sapid", sapId);
        if (title != null) metadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
        // Movies keep the artist under the subtitle key and every other type under the artist key;
        // getCastHandler picks the same key with the same test.
        if (artist != null)
            metadata.putString(mediaType == MediaMetadata.MEDIA_TYPE_MOVIE ? "com.google.android.gms.cast.metadata.SUBTITLE" : "com.google.android.gms.cast.metadata.ARTIST", artist);
        if (mediaSet != null) metadata.putString("media", mediaSet.toJson());
        // The cast item's format, which getCastHandler reads when the MediaSet lacks one.
        MediaSet.MediaItem castItem = mediaSet == null ? null : mediaType == MediaMetadata.MEDIA_TYPE_MOVIE ? mediaSet.getVideoMediaItem() : mediaSet.getAudioMediaItem();
        // The format is stored apart from the media JSON because getCastHandler falls back to this
        // key when a MediaSet item has no format of its own.
        if (castItem != null && castItem.formatString != null) metadata.putString("format", castItem.formatString);
        //add images
        ArrayList<com.google.android.gms.common.images.WebImage> webImages = toWebImages(images);
        if (webImages != null) {
            for (com.google.android.gms.common.images.WebImage webImage : webImages) {
                metadata.addImage(webImage);
            }
        }

        //add metadata
        metadata.putString("sapSenderUID", AppUtil.getUserInstallId());
        // The tracking JSON is read back by getPlayTrackingData and getCastHandler. The sender
        // install ID written just above lets isLocalSender tell this install's media from media
        // cast by other senders.
        if (playTrackingData != null) {
            metadata.putString("sapPlayTracking", playTrackingData.toJson());
        }

        if (sharingData != null) {
            metadata.putString("sapSharing", SharingData.toJson(sharingData));
        }

        return metadata;
    }

    private static ImageSet toImageSet(List<com.google.android.gms.common.images.WebImage> webImages) {
        if (webImages == null) {
            return null;
        }

        ImageSet images = new ImageSet();

        // Bounded by both lengths, so at most two images are converted; with three web images, the
        // third is dropped. Image i is given size imageSizes[i].
        for (int i = 0; i < webImages.size() && i < imageSizes.length; i++) {
            URL url = FileUtil.toUrl(webImages.get(i).getUrl().toString());
            if (url != null) {
                images.addItem(url, imageSizes[i], null);
            }
        }

        return images;
    }

    private static ArrayList<com.google.android.gms.common.images.WebImage> toWebImages(ImageSet images) {
        if (images == null) {
            return null;
        }

        ArrayList<com.google.android.gms.common.images.WebImage> webImages = new ArrayList<>();

        for (int i = 0; i < imageSizes.length; i++) {
            // Asks the ImageSet for its best URL at each target size; sizes that give no usable
            // URI are skipped, so the result may be empty.
            Uri webUri = TextUtil.toUri(images.getOptimalUrl(imageSizes[i], 0, null));
            if (webUri != null) {
                webImages.add(new com.google.android.gms.common.images.WebImage(webUri));
            }
        }

        return webImages;
    }

    public static void triggerCastButton() {
        ApplicationInstance.getCurrentInstance().getTriggerManager().trigger(TriggerKey.GOOGLECAST, R.id.media_route_button);
    }

    /**
     * Reports an error code to all registered session listeners
     *
     * @param error the error code
     */
    public static void notifyError(int error) {
        // Every listener receives the current session, which is null when none exists.
        for (CastSessionListener l : sessionListeners) {
            l.onSessionStartFailed(getSession(), error);
        }
    }

    /**
     * Injects the cast button into the supplied menu location
     *
     * @param menu    the Options Menu that we'll place the button
     * @param context the Activity context in which the button should be created
     */
    public static void setupMediaRouteMenu(Menu menu, Context context) {
        if (!isCastAvailable()) {
            return;
        }

        // The lookup keeps repeated menu creation from inflating a second cast button into the
        // same menu.
        if (menu.findItem(R.id.media_route_menu_item) == null) {
            // The context must be an AppCompatActivity; any other context makes this cast throw.
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.getMenuInflater().inflate(R.menu.cast_action_provider, menu);
            com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(TheChurchApp.getAppContext(), menu, R.id.media_route_menu_item);
        }
    }

    public static void addListener(CastSessionListener listener) {
        // Session events are registered now. Media updates are registered at once if a client
        // exists, and otherwise CastSessionListener registers itself when a session starts or
        // resumes.
        getCastContext().getSessionManager().addSessionManagerListener(listener, com.google.android.gms.cast.framework.CastSession.class);

        if (getRemoteMediaClient() != null) {
            getRemoteMediaClient().registerCallback(listener);
        }

        // The list keeps duplicates, so a listener added twice is called twice by notifyError.
        sessionListeners.add(listener);
    }

    /**
     * startPosition is passed unchanged as the load's play position. The call returns before the
     * media is loaded, because loading may wait for a session or for a network response.
     */
    public static void castMedia(String url, MediaMetadata metadata, boolean autoplay, int startPosition) {
        CastRequest request = new CastRequest(url, metadata, autoplay, startPosition);
        loadRequest(request);
    }

    public static boolean isPlayingUrl(String url) {
        return isPlayingUrl(url, false);
    }

    /**
     * With includePending, a pending request's URL replaces the receiver's URL. For example, while
     * a HEAD request for URL A is in flight and URL B is still playing, isPlayingUrl(A, true) is
     * true and isPlayingUrl(B, true) is false. url must not be null.
     */
    public static boolean isPlayingUrl(String url, boolean includePending) {
        if (!isCastAvailable()) {
            return false;
        }

        String playingUrl = (CastUtil.getCurrentMediaInfo() != null) ? CastUtil.getCurrentMediaInfo().getContentId() : null;

        if (includePending && pendingRequest != null && pendingRequest.url != null) {
            playingUrl = pendingRequest.url;
        }

        return playingUrl != null && url.equals(playingUrl);
    }

    public static void removeListener(CastSessionListener listener) {

        getCastContext().getSessionManager().removeSessionManagerListener(listener, com.google.android.gms.cast.framework.CastSession.class);

        if (getRemoteMediaClient() != null) {
            getRemoteMediaClient().unregisterCallback(listener);
        }

        // List.remove drops only the first occurrence of a listener that was added more than once.
        sessionListeners.remove(listener);
    }

    private static void loadRequest(final CastRequest request) {
        if (request == null) {
            return;
        }

        // A session that exists but has no media client yet is still connecting. The request is
        // parked here, and reloadListener replays it once the session starts. With no session at
        // all, refreshSessionState has already cleared pending state, and the null client below
        // throws into the catch that only logs.
        if (refreshSessionState() && getRemoteMediaClient() == null) {
            pendingRequest = request;
            return;
        }

        try {
            // When media is loaded and the request names no URL or the same URL, nothing is
            // reloaded; paused media is resumed only when the request asks for autoplay.
            if (getRemoteMediaClient().hasMediaSession() && (request.url == null || isPlayingUrl(request.url))) {
                if (getRemoteMediaClient().hasMediaSession() && getRemoteMediaClient().isPaused() && request.autoplay) {
                    getRemoteMediaClient().play();
                }
            } else {

                // Requests whose metadata type the device cannot output are rejected before any
                // network call is made. Requests without metadata skip this check.
                if (request.metadata != null && !supportsMediaType(request.metadata.getMediaType())) {
                    notifyError(2100);
                    return;
                }

                // Stored before the HEAD request, so isPlayingUrl(url, true) reports it during the
                // download. getPlayerState clears it once the player reports buffering.
                pendingRequest = request;

                //request the media url to find its content type before loading it on the device
                AsyncHttpDownloader downloadHandler = new AsyncHttpDownloader(new DownloadCallback() {
                    @Override
                    public void onFailure(Exception ex) {
                        notifyError(2100);
                    }

                    @Override
                    public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
                        // The receiver needs a content type, so the Content-Type response header
                        // is used as the MIME type; a missing or empty header counts as a failure.
                        String mimeType = (headers != null && StringUtil.isNotEmpty(headers.get("Content-Type"))) ? headers.get("Content-Type") : null;
                        try {
                            if (mimeType == null || ResponseUtils.isErrorStatus(statusCode)) {
                                onFailure(null);
                                return;
                            }

                            MediaInfo mediaInfo = new MediaInfo.Builder(request.url)
                                    .setContentType(mimeType)
                                    .setMetadata(request.metadata)
                                    .setStreamType(1)
                                    .build();
                            MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
                                    .setAutoplay(request.autoplay)
                                    .setPlayPosition(request.startPosition)
                                    .build();
                            // The client is fetched again here because the session may have
                            // changed during the download. If it is gone, the exception is
                            // reported as error 2100.
                            getRemoteMediaClient().load(mediaInfo, mediaLoadOptions);

                        } catch (Exception ex) {
                            notifyError(2100);
                        }

                    }
                });
                // Headers only: the media itself is not fetched
                HttpConnectionOptions headOnly = new HttpConnectionOptions();
                // A HEAD request returns the headers without downloading the media body.
                headOnly.method = "HEAD";
                downloadHandler.download(request.url, null, headOnly);
            }
        } catch (Exception ignore) {
            Log.d(TAG, "unable to cast media");
        }
    }

    public static boolean isCastAvailable() {
        return AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext());
    }

    public static boolean supportsMediaType(int metadataType) {
        CastDevice castDevice = getCastDevice();
        if (castDevice == null) {
            return false;
        }
        // -1 marks media types with no matching capability. Only movies and music tracks map to a
        // capability, so a photo, for example, always returns false.
        int castCapability = -1;
        switch (metadataType) {
            case MediaMetadata.MEDIA_TYPE_MOVIE:
                castCapability = CastDevice.CAPABILITY_VIDEO_OUT;
                break;
            case MediaMetadata.MEDIA_TYPE_MUSIC_TRACK:
                castCapability = CastDevice.CAPABILITY_AUDIO_OUT;
                break;
        }
        return castCapability != -1 && castDevice.hasCapability(castCapability);
    }

    public static void initialize() {
        // The flag keeps repeated calls from registering listeners twice. If Play Services is
        // unavailable, nothing is registered and the flag stays false, so a later call can retry.
        if (isCastAvailable() && !initialized) {
            com.google.android.gms.cast.framework.CastContext context = CastUtil.getCastContext();
            context.addCastStateListener(sessionStatusListener);

            CastUtil.addListener(reloadListener);
            CastUtil.addListener(playbackListener);
            initialized = true;
        }
    }

    public static void setPosition(int position) {
        try {
            // Setting the position before the seek makes getPlaybackPosition return the target at
            // once. For example, after setPosition(60000) it returns 60000 until a non-buffering
            // state is read. If the seek throws, the value stays set until such a state arrives or
            // the session is lost.
            pendingPosition = position;
            getRemoteMediaClient().seek(position);
        } catch (Exception ignore) {
        }
    }

    public static com.google.android.gms.cast.framework.CastContext getCastContext() {
        return com.google.android.gms.cast.framework.CastContext.getSharedInstance(TheChurchApp.getAppContext());
    }

    public static com.google.android.gms.cast.framework.media.RemoteMediaClient getRemoteMediaClient() {
        return getSession() != null ? getSession().getRemoteMediaClient() : null;
    }

    public static MediaInfo getCurrentMediaInfo() {
        try {
            // A missing session or client throws here, and that is reported as null.
            return getRemoteMediaClient().getMediaInfo();
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getCurrentDeviceName() {
        return (isCastAvailable() && getCastDevice() != null) ? getCastDevice().getFriendlyName() : null;
    }

    public static int getStreamDuration() {
        try {
            // The long duration is narrowed to int; without a session the call throws and -1 is
            // returned.
            return (int) getSession().getRemoteMediaClient().getStreamDuration();
        } catch (Exception ex) {
            return -1;
        }
    }

    public static int getPlaybackPosition() {
        try {
            // A pending seek takes priority over the receiver's estimate. Failure returns 0, not
            // -1, so callers cannot tell a failure from the start of the stream.
            return pendingPosition > -1 ? pendingPosition : (int) getRemoteMediaClient().getApproximateStreamPosition();
        } catch (Exception ignore) {
            return 0;
        }
    }

    public static int getPlayerState() {

        // 0 is returned when there is no client; CastSessionListener starts with the same value.
        int playerState = 0;
        if (getRemoteMediaClient() != null) {
            playerState = getRemoteMediaClient().getPlayerState();

            // A state other than buffering clears the pending seek, and buffering clears the pending
            // request. While a session exists, this is the only place either one is cleared.
            if (playerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                pendingPosition = -1;
            } else {
                pendingRequest = null;
            }
        }

        return playerState;
    }

    public static PlayTrackingData getPlayTrackingData() {
        // Reads the tracking JSON that buildMetadata stored; returns null when no media is loaded.
        return (getCurrentMediaInfo() != null) ? PlayTrackingData.fromJson(getCurrentMediaInfo().getMetadata().getString("sapPlayTracking")) : null;
    }

    public static void pause() {
        try {
            getRemoteMediaClient().pause();
        } catch (Exception ignore) {
        }
    }

    public static boolean refreshSessionState() {
        // A session that is still connecting counts as available only once a device is attached.
        // Losing the session discards both the pending request and the pending seek.
        boolean sessionAvailable = (isConnected() || isConnectedToDevice());
        if (!sessionAvailable) {
            pendingRequest = null;
            pendingPosition = -1;
        }
        return sessionAvailable;
    }

    public static boolean isConnected() {
        return isCastAvailable() && CastUtil.getSession() != null && CastUtil.getSession().isConnected();
    }

    public static boolean isConnectedToDevice() {
        return isCastAvailable() && getSession() != null && getSession().isConnecting() && getCastDevice() != null;
    }

    public static boolean isLocalSender() {
        // Compares this install's ID with the sapSenderUID that buildMetadata stored. It is false
        // when no media is loaded or when the media was cast by another install.
        return (getCurrentMediaInfo() != null) ? AppUtil.getUserInstallId().equals(getCurrentMediaInfo().getMetadata().getString("sapSenderUID")) : false;
    }

    public static boolean isPlaying() {
        try {
            return getRemoteMediaClient().isPlaying();
        } catch (Exception ex) {
            return false;
        }
    }

    public static BaseHandler getCastHandler() {

        BaseHandler handler = null;

        // Returns null unless media is loaded and its type is movie or music track.
        if (getCurrentMediaInfo() != null) {
            int metadataType = getCurrentMediaInfo().getMetadata().getMediaType();
            String artKey = (metadataType == MediaMetadata.MEDIA_TYPE_MOVIE) ? "com.google.android.gms.cast.metadata.SUBTITLE" : "com.google.android.gms.cast.metadata.ARTIST";

            if (metadataType == MediaMetadata.MEDIA_TYPE_MOVIE || metadataType == MediaMetadata.MEDIA_TYPE_MUSIC_TRACK) {
                handler = (PlaylistHandler) NavigationHandler.CreateHandler((metadataType == MediaMetadata.MEDIA_TYPE_MOVIE) ? "video" : "audio", (Uri) null);
                MediaSet mediaSet = MediaSet.fromJson(CastUtil.getCurrentMediaInfo().getMetadata().getString("media"));
                // Without stored media JSON, a one-item set is created, and the loop below fills
                // that item entirely from the cast metadata and the media info.
                if (mediaSet == null) {
                    mediaSet = new MediaSet();
                    mediaSet.add(mediaSet.CreateMediaItem());
                }

                for (MediaSet.MediaItem mediaItem : mediaSet) {
                    // Only empty fields are filled. The format is tried in order: the MediaSet's
                    // own value, then the separate format key, then a format derived from the
                    // receiver's content type.
                    if (!StringUtil.isNotEmpty(mediaItem.sapId)) {
                        mediaItem.sapId = CastUtil.getCurrentMediaInfo().getMetadata().getString("sapid");
                    }
                    if (!StringUtil.isNotEmpty(mediaItem.formatString)) {
                        mediaItem.formatString = CastUtil.getCurrentMediaInfo().getMetadata().getString("format");
                    }
                    if (!StringUtil.isNotEmpty(mediaItem.formatString)) {
                        mediaItem.formatString = MediaSet.resolveFormatOfMimeType(CastUtil.getCurrentMediaInfo().getContentType());
                    }
                    if (mediaItem.images == null) {
                        mediaItem.images = CastUtil.toImageSet(getCurrentMediaInfo().getMetadata().getImages());
                    }
                    if (mediaItem.url == null) {
                        // The content ID is the URL that loadRequest gave to MediaInfo.Builder.
                        mediaItem.url = FileUtil.toUrl(CastUtil.getCurrentMediaInfo().getContentId());
                    }
                }

                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.title = CastUtil.getCurrentMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE");
                playlistItem.artist = CastUtil.getCurrentMediaInfo().getMetadata().getString(artKey);
                playlistItem.media = mediaSet;
                playlistItem.playTrackingData = PlayTrackingData.fromJson(CastUtil.getCurrentMediaInfo().getMetadata().getString("sapPlayTracking"));

                ArrayList<PlaylistItem> playlist = new ArrayList<>();
                playlist.add(playlistItem);
                ((PlaylistHandler) handler).playlist = playlist;
                ((PlaylistHandler) handler).requestsVideo = metadataType == MediaMetadata.MEDIA_TYPE_MOVIE;
                ((PlaylistHandler) handler).sharingData = SharingData.fromJson(CastUtil.getCurrentMediaInfo().getMetadata().getString("sapSharing"));
            }
        }

        return handler;
    }

    //reloads request media after session is started
    private static final CastSessionListener reloadListener = new CastSessionListener() {
        @Override
        public void onSessionStarted(com.google.android.gms.cast.framework.CastSession session, String sessionId) {
            // Runs after the session exists, so loadRequest now finds a media client instead of
            // parking the request again.
            if (pendingRequest != null) {
                loadRequest(pendingRequest);
            }
        }
    };

    /**
     * Forwards state changes to a CastPlaybackTracker, which records play tracking events and
     * positions.
     */
    private static final CastSessionListener playbackListener = new CastSessionListener(new CastPlaybackTracker());

    private static final CastStateListener sessionStatusListener = new CastStateListener() {

        @Override
        public void onCastStateChanged(int sessionStatus) {

            // handles the first cast state other than no devices, then stops listening
            if (sessionStatus != CastState.NO_DEVICES_AVAILABLE &&
                    ApplicationInstance.getRootInstance().activeShowcaseHandler == null) {

                // Only a first state of not connected, with no handlers pending, triggers the cast
                // button and re-evaluates triggers. Trigger evaluation also requires MainActivity
                // to be current with its content loaded.
                if (sessionStatus == CastState.NOT_CONNECTED &&
                        TheChurchApp.pendingSapHandlers.size() == 0) {

                    CastUtil.triggerCastButton();

                    if (TheChurchApp.getCurrentActivity() instanceof MainActivity && ((MainActivity) TheChurchApp.getCurrentActivity()).contentLoaded) {
                        ApplicationInstance.getCurrentInstance().getTriggerManager().evaluateTriggers(TheChurchApp.getCurrentActivity());
                    }
                }
                // Removal happens only inside the outer check, so the listener stays registered
                // while no devices are available or while a showcase handler is active.
                CastUtil.getCastContext().removeCastStateListener(CastUtil.sessionStatusListener);
            }
        }
    };

    private static com.google.android.gms.cast.framework.CastSession getSession() {
        // Returns null when no cast session exists; most getters here test for this or catch the
        // resulting exception.
        return getCastContext().getSessionManager().getCurrentCastSession();
    }

    private static CastDevice getCastDevice() {
        return (getSession() != null) ? getSession().getCastDevice() : null;
    }

    /**
     * Holds everything loadRequest needs, so a request can be parked in pendingRequest and
     * replayed later without change.
     */
    public static class CastRequest {
        public String url;
        public MediaMetadata metadata;
        public boolean autoplay;
        public int startPosition;

        public CastRequest(String url, MediaMetadata metadata, boolean autoplay, int startPosition) {
            this.url = url;
            this.metadata = metadata;
            this.autoplay = autoplay;
            this.startPosition = startPosition;
        }
    }
}
