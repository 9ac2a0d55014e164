/*
 * Robolectric test that opens the inbox feed through a navigation handler, taps its first row and
 * checks the detail screen. It covers the texts, the one styled span in the HTML body, the poster
 * height, the stored last-read time and the action button that starts the browser. Each test gets
 * a fresh AppHost, which is stopped afterwards.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.browser.BrowserActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InboxDetailFragmentTest {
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
    public void rowOpensTheMessageAndMarksTheInboxRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NavigationHandler.CreateHandler("inbox", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/inbox.json").navigate(app);
        // navigate was called on the Application, so there is no earlier activity to pass to
        // follow.
        InboxActivity inbox = (InboxActivity) host.follow(null);
        // The list fragment is looked up by the tag it is added under, FragmentContent.
        final ListView list = ((InboxListFragment) inbox.getSupportFragmentManager().findFragmentByTag("FragmentContent")).getListView();
        host.waitFor(() -> list.getCount() > 0);

        // This instant is captured before the tap, so the read time written when the message opens
        // can be checked to be no earlier than it.
        long before = System.currentTimeMillis();
        // performItemClick with a freshly built row, position 0 and id 0 runs the list's click
        // listener as a user's tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FragmentActivity message = (FragmentActivity) host.follow(inbox);
        assertTrue(message.getSupportFragmentManager().findFragmentByTag("FragmentContent") instanceof InboxDetailFragment);

        // Title, action button, HTML text, channel and date; the poster is 16:9 across the screen.
        assertEquals(Arrays.asList("Christmas Eve services", "See times",
                "Christmas Eve services: details at the front desk.", "Ecclesia Hollywood"),
                AppHost.screen(message).subList(AppHost.screen(message).size() - 5, AppHost.screen(message).size() - 1));
        // The body is read as a Spanned, and exactly one StyleSpan must cover it, so the HTML
        // markup must have been turned into styling rather than shown as text.
        Spanned text = (Spanned) ((TextView) message.findViewById(R.id.inbox_detail_more_information)).getText();
        assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
        int width = message.findViewById(R.id.inbox_detail_poster_content).getLayoutParams().width;
        // 0.5625 is 9/16, so a poster 720 px wide needs a container 405 px high. The int cast
        // truncates, so 721 px (405.56) also gives 405.
        assertEquals((int) (width * 0.5625f), message.findViewById(R.id.inbox_detail_poster_container).getLayoutParams().height);
        // The read time must be no earlier than the instant captured before the tap, and it must
        // equal the value stored under inbox_last_read_time, whose default here is 0.
        assertTrue(InboxHandler.getLastReadTime() >= before);
        assertEquals(InboxHandler.getLastReadTime(), TheChurchApp.getPreferences().getLong("inbox_last_read_time", 0));

        // The button runs its action.
        message.findViewById(R.id.inbox_detail_button).performClick();
        // Only the started component is checked, which must be BrowserActivity; the URL it carries
        // is not.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    }
}
