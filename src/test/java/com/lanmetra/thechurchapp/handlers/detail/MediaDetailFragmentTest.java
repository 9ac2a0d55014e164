/*
 * Drives a sermon from the Sermons table through Explore to its MediaDetailActivity and checks the
 * detail screen. It verifies what the screen shows, that a button opens its handler, that share
 * sends the item's text, and that Play hands the item to MediaPlaybackController and opens the
 * player. Navigation helpers come from PlainTableViewTest, and AppHost.screen returns the screen
 * as a list of strings that the asserts search.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableViewTest;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaDetailFragmentTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void sermonDetailShowsItsItemSharesItAndPlaysItsAudio() throws Exception {
        MainActivity main = PlainTableViewTest.openSermons(host);
        PlainTableViewTest.tapRow(host, main, "Explore");
        // follow returns the activity that the row tap started; the same is done again for the
        // detail.
        Activity explore = host.follow(main);
        PlainTableViewTest.tapRow(host, explore, "Sunday sermon");
        final Activity detail = host.follow(explore);
        assertTrue(detail instanceof MediaDetailActivity);

        // The detail fills in only after its data loads, so the test waits for the item title
        // before reading the screen.
        host.waitFor(() -> AppHost.screen(detail).contains("Hope That Holds"));
        List<String> screen = AppHost.screen(detail);
        // The toolbar shows the list name, not the item title. The whole screen list is the
        // failure message, so a miss prints what was shown.
        assertTrue(screen.toString(), screen.contains("title: Sermons"));
        assertTrue(screen.toString(), screen.contains("Pastor Ben Cole"));
        assertTrue(screen.toString(), screen.contains("December 8, 2024"));
        assertTrue(screen.toString(), screen.contains("Hebrews 6:19"));
        assertTrue(screen.toString(), screen.contains("Hope is an anchor for the soul."));
        // This item has an image and audio but no video, so only the audio play button is visible.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.media_detail_image).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.media_detail_play_audio).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.media_detail_play_video).getVisibility());

        // A button opens its handler.
        ((ViewGroup) detail.findViewById(R.id.media_detail_buttons_0)).getChildAt(0).performClick();
        Intent notes = PlainTableViewTest.nextStarted();
        // The clicked button is labeled "Sermon notes", and the intent it started carries a
        // NavigationHandler under KEY_HANDLER_PARCEL.
        assertEquals("Sermon notes", ((TextView) ((ViewGroup) detail.findViewById(R.id.media_detail_buttons_0)).getChildAt(0)).getText().toString());
        assertTrue(notes.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL) instanceof NavigationHandler);

        // Share sends the action sheet's text and link.
        AppHost.idle();
        // The menu is taken from the support toolbar found by the appcompat action_bar id.
        Menu menu = ((Toolbar) detail.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.menuitem_share_content, 0));
        Intent chooser = PlainTableViewTest.nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent is wrapped in the chooser's EXTRA_INTENT; only the start of its text is
        // checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to this sermon"));

        // Play: the item goes to the player as a one-track playlist and the player opens.
        detail.findViewById(R.id.media_detail_play_audio).performClick();
        AppHost.idle();
        // Play replaces the controller's playlist with this single item, which becomes the current
        // item.
        List<?> playlist = MediaPlaybackController.getInstance().getPlaylist();
        assertEquals(1, playlist.size());
        assertEquals("Hope That Holds", MediaPlaybackController.getInstance().getCurrentItem().title);
        Intent player = PlainTableViewTest.nextStarted();
        // The player activity receives a PlaylistHandler as its handler parcel.
        assertTrue(player.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL) instanceof PlaylistHandler);
    }
}
