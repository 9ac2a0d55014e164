/*
 * Drives the media screen's controls (play, seek, skip, scan, shuffle, repeat, speed, playlist
 * sheet, video and captions, share) through taps, touches and menu picks, and checks the effect on
 * the shared MediaPlaybackController, on saved preferences and on the screen. Before each test a
 * new AppHost is made and the controller, fetched from getInstance(), is put back to no shuffle
 * and no repeat; the host is stopped afterwards. Playback time is advanced with play(ms), and
 * results that settle later are awaited with host.waitFor. The platform player is replaced by
 * ShadowCaptionedMediaPlayer for the whole class.
 */
package com.lanmetra.thechurchapp.media;

import static com.lanmetra.thechurchapp.media.MediaTestHost.play;
import static com.lanmetra.thechurchapp.media.MediaTestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The controls of the media screen, on the sample app's Listen tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowCaptionedMediaPlayer.class)
public class MediaBottomControlsTest {
    private AppHost host;
    private MainActivity main;
    /**
     * Fetched once per test in start(); the same instance backs every screen a test opens.
     */
    private MediaPlaybackController controller;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        controller = MediaPlaybackController.getInstance();
        // The controller lives for the process: back to no shuffle and no repeat.
        controller.setShuffle(false);
        // The loop steps through the modes until REPEAT_NONE comes round, whatever mode an earlier
        // test left.
        while (controller.getRepeatMode() != MediaPlaybackController.RepeatMode.REPEAT_NONE) {
            controller.cycleRepeatMode();
        }
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void playPauseSeekSkipAndScan() throws Exception {
        main = MediaTestHost.openListenTab(host);
        // Pause and play.
        main.findViewById(R.id.nowplaying_play).performClick();
        assertEquals(PlayerState.Paused, controller.getState());
        int pausedAt = controller.getPosition();
        // Half a second of clock time while paused must leave the position where it was.
        play(500);
        assertEquals(pausedAt, controller.getPosition());
        main.findViewById(R.id.nowplaying_play).performClick();
        assertEquals(PlayerState.Started, controller.getState());

        // Drag the seek bar to the middle.
        SeekBar seek = main.findViewById(R.id.nowplaying_seek);
        // A DOWN then an UP at half the bar's width seeks to the middle of the track.
        MediaTestHost.touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f);
        MediaTestHost.touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2f);
        // The middle is 1000 ms within 50 ms, for a track about two seconds long.
        assertEquals(1000, controller.getPosition(), 50);
        // Playback resumes after the seek, so by the time it is Started the position may already
        // be past 1000.
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        assertTrue(controller.getPosition() >= 1000);

        // Next and previous track.
        tap(main.findViewById(R.id.nowplaying_forward));
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        assertEquals(1, controller.getCurrentIndex());
        tap(main.findViewById(R.id.nowplaying_rewind));
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        assertEquals(0, controller.getCurrentIndex());

        // Hold rewind: a scan step back, then playing on.
        MediaTestHost.buffered();
        // Plays 1100 ms in, so a step back has room to land after the start.
        play(1100);
        int before = controller.getPosition();
        // Held for 600 ms, rewind scans backwards instead of skipping: the position drops while
        // the index stays 0.
        MediaTestHost.hold(main.findViewById(R.id.nowplaying_rewind), 600);
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        System.out.println("scan " + before + " -> " + controller.getPosition());
        assertTrue(controller.getPosition() < before);
        assertEquals(0, controller.getCurrentIndex());
    }

    @Test
    public void shuffleRepeatAndSpeedAreSavedAndThePlaylistSheetPicksATrack() throws Exception {
        main = MediaTestHost.openListenTab(host);
        SharedPreferences prefs = TheChurchApp.getPreferences();
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Shuffle");
        assertTrue(controller.getShuffle());
        // Each choice is saved as soon as it is made, under these preference keys.
        assertTrue(prefs.getBoolean("AudioPlayerPrefShuffle", false));
        // Picks follow one another with no reopening of the menu; the repeat entry's label follows
        // the mode, so "Repeat" gives REPEAT_ALL and the entry then reads "Repeat all", whose pick
        // gives REPEAT_ONE.
        MediaTestHost.pick("Repeat");
        assertEquals(MediaPlaybackController.RepeatMode.REPEAT_ALL, controller.getRepeatMode());
        assertEquals("REPEAT_ALL", prefs.getString("AudioPlayerPrefRepeat", null));
        MediaTestHost.pick("Repeat all");
        assertEquals("REPEAT_ONE", prefs.getString("AudioPlayerPrefRepeat", null));

        // Speed: 1.5x from the sheet's bar, saved, on the player and on the button.
        main.findViewById(R.id.media_playback_speed).performClick();
        // The first row of the speed sheet holds its bar.
        SeekBar speed = MediaTestHost.sheetRow(0).findViewById(R.id.seek);
        speed.setProgress(10);
        // setProgress alone reports fromUser false, so the listener is called by hand as a drag
        // would call it; progress 10 gives 1.5x here.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 10, true);
        AppHost.idle();
        // The speed must reach three places: the saved preference, the player's playback
        // parameters and the button's label.
        assertEquals(1.5f, prefs.getFloat("media_playback_speed", 1f), 0.001f);
        assertEquals(1.5f, controller.getPlayer().getPlaybackParameters().speed, 0.001f);
        assertEquals("1.5x", ((Button) main.findViewById(R.id.media_playback_speed)).getText().toString());

        // The playlist sheet plays the track picked, at the saved speed.
        main.findViewById(R.id.media_playlist_button).performClick();
        // Picking a title in the playlist sheet plays that track, index 1, still at the saved
        // speed.
        MediaTestHost.pick("Evening Prayer");
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        assertEquals(1, controller.getCurrentIndex());
        assertTrue(AppHost.screen(main).contains("Evening Prayer"));
        assertEquals(1.5f, controller.getPlayer().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void shuffleTurnedOffAndOnAgainOnTheSecondTrackStillLeadsToTheFirst() throws Exception {
        main = MediaTestHost.openListenTab(host);
        // Starts from the second track, index 1.
        tap(main.findViewById(R.id.nowplaying_forward));
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Shuffle");
        // Three picks turn shuffle on, off and on again.
        MediaTestHost.pick("Shuffle");
        MediaTestHost.pick("Shuffle");
        assertTrue(controller.getShuffle());
        tap(main.findViewById(R.id.nowplaying_forward));
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        // With two tracks, forward from index 1 must still reach index 0 after the toggling.
        assertEquals(0, controller.getCurrentIndex());
    }

    @Test
    public void switchesToVideoWithItsCaptionsAndBack() throws Exception {
        main = MediaTestHost.openListenTab(host);
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Switch to video");
        // Switching loads another source, so both the video flag and the restart are awaited.
        host.waitFor(() -> controller.videoMode && controller.getState() == PlayerState.Started);
        // The same item now plays its video URL.
        assertTrue(controller.getCurrentItem().getActiveMediaItemUrlString().endsWith("sermon.mp4"));

        // The video's captions: offered in the menu, shown when picked.
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Closed captions");
        assertTrue(controller.getCaptionsEnabled());
        // Picked captions show in the player's subtitle view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.exo_subtitles).getVisibility());

        // The menu is still open after the captions pick, so "Switch to audio" is picked directly.
        MediaTestHost.pick("Switch to audio");
        host.waitFor(() -> !controller.videoMode && controller.getState() == PlayerState.Started);
        assertTrue(controller.getCurrentItem().getActiveMediaItemUrlString().endsWith("silence.wav"));
        // Switching back keeps the same track, index 0.
        assertEquals(0, controller.getCurrentIndex());
    }

    @Test
    public void sharesThePlayingSermonThroughItsSharingData() throws Exception {
        MediaTestHost.servesMedia();
        Activity player = MediaTestHost.playSermon(host);
        player.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Share");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share goes through a chooser, with the ACTION_SEND intent inside its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Hope That Holds", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is a fixed lead line, a newline, then the sermon's feed URL on the test server.
        assertEquals("Listen to this sermon\n" + host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/sermon-detail.json",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSingleTrackSkipsBackFifteenSecondsToNoEarlierThanItsStart() throws Exception {
        Activity player = MediaTestHost.playSermon(host);
        ImageButton rewind = player.findViewById(R.id.nowplaying_rewind);
        // A single-item player shows the 15-second rewind drawable.
        assertEquals(R.drawable.nowplaying_button_rewind_15, shadowOf(rewind.getDrawable()).getCreatedFromResId());
        // 800 ms in, 15 s back would give 800 - 15000 = -14200 ms, so the tap must clamp to the
        // start: 0 within 100 ms.
        play(800);
        assertTrue(controller.getPosition() > 500);
        tap(rewind);
        assertEquals(0, controller.getPosition(), 100);
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        // The playlist still holds its one item after the rewind.
        assertEquals(1, controller.getPlaylistSize());
    }
}
