/*
 * Drives the offline downloads flow end to end under Robolectric: each test starts playback
 * through MediaTestHost, picks "Download" from the player's menu, waits on PlaylistLibrary until
 * the item reports a finished download, then picks "Downloaded" to open the downloads screen and
 * works on its rows. A new AppHost is made before each test and stopped after it, while
 * PlaylistLibrary and MediaPlaybackController are reached through static accessors and so are
 * shared. Work that finishes later (downloads, art, playback start, row binding) is awaited with
 * host.waitFor, and rows are found by their visible text through row().
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.view.ActionMode;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * Downloads for offline: from the player's menu, then the downloads screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadsFragmentTest {
    /**
     * Made in start() and stopped in stop() for each test; every step that starts, follows or
     * waits on activities goes through it.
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
    public void aDownloadedTrackIsListedPlaysFromItsFileAndIsDeleted() throws Exception {
        MainActivity main = MediaTestHost.openListenTab(host);
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Download");
        final PlaylistItem item = PlaylistLibrary.getItems().get(0);
        // The download runs in the background, so the test waits on the item's state before it
        // reads the file at all.
        host.waitFor(() -> item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE);
        File file = new File(item.downloadedFilePath);
        // The exact length checks that the whole body reached disk, not just that a file was
        // created.
        assertEquals(32044, file.length());

        // Once downloaded, the menu entry opens the downloads screen.
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Downloaded");
        // follow(main) yields the activity the pick started, which must be the downloads screen.
        final Activity downloads = host.follow(main);
        assertTrue(downloads instanceof MediaDownloadsActivity);
        // The downloads screen opens over the Listen tab and leaves it running; in the sermon test
        // below the player finishes instead.
        assertFalse(main.isFinishing());
        // Rows fill in after the screen opens, so the title is awaited; the next assert passes the
        // whole screen text as its failure message.
        host.waitFor(() -> AppHost.screen(downloads).contains("Morning Worship"));
        assertTrue(AppHost.screen(downloads).toString(), AppHost.screen(downloads).contains("Ecclesia Hollywood"));

        // Once the Listen tab has moved on, a tap plays it from its file, in the player.
        MediaTestHost.play(2500);
        // 2500 ms of playback carries the Listen tab past its first track, so the tapped download
        // is not what is playing and the tap must switch items.
        assertEquals("Evening Prayer", MediaPlaybackController.getInstance().getCurrentItem().title);
        View row = row(downloads, "Morning Worship");
        row.performClick();
        Activity player = host.follow(downloads);
        assertTrue(player instanceof MediaActivity);
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        host.waitFor(() -> controller.getState() == PlayerState.Started);
        // The downloaded item plays as a playlist of its own, one entry long.
        assertEquals(1, controller.getPlaylistSize());
        // The player's source is the local file path, so the track plays from disk.
        assertEquals(file.getPath(), MediaTestHost.source());

        // Its row menu deletes it: file and row go.
        row(downloads, "Morning Worship").findViewById(R.id.item_action_menu_button).performClick();
        // Delete empties the library and removes the file before it returns: both are asserted
        // with no wait.
        MediaTestHost.pick("Delete");
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        assertFalse(file.exists());
        // With no rows left, the screen shows its empty background.
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.downloads_background).getVisibility());
    }

    @Test
    public void severalDownloadsAreDeletedTogetherInEditMode() throws Exception {
        MainActivity main = MediaTestHost.openListenTab(host);
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Download");
        // Forward moves the Listen tab to its second track, so the second "Download" pick stores a
        // different item.
        MediaTestHost.tap(main.findViewById(R.id.nowplaying_forward));
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Download");
        // Both items must be finished so that both rows are present when the screen opens.
        host.waitFor(() -> PlaylistLibrary.getItems().size() == 2
                && PlaylistLibrary.getItems().get(0).isDownloadComplete() && PlaylistLibrary.getItems().get(1).isDownloadComplete());
        // Kept so the file's removal can still be checked once the library is empty.
        File first = new File(PlaylistLibrary.getItems().get(0).downloadedFilePath);

        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Downloaded");
        final Activity downloads = host.follow(main);
        host.waitFor(() -> AppHost.screen(downloads).contains("Evening Prayer"));

        // A long press starts edit mode; the rows picked are deleted together.
        row(downloads, "Morning Worship").performLongClick();
        // Once edit mode is on, a long press on another row adds it to the selection, hence a
        // count of 2 below.
        row(downloads, "Evening Prayer").performLongClick();
        // The list wraps its adapter in a HeaderViewListAdapter, so the DownloadsAdapter is
        // unwrapped to read its selection.
        DownloadsAdapter adapter = (DownloadsAdapter) ((HeaderViewListAdapter) ((ListView) downloads.findViewById(android.R.id.list)).getAdapter()).getWrappedAdapter();
        assertEquals(2, adapter.getSelectedCount());
        // The edit mode is read by reflection from the adapter's actionMode field.
        ActionMode editMode = ReflectionHelpers.getField(adapter, "actionMode");
        // The title counts the selection: two rows give "2 Selected".
        assertEquals("2 Selected", editMode.getTitle().toString());
        // Runs the delete item as a tap on it would, with no menu on screen.
        editMode.getMenu().performIdentifierAction(R.id.menuitem_delete, 0);
        // Runs the work posted to the main looper, so the toast exists before its text is read.
        AppHost.idle();
        assertEquals("2 downloads deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        assertFalse(first.exists());
    }

    @Test
    public void aDownloadAddedDuringAPressBindsAndShowsOnceAScrollTakesThePress() throws Exception {
        MainActivity main = MediaTestHost.openListenTab(host);
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Download");
        host.waitFor(() -> PlaylistLibrary.getItems().size() == 1 && PlaylistLibrary.getItems().get(0).isDownloadComplete());
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Downloaded");
        final Activity downloads = host.follow(main);
        host.waitFor(() -> AppHost.screen(downloads).contains("Morning Worship"));

        // While a row is pressed, the next track's download joins the library; the rows bind.
        View pressed = row(downloads, "Morning Worship");
        // A DOWN with no UP or CANCEL leaves the row pressed while the library changes under it.
        MediaTestHost.touch(pressed, MotionEvent.ACTION_DOWN, 1);
        // Moving to the next track gives a second, different item to download.
        MediaTestHost.tap(main.findViewById(R.id.nowplaying_forward));
        main.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Download");
        ListView list = downloads.findViewById(android.R.id.list);
        // Binds every position from 0 to getCount()-1 with no recycled view, so each row, the new
        // one included, passes through the adapter while the press is held.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list);
        }

        // A scroll takes the press over (the row gets a cancel); the list then shows the download.
        MediaTestHost.touch(pressed, MotionEvent.ACTION_CANCEL, 1);
        // The new download must finish before the list is checked.
        host.waitFor(() -> PlaylistLibrary.getItems().get(0).isDownloadComplete());
        // 500 ms lets the list lay out again with the new row.
        MediaTestHost.play(500);
        // row() only sees laid-out children, so finding this row visible shows the list now
        // displays the new download.
        assertEquals(View.VISIBLE, row(downloads, "Evening Prayer").getVisibility());
    }

    @Test
    public void aRunningDownloadShowsItsProgressAndIsCancelled() throws Exception {
        MockWebServer media = new MockWebServer();
        // 32044 bytes at 4096 bytes a second take about 8 seconds (32044 / 4096 ≈ 7.8), long
        // enough to see the row mid-download and cancel it.
        media.enqueue(new MockResponse().setBody(new Buffer().write(new byte[32044])).throttleBody(4096, 1, TimeUnit.SECONDS));
        media.start();
        try {
            // Left running when the app last stopped.
            TheChurchApp.getPreferences().edit().putString("MediaDownloadsLibrary", "[{\"title\":\"Night Vigil\","
                    + "\"media\":[{\"url\":\"" + media.url("/vigil.wav") + "\",\"format\":\"mp3\",\"duration\":2}],"
                    + "\"downloadState\":\"DOWNLOAD_IN_PROGRESS\"}]").commit();
            MediaTestHost.servesMedia();
            // The app starts only after the saved library is written, so it loads the in-progress
            // entry at launch.
            MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> main.contentLoaded);
            // Opens the downloads screen by its navigation name, with no link.
            NavigationHandler.navigate("mediaDownloads", (String) null, main);
            final Activity downloads = host.follow(main);

            // Restarted on opening: the row shows the size and the time left.
            host.waitFor(() -> AppHost.screen(downloads).toString().contains("MB • "));
            View row = row(downloads, "Night Vigil");
            assertEquals(View.VISIBLE, row.findViewById(R.id.item_loaded_progress).getVisibility());

            row.findViewById(R.id.item_action_menu_button).performClick();
            MediaTestHost.pick("Cancel download");
            // Cancelling drops the entry from the library at once.
            assertTrue(PlaylistLibrary.getItems().isEmpty());
            assertEquals(View.VISIBLE, downloads.findViewById(R.id.downloads_background).getVisibility());
            File directory = FileUtil.getDownloadDirectory();
            // The partial file may be removed later, so the directory is awaited until empty
            // rather than checked once.
            host.waitFor(() -> directory.list().length == 0);
        } finally {
            // Shut down in finally so a failed assertion does not leave the server running.
            media.shutdown();
        }
    }

    @Test
    public void aDownloadedSermonShowsItsArtAndSharesItsSharingData() throws Exception {
        // Plays a single sermon in the player screen, not the Listen tab.
        Activity player = MediaTestHost.playSermon(host);
        player.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Download");
        host.waitFor(() -> PlaylistLibrary.getItems().size() == 1 && PlaylistLibrary.getItems().get(0).isDownloadComplete());
        player.findViewById(R.id.media_action_menu_button).performClick();
        MediaTestHost.pick("Downloaded");
        final Activity downloads = host.follow(player);
        // Unlike the Listen tab in the first test, the player finishes when the downloads screen
        // opens.
        assertTrue(player.isFinishing());
        host.waitFor(() -> AppHost.screen(downloads).contains("Hope That Holds"));

        // Art arrives after the row is shown, so its drawable is awaited before isShown is
        // checked.
        host.waitFor(() -> ((ImageView) row(downloads, "Hope That Holds").findViewById(R.id.item_albumart)).getDrawable() != null);
        assertTrue(row(downloads, "Hope That Holds").findViewById(R.id.item_albumart).isShown());

        row(downloads, "Hope That Holds").findViewById(R.id.item_action_menu_button).performClick();
        MediaTestHost.pick("Share");
        // The share pick starts a chooser whose EXTRA_INTENT carries the share intent itself.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen to this sermon"));
    }

    /** The downloads list's row showing title. */
    static View row(Activity downloads, String title) {
        // Only attached children are scanned, so a row scrolled off screen is not found; with no
        // match the AssertionError fails the test and names the title.
        ListView list = downloads.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MediaTestHost.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
