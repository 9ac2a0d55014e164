/*
 * A Robolectric test of the sub-tabs screen, reached by walking from the sample app's Sermons tab
 * through Explore to Ministries with PlainTableViewTest's helpers. It reads the FragmentTabHost of
 * the hosting FragmentHostActivity: tab titles from each indicator, and which child fragment is
 * visible through shows. It checks the screen shown for a working tab, for a tab whose handler is
 * unknown and for an XML page tab, and that recreating the activity keeps the selected tab. A new
 * AppHost is made for each test and stopped afterwards.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.more.MoreFragment;
import com.lanmetra.thechurchapp.handlers.table.PlainTableView;
import com.lanmetra.thechurchapp.handlers.table.PlainTableViewTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubtabsFragmentTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns null while the layout has no tab host yet, which is why the wait after recreate
     * checks for null first.
     */
    private static FragmentTabHost tabHost(Activity activity) {
        return (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
    }

    /**
     * Each title is read from the android.R.id.title view inside the tab's indicator, in tab
     * order.
     */
    private static List<String> tabTitles(FragmentTabHost tabHost) {
        List<String> titles = new ArrayList<>();
        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getTabCount(); i++) {
            titles.add(((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Whether the sub-tabs screen shows a child screen of this class. */
    private static boolean shows(FragmentHostActivity activity, Class<?> screen) {
        // The child fragments live in the sub-tabs fragment's own child fragment manager, not in
        // the activity's.
        SubtabsFragment subtabs = (SubtabsFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentContent");
        for (Fragment child : subtabs.getChildFragmentManager().getFragments()) {
            // Only visible fragments count, so a fragment for another tab that is still held by
            // the manager does not make this true.
            if (screen.isInstance(child) && child.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ministriesShowFourTabsWithTheirScreensAndKeepTheSelectedTab() throws Exception {
        MainActivity main = PlainTableViewTest.openSermons(host);
        PlainTableViewTest.tapRow(host, main, "Explore");
        Activity explore = host.follow(main);
        PlainTableViewTest.tapRow(host, explore, "Ministries");
        // The Ministries screen is built from the queued intent so the controller can recreate it
        // later.
        ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class, PlainTableViewTest.nextStarted()).setup();
        final FragmentHostActivity ministries = controller.get();

        // Five tabs in the feed, four shown; the first shows its list.
        host.waitFor(() -> tabHost(ministries).getTabWidget().getTabCount() == 4);
        List<String> titles = tabTitles(tabHost(ministries));
        assertEquals("[Youth, Choir, Outreach, Prayer]", titles.toString());
        // Waiting for the "Summer camp" row shows that the first tab's list has loaded before
        // checking which screen is visible.
        host.waitFor(() -> PlainTableViewTest.findRowList(ministries, "Summer camp") != null);
        assertTrue(shows(ministries, PlainTableView.class));

        // A tab whose handler is unknown shows the error screen.
        tabHost(ministries).getTabWidget().getChildTabViewAt(2).performClick();
        // The tab switch runs as a fragment transaction on the main looper, so it is idled before
        // checking.
        AppHost.idle();
        // Only the error screen is visible; the first tab's list is no longer visible.
        assertTrue(shows(ministries, ErrorFragment.class));
        assertFalse(shows(ministries, PlainTableView.class));

        // The "more info" tab reads its XML page.
        tabHost(ministries).getTabWidget().getChildTabViewAt(1).performClick();
        host.waitFor(() -> AppHost.screen(ministries).contains("Rehearsals are on Thursdays at 7 pm in the chapel."));
        assertTrue(shows(ministries, MoreFragment.class));

        // The screen is built again (a rotation): the selected tab stays, alone.
        controller.recreate();
        final FragmentHostActivity rotated = controller.get();
        host.waitFor(() -> tabHost(rotated) != null && tabHost(rotated).getTabWidget().getTabCount() == 4);
        // After recreation the current tab is still 1, not the default first tab.
        assertEquals(1, tabHost(rotated).getCurrentTab());
        host.waitFor(() -> AppHost.screen(rotated).contains("Rehearsals are on Thursdays at 7 pm in the chapel."));
        // The first tab's list is not visible as well, so the restored tab is the only child
        // screen shown.
        assertFalse(shows(rotated, PlainTableView.class));
    }
}
