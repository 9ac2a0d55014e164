/*
 * Robolectric test that goes from the splash screen through the second tab's "More from Ecclesia
 * Hollywood" row to its "Send feedback about the app" row. It then checks that the VIEW intent
 * fired carries the app's feedback page URL on the stub server.
 */
package com.lanmetra.thechurchapp.handlers.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackHandlerTest {
    @Test
    public void feedbackRowOpensTheAppsFeedbackPageInTheBrowser() throws Exception {
        AppHost host = new AppHost();
        try {
            // follow takes the activity the splash screen started, and contentLoaded is polled
            // because the main content arrives after the activity exists.
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> main.contentLoaded);
            // Tab indexes start at zero, so index 1 selects the second tab.
            main.getSupportActionBar().getTabAt(1).select();
            Rows.tap(host, main, "More from Ecclesia Hollywood");
            Activity more = host.follow(main);

            Rows.tap(host, more, "Send feedback about the app");

            // getNextStartedActivity takes the next intent Robolectric recorded. If the row
            // started nothing it returns null, and the test fails at getAction.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/feedback.html", intent.getDataString());
        } finally {
            host.stop();
        }
    }
}
