/*
 * Robolectric test for the "About us" screen reached through Sermons and Explore. Once the
 * description shows, it checks the title, that "Visit us" sits before the description and
 * "Ministries" after it, that the banner slideshow holds two images, and that the first button
 * after the description starts a subtabs handler.
 */
package com.lanmetra.thechurchapp.handlers.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableViewTest;
import com.lanmetra.widgets.SlideShowImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoreFragmentTest {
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
    public void aboutUsShowsBannerDescriptionAndButtonsThatNavigate() throws Exception {
        MainActivity main = PlainTableViewTest.openSermons(host);
        PlainTableViewTest.tapRow(host, main, "Explore");
        Activity explore = host.follow(main);
        PlainTableViewTest.tapRow(host, explore, "About us");
        final Activity about = host.follow(explore);

        // The description appearing marks the page as loaded, and the screen is then read once
        // into a list in display order.
        host.waitFor(() -> AppHost.screen(about).contains("Ecclesia Hollywood is a church family in the heart of the city."));
        List<String> screen = AppHost.screen(about);
        assertTrue(screen.toString(), screen.contains("title: About us"));
        // indexOf gives -1 for a missing entry, so the Visit us check needs >= 0 first. The
        // Ministries check needs no guard, because -1 never exceeds the description's index, which
        // the wait made at least 0.
        assertTrue(screen.toString(), screen.indexOf("Visit us") >= 0 && screen.indexOf("Visit us") < screen.indexOf("Ecclesia Hollywood is a church family in the heart of the city."));
        assertTrue(screen.toString(), screen.indexOf("Ministries") > screen.indexOf("Ecclesia Hollywood is a church family in the heart of the city."));

        // The banner slideshow gets both header images.
        final SlideShowImageView banner = (SlideShowImageView) about.findViewById(R.id.more_banner);
        // Images load after the page text, so the test waits until exactly two bitmaps are in the
        // slideshow.
        host.waitFor(() -> banner.getBitmapCollection().size() == 2);
        assertEquals(View.VISIBLE, about.findViewById(R.id.banner_container).getVisibility());

        // A button opens its handler.
        ViewGroup postButtons = (ViewGroup) about.findViewById(R.id.more_post_buttons);
        ((Button) postButtons.getChildAt(0)).performClick();
        Intent next = PlainTableViewTest.nextStarted();
        // The handler parcelled into the next intent must be a SubtabsHandler; nothing else about
        // that intent is checked.
        assertTrue(next.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL) instanceof SubtabsHandler);
    }
}
