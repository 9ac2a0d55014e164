/*
 * Plays the Listen tab's first track and moves it to a Cast device and back, picking devices
 * through the Cast framework's SessionManager. The first test checks that a session with an
 * audio-capable device hands the playing track, with its URL, type and metadata, to the
 * RemoteMediaClient, that play/pause and seek act on the device, and that ending the session
 * returns to local playback near the device's last position. The second uses a video-only device,
 * where playing the track fails, and checks the error dialog's retry and cancel buttons.
 */
package com.lanmetra.util.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ShadowGoogleApiAvailability;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.thechurchapp.media.MediaTestHost;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Casting the Listen tab to a device (the Cast stand-in's simulated receiver).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowGoogleApiAvailability.class,
        instrumentedPackages = "com.google.android.gms.common")
public class CastUtilTest {
    /**
     * A new host per test, stopped after each one so servers and activities do not carry over.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aSessionTakesThePlayingTrackToTheDeviceAndBack() throws Exception {
        // Returns once the controller reports Started, so the track is playing locally before any
        // session begins.
        MainActivity main = MediaTestHost.openListenTab(host);
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        ActionMenuView castMenu = main.findViewById(R.id.media_route_action_menu_view);
        // The route menu item must exist in the action menu for the user to pick a device.
        assertNotNull(castMenu.getMenu().findItem(R.id.media_route_menu_item));

        // The user picks a device: the track goes on playing there, with its metadata.
        SessionManager sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
        // This device declares both audio and video output.
        sessions.startSession(new CastDevice("tv", "Living Room TV", CastDevice.CAPABILITY_AUDIO_OUT | CastDevice.CAPABILITY_VIDEO_OUT));
        final RemoteMediaClient remote = CastUtil.getRemoteMediaClient();
        // Both conditions are awaited: the remote plays and the controller still reports Started,
        // now for the remote playback.
        host.waitFor(() -> remote.isPlaying() && controller.getState() == PlayerState.Started);
        MediaInfo media = remote.getMediaInfo();
        // The device gets the server's URL of silence.wav, not a local path.
        assertEquals(host.server.url() + "apps/ECCLESIAHOLLYWOOD/media/silence.wav", media.getContentId());
        assertEquals("audio/wav", media.getContentType());
        assertEquals("Morning Worship", media.getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));
        // sapid is a custom metadata key carrying the track's id.
        assertEquals("worship-1", media.getMetadata().getString("sapid"));
        assertFalse(controller.isLocalPlayback());
        // The screen's texts name the device the track plays on.
        assertTrue(AppHost.screen(main).contains("Living Room TV"));

        // The device reads the track's duration; its position is mirrored.
        assertEquals(MediaTestHost.DURATION_MS, remote.getStreamDuration());
        // Running the looper 700 ms advances the remote playback; the controller's position must
        // equal the device's approximate position.
        MediaTestHost.play(700);
        assertEquals(remote.getApproximateStreamPosition(), controller.getPosition());

        // The app's play/pause pauses the device, and a seek moves the device's position.
        controller.togglePlayPause();
        AppHost.idle();
        assertTrue(remote.isPaused());
        assertEquals(PlayerState.Paused, controller.getState());
        // Seeking while paused moves the device's position to 1500 ms and leaves the state Paused.
        controller.seekTo(1500);
        AppHost.idle();
        assertEquals(1500, remote.getApproximateStreamPosition());
        assertEquals(PlayerState.Paused, controller.getState());

        // The session ends: back to local playback, ready where the device was at its last
        // progress report (once a second).
        int position = controller.getPosition();
        sessions.endCurrentSession(true);
        // After the session the controller waits in Prepared rather than resuming playback.
        host.waitFor(() -> controller.getState() == PlayerState.Prepared);
        assertTrue(controller.isLocalPlayback());
        // The delta makes this a comparison of doubles: a position of 1500 passes for any restored
        // value from 500 to 2500.
        assertEquals(position, controller.getPosition(), 1000);
        assertTrue(controller.getPosition() > 0);
    }

    @Test
    public void aDeviceThatCannotPlayTheTrackOffersRetryAndCancel() throws Exception {
        MainActivity main = MediaTestHost.openListenTab(host);
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        SessionManager sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
        // This device has only video output, and the test expects it to fail on the track.
        sessions.startSession(new CastDevice("frame", "Photo Frame", CastDevice.CAPABILITY_VIDEO_OUT));
        AppHost.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the app's generic error message.
        assertEquals(main.getString(R.string.error_something_went_wrong), shadowOf(dialog).getMessage().toString());
        // Trying again fails again; cancelling stops the track.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Retry shows a new dialog object, so the check on identity tells the second failure from
        // the first.
        assertTrue(again != dialog && again.isShowing());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Cancelling leaves the controller Idle and the remote client with no media session.
        assertEquals(PlayerState.Idle, controller.getState());
        assertFalse(CastUtil.getRemoteMediaClient().hasMediaSession());
    }
}
