/*
 * Robolectric tests of plain table lists, plus public static helpers that the sub-tabs and
 * carousel tests reuse. openSermons starts the sample app and selects action-bar tab 1.
 * findRowList searches the shown view tree, depth first, for a ListView whose adapter holds a
 * TableRow with a given title. tapRow waits for such a row and clicks it through the list.
 * nextStarted takes the last queued activity intent. The test walks from Sermons through the
 * Explore list with its banner header to the Highlights pager, and checks that the pager keeps its
 * page when the activity is recreated.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlainTableViewTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the sample app and opens its "Sermons" tab (a plain "list"). */
    public static MainActivity openSermons(AppHost host) throws Exception {
        // Starts the splash screen and follows it to the main activity; contentLoaded must be true
        // before a tab can be selected.
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        ActionBar bar = main.getSupportActionBar();
        // Action-bar tab 1 holds the Sermons list.
        bar.selectTab(bar.getTabAt(1));
        // The "Explore" row appears only once the Sermons list is bound, so callers get a ready
        // list.
        host.waitFor(() -> findRowList(main, "Explore") != null);
        return main;
    }

    /** The shown list that has a row with this title, or null. */
    public static ListView findRowList(Activity activity, String title) {
        return findRowList(activity.getWindow().getDecorView(), title);
    }

    private static ListView findRowList(View view, String title) {
        // A view that is not shown is skipped with its whole subtree, so a list in a hidden tab or
        // screen is never returned.
        if (view == null || !view.isShown()) {
            return null;
        }
        // The first matching list in depth-first child order is returned.
        if (view instanceof ListView && rowIndex((ListView) view, title) >= 0) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findRowList(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int rowIndex(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet gives -1. Positions are the adapter's, including any header
        // views, which is what performItemClick expects.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not TableRows, such as header data, are passed over.
            if (item instanceof TableRow && title.equals(((TableRow) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row with this title, as a user would, once the screen shows it. */
    public static void tapRow(AppHost host, final Activity activity, final String title) throws Exception {
        // Waits until a shown list has the row, then searches again to get that list.
        host.waitFor(() -> findRowList(activity, title) != null);
        ListView list = findRowList(activity, title);
        int position = rowIndex(list, title);
        // getChildAt counts only on-screen children, so the first visible position is subtracted:
        // for position 5 with first visible position 2, child 3 is clicked. The position is also
        // passed as the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // Runs the work the click posts, so the next screen's intent or fragment is ready when
        // tapRow returns.
        AppHost.idle();
    }

    /** The intent of the activity the app started last. */
    public static Intent nextStarted() {
        // Removes the intent from the shadow's queue, so each call returns the next started
        // activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void sermonsListOpensBannerListThenFeaturedPagerThatKeepsItsPageOnRotation() throws Exception {
        MainActivity main = openSermons(host);
        ListView sermons = findRowList(main, "Light in the Darkness");
        // The row view is found with the same child offset as in tapRow.
        View row = sermons.getChildAt(rowIndex(sermons, "Light in the Darkness") - sermons.getFirstVisiblePosition());
        assertTrue(AppHost.screen(main).contains("Pastor Ana Ruiz"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_thumbnail).getVisibility());

        // A row opens its handler: the "Explore" list, with a banner header image.
        tapRow(host, main, "Explore");
        final Activity explore = host.follow(main);
        host.waitFor(() -> findRowList(explore, "Highlights") != null);
        ListView exploreList = findRowList(explore, "Highlights");
        // The Explore list has exactly one header view: the banner.
        assertEquals(1, exploreList.getHeaderViewsCount());
        assertNotNull(explore.findViewById(R.id.table_banner));
        // On failure, the message shows the full screen text.
        assertTrue(AppHost.screen(explore).toString(), AppHost.screen(explore).contains("title: Explore"));

        // "Highlights" has four featured pages: a wrapping pager with dots.
        tapRow(host, explore, "Highlights");
        // The Highlights screen is built from the queued intent so the controller can recreate it
        // later.
        ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class, nextStarted()).setup();
        final FragmentHostActivity highlights = controller.get();
        host.waitFor(() -> highlights.findViewById(R.id.featured_pager) != null);
        ViewPager pager = (ViewPager) highlights.findViewById(R.id.featured_pager);
        assertTrue(pager.getAdapter() instanceof InfinitePagerAdapter);
        // The wrapping adapter reports its real item count of four apart from the positions it
        // wraps through.
        assertEquals(4, ((InfinitePagerAdapter) pager.getAdapter()).getRealCount());
        assertEquals(View.VISIBLE, highlights.findViewById(R.id.indicator).getVisibility());
        assertTrue(AppHost.screen(highlights).contains("Christmas Eve"));
        // Moves to item 5 without animation, so there is a position other than the start for
        // recreation to keep.
        pager.setCurrentItem(5, false);

        // Rotation keeps the featured page.
        controller.recreate();
        final FragmentHostActivity rotated = controller.get();
        host.waitFor(() -> rotated.findViewById(R.id.featured_pager) != null);
        // After recreation the pager is again at exactly item 5.
        assertEquals(5, ((ViewPager) rotated.findViewById(R.id.featured_pager)).getCurrentItem());
    }
}
