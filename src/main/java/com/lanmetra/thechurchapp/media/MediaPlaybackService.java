/*
 * Service that keeps a media notification in step with the shared MediaPlaybackController and
 * holds foreground status while playback is active on this device. It adds itself as a controller
 * listener on start. On Prepared it loads the item's text into track fields and rebuilds the
 * notification; on Error it stops playback and the service. Notification buttons broadcast
 * media-button key events to MediaIntentReceiver, which calls back into the controller. From API
 * 21 a MediaStyle notification is rebuilt on every update; below that, custom RemoteViews layouts
 * are used. Clients bound through LocalBinder can push a new play/pause icon or album art.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.LogUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.cast.CastUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlaybackService extends Service implements MediaPlaybackController.PlaybackListener {
    /**
     * Binder that hands clients this service instance.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package that binds to the service can reach the
         * instance directly.
         */
        MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    // This is the object that receives interactions from clients.
    private final IBinder binder = new LocalBinder();

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private Timer timer = new Timer();

    /**
     * Drawable resource for the play/pause button; set to the pause icon when a local track loads
     * and replaced through setNotificationIcon.
     */
    private int notificationIcon;

    private String trackTitle;
    private String trackArtist;
    private String trackSubtitle;

    private Bitmap albumArt;

    /**
     * Guard for updateForeground: nothing is posted until updateTrack has read local track text,
     * and the flag is cleared whenever playback moves off this device.
     */
    private boolean metadataLoaded = false;

    // Pauses when headphones are unplugged; this broadcast reaches only receivers registered at run time.
    private final MediaIntentReceiver noisyReceiver = new MediaIntentReceiver();

    public MediaPlaybackService() {

    }

    /**
     * Adds a key-down event to the given intent and wraps it as a broadcast. Intents that differ
     * only in their extras match one another, so the request code is what keeps each button's
     * PendingIntent separate; without it FLAG_UPDATE_CURRENT would overwrite one button's key
     * event with another's.
     */
    private PendingIntent createMediaPendingIntent(Intent intent, int keyCode, int requestCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, event);

        return PendingIntent.getBroadcast(TheChurchApp.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void bindTrackInfo(RemoteViews views) {
        if (views == null) {
            return;
        }

        views.setTextViewText(R.id.track_title, trackTitle);
        views.setTextViewText(R.id.track_subtitle, trackSubtitle);
        if (albumArt != null) {
            views.setImageViewBitmap(R.id.track_album_art, albumArt);
        } else {
            // Falls back to the app icon when no album art has been set.
            views.setImageViewResource(R.id.track_album_art, R.mipmap.icon);
        }
    }

    private void setClickAction(RemoteViews views, Intent intent, int viewId, int keyCode, int requestCode) {
        PendingIntent pendingIntent = createMediaPendingIntent(intent, keyCode, requestCode);
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * Each call builds a fresh layout whose four buttons send previous, play/pause, next and stop
     * key events to MediaIntentReceiver through an explicit component. Request codes 1 to 4 match
     * the ones the MediaStyle path uses for the same keys.
     */
    private RemoteViews createRemoteViews(int layoutResourceId) {
        RemoteViews views = new RemoteViews(AppUtil.getPackageName(), layoutResourceId);

        ComponentName remoteComponentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
        Intent remoteIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        remoteIntent.setComponent(remoteComponentName);

        setClickAction(views, remoteIntent, R.id.notification_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        setClickAction(views, remoteIntent, R.id.notification_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
        setClickAction(views, remoteIntent, R.id.notification_next, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
        setClickAction(views, remoteIntent, R.id.notification_close, KeyEvent.KEYCODE_MEDIA_STOP, 4);

        return views;
    }

    /**
     * The MediaStyle path is used from API 21; below that, the custom RemoteViews layouts are
     * used.
     */
    private boolean isMediaStyleSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void startTimer() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

            }
        }, 0, 5000); //execute in every 5000 ms
    }

    private void stopTimer() {
        if (timer != null){
            timer.cancel();
        }
    }

    /**
     * Builds the builder only when none exists. On Android O and later it first creates the media
     * channel if it is missing, at low importance, which posts without sound. Tapping the
     * notification opens the intent supplied by the handler for the loaded playlist.
     */
    private void ensureNotificationBuilder() {
        if (notificationBuilder == null) {
            AppUtil.configureNotificationChannels();
            NotificationManager notificationManager = (NotificationManager) TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            String channelID = "sapMediaPlayer";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelID) == null) {
                String channelName = "Media Player";
                NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }

            PlaylistHandler playlistHandler = PlaylistHandler.createHandlerForLoadedPlaylist();
            Intent intent = playlistHandler.getIntent(this);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            // The PendingIntent to launch our activity if the user selects this notification
            notificationBuilder = new NotificationCompat.Builder(TheChurchApp.getAppContext(), channelID)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setShowWhen(false)
                    .setOngoing(true);

            // The compact view shows the first three actions, which updateNotification adds as
            // previous, play/pause and next.
            if (isMediaStyleSupported()) {
                notificationBuilder = notificationBuilder.setStyle(
                        new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2)
                        );
            }
        }
    }

    private void updateNotification() {
        // addAction appends to the builder, so from API 21 the builder is discarded and rebuilt
        // each time to avoid a second set of buttons. Below that the builder is reused, because
        // its content views are replaced outright.
        if (isMediaStyleSupported()) {
            notificationBuilder = null;
            ensureNotificationBuilder();
        }
        // Below API 21 the builder exists only once updateTrack has called
        // ensureNotificationBuilder, so icon or art changes made before then only store the value.
        if (notificationBuilder == null) {
            return;
        }

        notificationBuilder.setTicker(trackTitle);

        int playlistCount = MediaPlaybackController.getInstance().getPlaylist().size();
        // With a single track, the side buttons use the rewind and fast-forward icons; with more
        // than one, they use previous and next.
        boolean hasMultipleTracks = playlistCount > 1;

        int prevIcon = hasMultipleTracks ? R.drawable.button_notification_previous: R.drawable.button_notification_rewind_15;
        int nextIcon = hasMultipleTracks ? R.drawable.button_notification_next : R.drawable.button_notification_fastforward_15;

        if (isMediaStyleSupported()) {
            boolean isPlaying = MediaPlaybackController.getInstance().isActive();
            // The notification can be swiped away only while playback is inactive; the delete
            // intent then sends a stop key.
            notificationBuilder.setOngoing(isPlaying);
            notificationBuilder.setContentTitle(trackTitle);
            notificationBuilder.setContentText(trackSubtitle);
            notificationBuilder.setSubText(trackArtist);
            notificationBuilder.setLargeIcon(albumArt);

            ComponentName remoteComponentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
            Intent remoteIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            remoteIntent.setComponent(remoteComponentName);

            notificationBuilder.setDeleteIntent(createMediaPendingIntent(remoteIntent, KeyEvent.KEYCODE_MEDIA_STOP, 4));
            notificationBuilder.addAction(prevIcon, null, createMediaPendingIntent(remoteIntent, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1));
            notificationBuilder.addAction(notificationIcon, null, createMediaPendingIntent(remoteIntent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2));
            notificationBuilder.addAction(nextIcon, null, createMediaPendingIntent(remoteIntent, KeyEvent.KEYCODE_MEDIA_NEXT, 3));

            String hexColor = MediaPlaybackController.getInstance().getColorHex();
            // Zero stands for "no colour", so a missing hex string, or one that parses to 0, keeps
            // the default styling. Otherwise the colour is applied only if it passes the contrast
            // check against white.
            @ColorInt int color = hexColor != null ? ColorUtil.parseColorOrDefault(hexColor) : 0;

            if (color != 0 && ColorUtil.hasSufficientContrast(color, Color.WHITE)) {
                notificationBuilder.setColor(color);
                notificationBuilder.setColorized(true);
            }
        }
        else {
            // Pre-MediaStyle path: both the normal and the expanded layout get the same icons and
            // track info.
            RemoteViews views = createRemoteViews(R.layout.notification_audio);
            views.setImageViewResource(R.id.notification_play, notificationIcon);
            views.setImageViewResource(R.id.notification_prev, prevIcon);
            views.setImageViewResource(R.id.notification_next, nextIcon);
            bindTrackInfo(views);
            notificationBuilder.setCustomContentView(views);

            RemoteViews bigViews = createRemoteViews(R.layout.notification_audio_big);
            bigViews.setImageViewResource(R.id.notification_play, notificationIcon);
            bigViews.setImageViewResource(R.id.notification_prev, prevIcon);
            bigViews.setImageViewResource(R.id.notification_next, nextIcon);
            bindTrackInfo(bigViews);
            notificationBuilder.setCustomBigContentView(bigViews);
        }
    }

    /**
     * Reads up to three text lines from the current item as title, subtitle and artist; for
     * example, a two-element list gives a title and a subtitle with a null artist. Cast playback
     * skips the notification work and only calls updateForeground(false). With no current item,
     * the timer is stopped and nothing else changes.
     */
    private void updateTrack(boolean isLocal) {
        PlaylistItem item = MediaPlaybackController.getInstance().getCurrentItem();
        if (item == null) {
            stopTimer();
            return;
        }

        if (isLocal) {
            List<String> textArray = item.getTextArray();

            metadataLoaded = true;

            trackTitle = textArray != null && textArray.size() > 0 ? textArray.get(0) : null;
            trackSubtitle = textArray != null && textArray.size() > 1 ? textArray.get(1) : null;
            trackArtist = textArray != null && textArray.size() > 2 ? textArray.get(2) : null;
            // Each new local track resets the play button to the pause icon.
            notificationIcon = R.drawable.button_notification_pause;

            // Needed for the pre-API 21 path, where updateNotification does not create the builder
            // itself.
            ensureNotificationBuilder();
            updateNotification();
        }

        updateForeground(isLocal);
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {
        if (state == PlayerState.Prepared) {
            // Whether a cast session is connected decides if the notification belongs on this
            // device.
            boolean isLocal = !CastUtil.isConnected();
            updateTrack(isLocal);
        } else if (state == PlayerState.Error) {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public void onPositionChanged(PlaylistItem item, int newPosition, int newDuration) {

    }

    @Override
    public void onBufferedChanged(int newPercent) {

    }

    @Override
    public void onSeekComplete(MediaPlaybackController controller) {

    }

    @Override
    public void onScan(MediaPlaybackController controller) {

    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlaybackController controller) {

    }

    public void stopPlayback() {
        LogUtil.log("MediaPlaybackService", "onStop");

        updateForeground(false);
        stopTimer();
    }

    /**
     * A new icon rebuilds the notification and reposts it, unless a cast session is connected.
     */
    public void setNotificationIcon(int icon) {
        this.notificationIcon = icon;
        updateNotification();

        boolean isLocal = !CastUtil.isConnected();
        updateForeground(isLocal);
    }

    public void setAlbumArt(Bitmap albumArt) {
        this.albumArt = albumArt;
        updateNotification();

        boolean isLocal = !CastUtil.isConnected();
        updateForeground(isLocal);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * For cast playback, this drops foreground status, cancels the notification and clears
     * metadataLoaded, so a later local track must load its text before anything is posted again.
     * For local playback it posts under one fixed id, a string resource id shared by notify,
     * startForeground and cancel. It holds foreground only while the controller is active;
     * stopForeground(false) keeps the notification visible while paused.
     */
    public void updateForeground(boolean isLocal) {
        if (!isLocal) {
            stopForeground(false);
            if (notificationManager != null) {
                notificationManager.cancel(R.string.audio_service_started);
            }
            metadataLoaded = false;
            return;
        }

        if (notificationBuilder == null || notificationManager == null || !metadataLoaded) {
            return;
        }

        Notification notification = notificationBuilder.build();

        notificationManager.notify(R.string.audio_service_started, notification);

        if (MediaPlaybackController.getInstance().isActive()) {
            startForeground(R.string.audio_service_started, notification);
        } else {
            stopForeground(false);
        }
    }

    @Override
    public void onCreate(){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The noisy receiver is registered at run time here and unregistered in onDestroy.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        startTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log("MediaPlaybackService", "onStart");

        // A null intent means the system restarted the sticky service without a start request, so
        // the service stops itself.
        if (intent == null) {
            stopSelf();
        } else {
            MediaPlaybackController.addListener(this);

            updateTrack(true);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.log("MediaPlaybackService", "onDestroy");

        // Playback is paused when the service is destroyed, before the listener and receiver are
        // removed and the notification is cleared.
        MediaPlaybackController.pauseActive();
        MediaPlaybackController.removeListener(this);
        unregisterReceiver(noisyReceiver);

        updateForeground(false);
        stopTimer();
    }
}
