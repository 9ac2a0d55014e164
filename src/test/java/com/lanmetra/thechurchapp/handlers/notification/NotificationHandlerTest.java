/*
 * Checks how a push payload becomes a shown notification, the metrics the app posts for it, and
 * the screen its action opens when tapped. The payload is read through the app's own Gson setup,
 * so the result can be cast to NotificationHandler. navigate then posts the notification and a
 * "displayed" report. A tap on the notification adds an "opened" report and starts the action's
 * activity. metrics() pulls the reports from the stub server's request log in order, so the test
 * can count them and match them by position.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationHandlerTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The handler a received push payload describes, read as the app reads handlers. */
    static BaseHandler received(String payload) {
        // The Gson builder set up by BaseHandler decides how the payload's fields and type map
        // onto a handler. Payload text that is not valid JSON makes fromJson throw, and the test
        // fails there.
        return new BaseHandler().createBaseGsonBuilder().create().fromJson(payload, BaseHandler.class);
    }

    private List<String> metrics() {
        List<String> bodies = new ArrayList<>();
        // The filter keeps requests to the metrics path as "METHOD body", in log order. For
        // example, a displayed report becomes "POST {...}". An empty list means no report has
        // reached the server yet.
        for (StubServer.Request request : host.server.requests()) {
            if (request.path.equals("/apps/ECCLESIAHOLLYWOOD/metrics")) {
                bodies.add(request.method + " " + request.body);
            }
        }
        return bodies;
    }

    @Test
    public void pushIsShownReportedAndRunsItsActionsWhenTapped() throws Exception {
        // The metrics URL, the image and the inbox feed in the payload all sit under this base.
        // Because the base is the stub server, the image can be fetched and the reports can be
        // recorded.
        String app = host.server.url() + "apps/ECCLESIAHOLLYWOOD/";
        Application context = RuntimeEnvironment.getApplication();
        NotificationHandler push = (NotificationHandler) received("{\"type\":\"Notification\",\"id\":\"push-7\","
                + "\"title\":\"Service moved\",\"body\":\"Sunday service starts at 11 am this week.\","
                + "\"subtype\":\"announcement\",\"metrics_url\":\"" + app + "metrics\","
                + "\"images\":[{\"url\":\"" + app + "images/sermon.png\",\"width\":256,\"height\":256}],"
                + "\"actions\":[{\"type\":\"inbox\",\"url\":\"" + app + "feeds/inbox.json\"}]}");
        push.navigate(context);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final ShadowNotificationManager notifications = shadowOf(manager);
        // Both the notification and the first report may come after navigate returns. The test
        // waits for both, because asserting on either one alone could run before the other has
        // happened.
        host.waitFor(() -> notifications.size() == 1 && metrics().size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        // The notification is posted on the handler's own channel, and that channel was created
        // with high importance.
        assertEquals(NotificationHandler.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(NotificationHandler.NOTIFICATION_CHANNEL_ID).getImportance());
        assertEquals("Service moved", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sunday service starts at 11 am this week.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A non-null large icon shows that the payload's image was fetched and set before the
        // notification was posted.
        assertNotNull(notification.getLargeIcon());
        // The displayed report carries the payload's subtype and id. The whole JSON string is
        // compared, so a change in field order also fails this line.
        assertEquals("POST {\"type\":\"notification_event\",\"subtype\":\"announcement\",\"action\":\"displayed\",\"id\":\"push-7\"}", metrics().get(0));

        // A tap reaches PushActivationReceiver: the push is reported opened and its action runs.
        notification.contentIntent.send();
        // The opened report is second, after the displayed one, so it is read at index 1.
        host.waitFor(() -> metrics().size() == 2);
        assertEquals("POST {\"type\":\"notification_event\",\"subtype\":\"announcement\",\"action\":\"opened\",\"id\":\"push-7\"}", metrics().get(1));
        // If the tap had started no activity, getNextStartedActivity would return null and the
        // next line would fail.
        Intent next = shadowOf(context).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), next.getComponent().getClassName());
    }
}
