/*
 * Robolectric tests for the inbox list against the stub server. They cover paging with "show
 * more", unread styling against a stored last-read time, the empty and notifications-disabled
 * states, and retrying a page after the server goes away. Each test navigates to a feed URL built
 * by feed, finds the InboxListFragment by its FragmentContent tag and waits on its list.
 * requestBodies then reads the server's request log so the page requests the app sent can be
 * compared as "METHOD body" strings. A fresh AppHost per test keeps one test's request log out of
 * the next.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.BooleanSetting;
import com.lanmetra.thechurchapp.handlers.settings.SettingsActivity;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InboxHandlerTest {
    /**
     * Millisecond timestamp stored as the inbox's last read time; rows after it count as unread.
     */
    private static final long DEC_7_2024 = 1733529600000L;

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String feed(String name) {
        return host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/" + name;
    }

    /**
     * Keeps the order of the server's log and matches the path with equals. Each entry is the
     * method and body joined by one space, for example "POST {...}".
     */
    private static List<String> requestBodies(AppHost host, String path) {
        List<String> bodies = new ArrayList<>();
        for (StubServer.Request request : host.server.requests()) {
            if (request.path.equals(path)) {
                bodies.add(request.method + " " + request.body);
            }
        }
        return bodies;
    }

    @Test
    public void inboxPagesRowsAndStylesUnreadOnes() throws Exception {
        // commit writes the preference synchronously, unlike apply, so the value is in place
        // before the inbox opens and reads it.
        TheChurchApp.getPreferences().edit().putLong("inbox_last_read_time", DEC_7_2024).commit();

        NavigationHandler.CreateHandler("inbox", feed("inbox.json")).navigate(RuntimeEnvironment.getApplication());
        Activity activity = host.follow(null);
        assertTrue(activity instanceof InboxActivity);
        final ListView list = ((InboxListFragment) ((InboxActivity) activity).getSupportFragmentManager().findFragmentByTag("FragmentContent")).getListView();
        // The adapter stays null until the fragment sets one, so the wait checks for null before
        // counting.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // Page 1: ten rows and the "show more" footer; rows after the last read time are unread.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // The wrapped adapter holds only the ten data rows of page one. The show-more button is a
        // footer of the HeaderViewListAdapter, so the list's full count is eleven.
        assertEquals(10, adapter.getWrappedAdapter().getCount());
        assertEquals(1, adapter.getFootersCount());
        int unread = ContextCompat.getColor(activity, R.color.inbox_title_unread);
        int read = ContextCompat.getColor(activity, R.color.inbox_title_read);
        // Position 0 must be drawn unread and position 6 read, so the stored time falls between
        // those two rows.
        TextView first = (TextView) adapter.getView(0, null, list).findViewById(R.id.row_name);
        TextView seventh = (TextView) adapter.getView(6, null, list).findViewById(R.id.row_name);
        assertEquals("Christmas Eve services", first.getText().toString());
        assertEquals(unread, first.getCurrentTextColor());
        assertEquals(read, seventh.getCurrentTextColor());

        // "Show more" asks for the next page: all twelve rows. The footer stays while the rows
        // grow, and goes once a page brings no more.
        adapter.getView(10, null, list).findViewById(R.id.show_more_button).performClick();
        // Thirteen is twelve rows plus the footer, which stays after page 2 because that page
        // still added rows.
        host.waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals("Advent begins", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.row_name)).getText().toString());
        // Position 12 is the footer again. Tapping it asks for page 3, which adds nothing, so the
        // footer goes and the count falls to the twelve rows.
        list.getAdapter().getView(12, null, list).findViewById(R.id.show_more_button).performClick();
        host.waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(12, list.getAdapter().getCount());
        // Three POSTs must appear in order, with pages 1, 2 and 3 in their JSON bodies; a repeated
        // or skipped page changes this string.
        assertEquals("[POST {\"items\":{\"page\":1}}, POST {\"items\":{\"page\":2}}, POST {\"items\":{\"page\":3}}]",
                requestBodies(host, "/apps/ECCLESIAHOLLYWOOD/feeds/inbox.json").toString());
    }

    /**
     * Looks the fragment up by its FragmentContent tag. A missing fragment comes back as null,
     * which the cast lets through, so the failure only shows on getListView.
     */
    private static InboxListFragment fragmentOf(InboxActivity activity) {
        return (InboxListFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentContent");
    }

    @Test
    public void emptyAndDisabledStatesAndTheWayBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // An empty feed shows the empty state.
        NavigationHandler.CreateHandler("inbox", feed("inbox-empty.json")).navigate(app);
        InboxActivity empty = (InboxActivity) host.follow(null);
        // The empty message is compared with the app's own string resource, so the check follows
        // that resource's wording.
        host.waitFor(() -> AppHost.screen(empty).contains(app.getString(R.string.inbox_empty)));

        // A loaded inbox, one page further on.
        NavigationHandler.CreateHandler("inbox", feed("inbox.json")).navigate(app);
        // This navigation is launched with buildActivity(...).setup() instead of follow, so the
        // test holds the ActivityController and can later pause and resume the same activity.
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        final InboxListFragment fragment = fragmentOf(controller.get());
        // Eleven is page one plus the footer; after the show-more tap, thirteen is twelve rows
        // plus the footer.
        host.waitFor(() -> fragment.getListView().getCount() == 11);
        fragment.getListView().getAdapter().getView(10, null, fragment.getListView()).findViewById(R.id.show_more_button).performClick();
        host.waitFor(() -> fragment.getListView().getCount() == 13);

        // Notifications switched off elsewhere: back on the inbox, it shows the disabled state,
        // whose button opens the settings the feed names.
        BooleanSetting master = SettingsHandler.getMasterSetting(null);
        // The master setting is switched off and saved away from the inbox; pause().resume() is
        // what gives the inbox its chance to notice the change.
        master.setBooleanValue(false);
        master.saveValue();
        controller.pause().resume();
        // idle runs the main-looper work queued by the resume before the screen is read.
        AppHost.idle();
        assertTrue(AppHost.screen(controller.get()).contains(app.getString(R.string.inbox_disabled)));
        controller.get().findViewById(R.id.edit_settings_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries a NavigationHandler parcel whose feed source must be
        // notifications.json on the same server.
        NavigationHandler settingsHandler = settings.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(feed("notifications.json"), settingsHandler.getFeedSource());

        // Switched on again: the inbox loads afresh from page 1.
        master.setBooleanValue(true);
        master.saveValue();
        controller.pause().resume();
        // isShown is checked along with the count because the disabled state hid the list. Eleven
        // means one page again, not the thirteen rows and footer loaded before.
        host.waitFor(() -> fragment.getListView().isShown() && fragment.getListView().getCount() == 11);
        assertFalse(AppHost.screen(controller.get()).contains(app.getString(R.string.inbox_disabled)));
        // The newest inbox request must be for page 1, showing that the reload started over
        // instead of going on from page 2.
        assertEquals("POST {\"items\":{\"page\":1}}", last(requestBodies(host, "/apps/ECCLESIAHOLLYWOOD/feeds/inbox.json")));
    }

    /**
     * On an empty list this throws IndexOutOfBoundsException, which fails the test when no inbox
     * request was logged.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void aLaterPageThatFailsIsOfferedAgain() throws Exception {
        NavigationHandler.CreateHandler("inbox", feed("inbox.json")).navigate(RuntimeEnvironment.getApplication());
        final ListView list = fragmentOf((InboxActivity) host.follow(null)).getListView();
        host.waitFor(() -> list.getCount() == 11);

        // The server can't be reached when "show more" is tapped: the footer offers page 2 again.
        final View footer = list.getAdapter().getView(10, null, list);
        // The port is saved so the server can come back at the address the app already uses.
        int port = Uri.parse(host.server.url()).getPort();
        host.server.stop();
        footer.findViewById(R.id.show_more_button).performClick();
        // This compares identity: the wait ends once position 10 returns a view other than the
        // saved footer, meaning the failed load replaced it.
        host.waitFor(() -> list.getAdapter().getView(10, null, list) != footer);
        View showMore = list.getAdapter().getView(10, null, list).findViewById(R.id.show_more_button);
        assertEquals(View.VISIBLE, showMore.getVisibility());

        // Reached again, a tap brings it.
        host.server.start(port);
        // After the restart the retry must ask for page 2 again, so the failed attempt did not
        // move the page count on.
        showMore.performClick();
        host.waitFor(() -> list.getCount() == 13);
        assertEquals("POST {\"items\":{\"page\":2}}", last(requestBodies(host, "/apps/ECCLESIAHOLLYWOOD/feeds/inbox.json")));
    }
}
