/*
 * Checks that a playlist and track saved in preferences come back in a new app run. The test
 * writes them in the form the app reads at start. It then launches from the splash screen and taps
 * the now-playing menu item. MediaPlaybackController.getInstance is shared with the player screen,
 * so the test reads the track index and playback state from it.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.thechurchapp.media.MediaTestHost;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Resuming: the now-playing button of a new run reopens what the last run saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistHandlerTest {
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
    public void theNowPlayingButtonReopensTheSavedPlaylistPausedAtTheSavedTrack() throws Exception {
        // What the last run left: the Listen playlist, at its second track.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/content/apps/ECCLESIAHOLLYWOOD/feeds/worship.xml")),
                StandardCharsets.UTF_8).replace("{{server}}", host.server.url());
        // The stub feed holds a {{server}} placeholder. Replacing it with this run's server URL
        // makes the track URLs fetchable. The parser then fills saved in place.
        List<PlaylistItem> saved = new ArrayList<>();
        PlaylistParser.parsePlaylist(feed, saved);
        // The playlist JSON is stored Base64-encoded, and the track index is zero-based, so 1 is
        // the second track. commit writes at once, so both values are stored before the app
        // starts.
        TheChurchApp.getPreferences().edit()
                .putString("ECCLESIAHOLLYWOOD_now_playing_playlist",
                        Base64.encodeToString(PlaylistUtil.playlistToJson(saved).getBytes(), Base64.DEFAULT))
                .putInt("ECCLESIAHOLLYWOOD_now_playing_audio_track_index", 1)
                .commit();

        MediaTestHost.servesMedia();
        MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        // The options menu offers the now-playing item, which the next line taps.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.nowPlayingButton));
        shadowOf(main).clickMenuItem(R.id.nowPlayingButton);
        final Activity player = host.follow(main);
        assertTrue(player instanceof MediaActivity);

        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        // The track is only prepared: resuming restores the track without starting playback.
        host.waitFor(() -> controller.getState() == PlayerState.Prepared);
        // The controller sits at index 1, the saved second track, and the screen names that track.
        assertEquals(1, controller.getCurrentIndex());
        assertFalse(controller.isActuallyPlaying());
        assertTrue(AppHost.screen(player).contains("Evening Prayer"));
        // Ready: play starts at once.
        player.findViewById(R.id.nowplaying_play).performClick();
        // Because the player is already prepared, the click moves the state to Started at once,
        // and the test asserts it without waiting.
        assertEquals(PlayerState.Started, controller.getState());
    }
}
