/*
 * A Robolectric test of the gallery carousel, reached from the sample app's Sermons tab through
 * Explore to Gallery with PlainTableViewTest's helpers. It checks the large ViewPager and the
 * thumbnail strip (one entry per item) and the description text. A thumbnail tap selects its page
 * and changes the text. A tap on a page hides the description, the strip and the action bar, and a
 * second tap shows them again.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CarouselTableViewTest {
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
    public void galleryShowsPagesThumbnailsAndDescriptionsAndTapTogglesTheChrome() throws Exception {
        MainActivity main = PlainTableViewTest.openSermons(host);
        PlainTableViewTest.tapRow(host, main, "Explore");
        Activity explore = host.follow(main);
        PlainTableViewTest.tapRow(host, explore, "Gallery");
        // The Gallery row opens a full-screen activity, and host.follow gives it from the Explore
        // screen.
        final FullscreenFragmentActivity gallery = (FullscreenFragmentActivity) host.follow(explore);

        // The first item's text comes from its own feed.
        final TextView description = (TextView) gallery.findViewById(R.id.description);
        // The first item's description comes from a separate feed, so the test waits for it
        // instead of reading it at once.
        host.waitFor(() -> "The choir sings at the Easter service".equals(description.getText().toString()));
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.large_carousel);
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup strip = (ViewGroup) gallery.findViewById(R.id.small_carousel);
        // The strip has one child per item, matching the pager's three pages.
        assertEquals(3, strip.getChildCount());

        // A thumbnail selects its page; that item's text is its subtitle.
        ((ViewGroup) strip.getChildAt(1)).getChildAt(0).performClick();
        AppHost.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Baptisms at the beach", description.getText().toString());

        // A tap on the page hides the chrome, a second tap shows it again.
        pager.getChildAt(0).performClick();
        // Advances the main looper's clock by one second so that work posted with a delay runs
        // before the chrome is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ViewUtil.isShown(description));
        // The thumbnail strip's container is hidden together with the description.
        assertFalse(ViewUtil.isShown(gallery.findViewById(R.id.small_carousel_container)));
        assertFalse(gallery.getSupportActionBar().isShowing());
        // The same page view tapped again brings the chrome back.
        pager.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ViewUtil.isShown(description));
        assertTrue(gallery.getSupportActionBar().isShowing());
    }
}
