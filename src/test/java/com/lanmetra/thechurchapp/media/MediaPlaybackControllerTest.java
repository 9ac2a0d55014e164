/*
 * Checks playback on the Listen tab's served playlist from its first track on to the next, opening
 * the player through an audio link at a chosen track, and giving up on a track that will not load.
 * Each test builds a new AppHost and stops it afterwards, reads the shared
 * MediaPlaybackController, and awaits results that settle later with host.waitFor.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Playing a served playlist: the sample app's Listen tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaPlaybackControllerTest {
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
    public void theListenTabPlaysThePlaylistAndMovesOn() throws Exception {
        MainActivity main = MediaTestHost.openListenTab(host);
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        assertEquals(0, controller.getCurrentIndex());
        List<String> screen = AppHost.screen(main);
        assertTrue(screen.contains("Morning Worship"));
        assertTrue(screen.contains("-00:02"));
        // Artwork arrives after the screen is drawn, so its drawable is awaited.
        host.waitFor(() -> ((ImageView) main.findViewById(R.id.artwork)).getDrawable() != null);

        // 1200 ms in, the elapsed time reads 00:01; another 1000 ms (2200 in total) runs past the
        // end, so the controller moves to index 1 and keeps playing.
        MediaTestHost.play(1200);
        assertTrue(AppHost.screen(main).contains("00:01"));

        MediaTestHost.play(1000);
        assertEquals(1, controller.getCurrentIndex());
        assertEquals(PlayerState.Started, controller.getState());
        assertTrue(AppHost.screen(main).contains("Evening Prayer"));
    }

    @Test
    public void anAudioLinkWithATrackNumberOpensThePlayerThere() throws Exception {
        MediaTestHost.servesMedia();
        MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        // The "audio 1" action with a feed URL opens the player at track index 1, "Evening
        // Prayer".
        NavigationHandler.navigate("audio 1", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/worship.xml", main);
        final Activity player = host.follow(main);
        assertTrue(player instanceof MediaActivity);
        host.waitFor(() -> MediaPlaybackController.getInstance().getState() == PlayerState.Started
                && AppHost.screen(player).contains("Evening Prayer"));
        assertEquals(1, MediaPlaybackController.getInstance().getCurrentIndex());
    }

    @Test
    public void aTrackThatWillNotLoadIsTriedFourTimesThenReported() throws Exception {
        // A one-element array lets the lambda below count, since a captured local must be
        // effectively final.
        final int[] players = {0};
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players[0]++);
        // No media info is given for any source, so every attempt to load the track fails.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        // Selecting the tab at index 2 starts loading the playlist whose failure the test watches.
        main.getSupportActionBar().getTabAt(2).select();
        String error = main.getString(R.string.error_default_title);
        // The error toast marks that the tries are spent; by then the state is Error and four
        // players were created, one per try.
        host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PlayerState.Error, MediaPlaybackController.getInstance().getState());
        assertEquals(4, players[0]);
    }
}
