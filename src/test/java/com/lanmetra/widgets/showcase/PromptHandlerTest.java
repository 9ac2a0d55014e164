/*
 * Opens a church's app from the directory, then dispatches its push-notification prompt and its
 * set-as-home prompt and checks each prompt's texts, icon and buttons. Robolectric does not
 * render, so the closed helper draws the prompt's window and advances the main looper by one frame
 * each time host.waitFor polls it. That drives each exit animation to the dismissal, after which
 * the tests check the shared showcase handler and whether the app became the home.
 */
package com.lanmetra.widgets.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.Churches;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PromptHandlerTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static ShowcaseDialog prompt(Activity activity) {
        ShowcaseDialog dialog = (ShowcaseDialog) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ShowcaseDialog");
        // A dialog without its view counts as not shown, so waiting for a non-null result means
        // the prompt is on screen.
        return dialog != null && dialog.getView() != null ? dialog : null;
    }

    /**
     * Host part: Robolectric draws nothing, so this draws the prompt's window as the system's
     * renderer does, one frame each 50 ms, until the exit animation has dismissed it.
     */
    private static boolean closed(Activity activity) {
        // Each call draws at most one frame and moves time on by 50 ms, so only repeated polling
        // finishes the animation.
        ShowcaseDialog dialog = prompt(activity);
        if (dialog != null) {
            View window = dialog.getDialog().getWindow().getDecorView();
            // Gives each drawn frame the current uptime as its drawing time.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(new Canvas());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return prompt(activity) == null;
    }

    @Test
    public void promptsShowTheirButtonsAndTheChosenButtonRunsItsHandler() throws Exception {
        Activity directory = Churches.open(host);
        Churches.tap(directory, "Grace Chapel");
        final MainActivity grace = (MainActivity) host.follow(directory);
        host.waitFor(() -> grace.contentLoaded);
        // The current app instance, whose prompts are dispatched and whose home state is checked.
        AppHandler app = ApplicationInstance.getCurrentInstance();

        // The push prompt, with the app's icon from the artwork address; "Not now" runs nothing.
        app.dispatchPromptForPushNotification();
        host.waitFor(() -> prompt(grace) != null);
        View view = prompt(grace).getView();
        assertEquals("Don't miss anything", ((android.widget.TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Enable notifications to receive updates from Grace Chapel", ((android.widget.TextView) view.findViewById(R.id.body)).getText().toString());
        assertEquals("Turn on notifications", ((android.widget.Button) view.findViewById(R.id.button_primary)).getText().toString());
        assertEquals("Not now", ((android.widget.Button) view.findViewById(R.id.button_secondary)).getText().toString());
        // The icon must have been requested from the artwork address on the mock server.
        assertTrue(host.requested("/artwork/images/cdn/GRACECHAPEL/178/178/ios/circle.png"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.image_container).getVisibility());
        view.findViewById(R.id.button_secondary).performClick();
        host.waitFor(() -> closed(grace));
        // Once the prompt is dismissed, no showcase handler is left active.
        assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);

        // The set-as-home prompt (the app menu's "Set as home"); "OK, continue" makes the app the home.
        app.dispatchPromptForSetAsHome();
        host.waitFor(() -> prompt(grace) != null);
        view = prompt(grace).getView();
        assertEquals("Your home", ((android.widget.TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Grace Chapel will be set as your home for Ecclesia Hollywood. It will automatically open when the app launches.",
                ((android.widget.TextView) view.findViewById(R.id.body)).getText().toString());
        assertEquals("OK, continue", ((android.widget.Button) view.findViewById(R.id.button_primary)).getText().toString());
        // The app is not the home before the prompt is answered.
        assertFalse(ApiConfig.isHomeApp(app));
        view.findViewById(R.id.button_primary).performClick();
        // Because of the &&, the home state is read only on a poll where the prompt has already
        // closed.
        host.waitFor(() -> closed(grace) && ApiConfig.isHomeApp(app));
    }
}
