package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

/**
 * Playing in the background: the playback service with its media notification, media buttons,
 * unplugged headphones and audio focus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowParcelingPendingIntent.class)
public class MediaPlaybackServiceTest {
    private AppHost host;
    private MediaPlaybackController controller;
    private Application app;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        MediaTestHost.openListenTab(host);
        controller = MediaPlaybackController.getInstance();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void playsInTheForegroundWithTheMediaNotificationAndItsActions() throws Exception {
        // As the system does, the service started for playback gets its start command. (The
        // Facebook SDK, started with the app, may also have asked for a Play services service.)
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
        MediaPlaybackService service = controller.playbackService;
        service.onStartCommand(started, 0, 1);
        ShadowService shadowService = shadowOf(service);
        assertEquals(R.string.audio_service_started, shadowService.getLastForegroundNotificationId());
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals("Morning Worship", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, notification.actions.length);

        // Next and previous.
        deliver(notification.actions[2].actionIntent);
        host.waitFor(() -> controller.getCurrentIndex() == 1 && controller.getState() == PlayerState.Started);
        deliver(notification.actions[0].actionIntent);
        host.waitFor(() -> controller.getCurrentIndex() == 0 && controller.getState() == PlayerState.Started);

        // Play/pause pauses: the service leaves the foreground, the notification stays (and can be
        // swiped away).
        deliver(notification.actions[1].actionIntent);
        assertEquals(PlayerState.Paused, controller.getState());
        assertTrue(shadowService.isForegroundStopped());
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.audio_service_started);
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void mediaButtonsUnpluggedHeadphonesAndAudioFocus() throws Exception {
        // A headset's play/pause button, as the system delivers it.
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        AppHost.idle();
        assertEquals(PlayerState.Paused, controller.getState());
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        AppHost.idle();
        assertEquals(PlayerState.Started, controller.getState());

        // Headphones unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle();
        assertEquals(PlayerState.Paused, controller.getState());
        app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
        AppHost.idle();
        assertEquals(PlayerState.Started, controller.getState());

        // Another app takes the audio focus for a while, then gives it back.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.idle();
        assertEquals(PlayerState.Paused, controller.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.idle();
        assertEquals(PlayerState.Started, controller.getState());
    }

    /**
     * Hands a notification action's broadcast to the receiver it names, as the system does.
     * (Robolectric would also give it to the receivers of the same class registered at run time.)
     */
    private void deliver(PendingIntent action) throws Exception {
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
        AppHost.idle();
    }

    /** The broadcast the system sends the app's media button receiver. */
    private Intent mediaButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return intent;
    }
}
