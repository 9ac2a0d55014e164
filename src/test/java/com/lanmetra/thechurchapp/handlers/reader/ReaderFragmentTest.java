/*
 * Drives the devotionals reader opened from the More list. The reader has a ViewPager of WebView
 * pages and a drawer list of the same rows, and the two must stay in step. page() finds a page by
 * the row object stored as the view's tag, not by child position. The test checks that the chrome
 * hides by itself after a page loads and that each drawer row animates once. It also checks that a
 * drawer tap turns the pager, that a pager change selects the matching row, and that visited rows
 * are marked read.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderFragmentTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static WebView page(ViewPager pager, TableRow row) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Tags are compared by identity with the row object. A page outside the range the
            // pager keeps as children is not found, and the method then throws an AssertionError
            // naming the row.
            if (pager.getChildAt(i).getTag() == row) {
                return (WebView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page for " + row.getName());
    }

    /** The action-bar title, shown or not. */
    private static String title(FullscreenFragmentActivity activity) {
        View custom = activity.getSupportActionBar().getCustomView();
        // The title may be drawn in a custom TextView. Otherwise the action bar's own title is
        // used, and String.valueOf turns a null title into "null".
        return String.valueOf(custom instanceof TextView ? ((TextView) custom).getText() : activity.getSupportActionBar().getTitle());
    }

    @Test
    public void devotionalsArePagedWithTheDrawerListInStep() throws Exception {
        Rows.tap(host, Rows.openMore(host), "Daily devotionals");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullscreenFragmentActivity.class.getName(), intent.getComponent().getClassName());
        final FullscreenFragmentActivity reader = host.start(Rows.delivered(intent));
        final ViewPager pager = (ViewPager) reader.findViewById(R.id.viewPager);
        final ListView drawer = (ListView) reader.findViewById(android.R.id.list);
        // The drawer is ready only once all three rows are laid out as children, and the adapter
        // must be set before the pager is read.
        host.waitFor(() -> pager.getAdapter() != null && drawer.getChildCount() == 3);
        String pages = host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/";

        // Selection and read state are read from the handler carried in the launch intent. The
        // assertions below show that it is the handler whose selectedIndex and read state the taps
        // and pager changes update.
        ReaderHandler handler = reader.getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(pages + "devotional-1.html", shadowOf(page(pager, handler.tableRows.get(0))).getLastLoadedUrl());
        assertEquals("Morning light", title(reader));

        // The page has loaded: the chrome shows, then hides by itself.
        WebView first = page(pager, handler.tableRows.get(0));
        // No page really loads under Robolectric, so the page-finished callback is called
        // directly.
        shadowOf(first).getWebViewClient().onPageFinished(first, pages + "devotional-1.html");
        assertFalse(reader.isFullscreenMode());
        assertTrue(reader.getSupportActionBar().isShowing());
        // Moving the main looper three seconds ahead runs the delayed hide. Before that, the
        // chrome stays showing.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(reader.isFullscreenMode());
        assertFalse(reader.getSupportActionBar().isShowing());

        // The drawer list's rows came in one after another, each animated once.
        for (int i = 0; i < 3; i++) {
            assertEquals(1, shadowOf(drawer.getChildAt(i)).getAnimations().size());
        }

        // A tap on the third row of the drawer list turns the pager to it; the first row is read.
        drawer.getChildAt(2).findViewById(R.id.cell_frame_1).performClick();
        // Idling runs the work the click posted, so the pager, selection and title are updated
        // before the asserts.
        AppHost.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, handler.selectedIndex);
        assertEquals("Rest", title(reader));
        assertEquals(pages + "devotional-3.html", shadowOf(page(pager, handler.tableRows.get(2))).getLastLoadedUrl());
        assertTrue(handler.isItemRead(handler.tableRows.get(0)));
        // A read row's name is drawn at half opacity, compared within 0.01.
        assertEquals(0.5f, drawer.getChildAt(0).findViewById(R.id.row_name).getAlpha(), 0.01f);
        assertTrue(drawer.getChildAt(2).findViewById(R.id.cell_frame_1).isSelected());

        // Swiping back one page selects its row in the list.
        pager.setCurrentItem(1);
        // The pager change here is done in code, but it must still update the handler's selection
        // and the drawer the same way a swipe would.
        AppHost.idle();
        assertEquals(1, handler.selectedIndex);
        assertTrue(drawer.getChildAt(1).findViewById(R.id.cell_frame_1).isSelected());
        assertTrue(handler.isItemRead(handler.tableRows.get(1)));
    }
}
