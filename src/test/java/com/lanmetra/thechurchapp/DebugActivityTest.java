/*
 * Drives the sample app from SplashActivity into MainActivity through AppHost. It checks that five
 * quick taps on the side menu's badge start only DebugActivity, and that its screen lists the app
 * key and the stub server's URL. It then checks that the copy and email buttons hand
 * ApiConfig.getDebugText() on: to the clipboard through ClipboardActivity, and to a plain-text
 * send chooser. Each test gets a fresh AppHost in setUp and stops it in tearDown, so no host state
 * carries into the next test.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DebugActivityTest {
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
     * Sends a press and a release at (1,1) with the same timestamp, so the tap goes through the
     * view's touch handling rather than calling its click listener directly.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void multiTapInTheSideMenuShowsDebugInfoToCopyOrEmail() throws Exception {
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        // Drains the intents already started on the way to MainActivity, so the later
        // getNextStartedActivity calls see only what the badge taps start; the empty body is all
        // the loop needs.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the start's own activities
        }
        View badge = main.findViewById(R.id.app_menu_badge_container);
        // Five taps in a row, with no looper idling between them.
        for (int i = 0; i < 5; i++) {
            tap(badge);
        }
        // The debug screen is all that starts: no tap does the badge's single-tap action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The looper has run a second of queued work first, so this and the null check below see
        // every start the taps caused.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity debug = host.start(started);
        List<String> screen = AppHost.screen(debug);
        // The screen dump is the failure message, so a failing run shows what was on screen.
        assertTrue(screen.toString(), screen.contains("App Key") && screen.contains(ApiConfig.APP_KEY));
        assertTrue(screen.toString(), screen.contains("Server") && screen.contains(host.server.url()));
        // Read before any button is pressed; the clipboard text, the toast and the email body must
        // all match it exactly.
        String text = ApiConfig.getDebugText();

        // The copy button is looked up inside the first button grid and the email button inside
        // the second.
        debug.findViewById(R.id.debugOverlay_buttonGrid1).findViewById(R.id.debugCopy).performClick();
        // Copying passes through a separate ClipboardActivity, which is followed here and must
        // already be finishing.
        Activity clipboard = host.follow(debug);
        assertTrue(clipboard instanceof ClipboardActivity);
        assertTrue(clipboard.isFinishing());
        ClipboardManager manager = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, manager.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast repeats the whole debug text after "Copied ".
        assertEquals("Copied " + text, ShadowToast.getTextOfLatestToast());

        debug.findViewById(R.id.debugOverlay_buttonGrid2).findViewById(R.id.debugEmail).performClick();
        // The email button starts a chooser, and the ACTION_SEND intent it wraps is read back from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("App Debug Menu", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
