/*
 * Drives the side menu of the sample app under Robolectric: the rows served for it and their
 * colours, taps that open screens only after the drawer closes, lock modes beside a screen's own
 * drawer, and the favorites bar and badge. Its public helpers start the app, run the main looper,
 * draw frames, collect visible texts and send touches, and other tests reuse them. Robolectric
 * records started activities instead of launching them, so tests drain the start's intents first,
 * then read the next one each action starts and launch it themselves through the host.
 */
package com.lanmetra.widgets.appMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppMenuTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The sample app's main screen once its favorites are in (the side menu's bars show them). */
    public static MainActivity startApp(final AppHost host) throws Exception {
        // Starts the splash screen and takes the activity it goes on to start as the main screen.
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        // Waits for both the loaded content and a request ending in /favorites, because the side
        // menu's bars show the favorites.
        host.waitFor(() -> main.contentLoaded && host.server.requests().stream().anyMatch(r -> r.path.endsWith("/favorites")));
        settle();
        return main;
    }

    /** Runs the main looper for a while, so that layout passes and animations run. */
    public static void settle() {
        // Advances the paused main looper's clock by 500 ms, running every message that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static DrawerLayout openDrawer(Activity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
        // Opens without animation; settle then lets the layout passes run.
        drawer.openDrawer(Gravity.START, false);
        settle();
        return drawer;
    }

    /**
     * Draws frames of the window for a while, as the system would: a sliding drawer and layout
     * animations move as they are drawn.
     */
    public static void animate(Activity activity) {
        animate(activity.getWindow().getDecorView());
    }

    public static void animate(View window) {
        // Only the side effects of drawing matter, not the pixels, so a 10 by 10 bitmap is enough.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // At most 40 frames of 16 ms, about 640 ms, and it stops early once the view is detached,
        // for example when a dialog has been dismissed.
        for (int i = 0; i < 40 && window.isAttachedToWindow(); i++) {
            // As the renderer does, each frame is drawn at its time.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(canvas);
            // A frame's message: the looper then passes its idle point (idle handlers run).
            new Handler(Looper.getMainLooper()).post(() -> { });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The visible texts under a view, in screen order. */
    public static List<String> texts(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        // A view that is not visible hides its whole subtree, and empty texts are left out.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so a parent's text comes before its children's texts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /** A finger down and up on the view. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, so together they form a single gesture; AppHost.idle
        // then runs what the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    private static int rowColor(ListView list, String title) {
        // Only rows currently laid out as children are searched, so the row must be on screen;
        // otherwise an AssertionError names the missing title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.row_name);
            if (name != null && title.equals(name.getText().toString())) {
                return name.getCurrentTextColor();
            }
        }
        throw new AssertionError("No row " + title);
    }

    private static Intent nextStarted() {
        // Takes the next recorded start intent, or null when none remain, so a loop over it drains
        // them.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aRowTappedInTheDrawerOpensOnceTheDrawerHasClosed() throws Exception {
        MainActivity main = startApp(host);
        while (nextStarted() != null) {
            // the start's own activities
        }
        DrawerLayout drawer = openDrawer(main);

        // The served menu: its icon header, then its rows, in the side menu's colours.
        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        // The served icon header's two texts come first, then the four rows.
        assertEquals(Arrays.asList("Ecclesia Hollywood", "Sundays at 10 am", "Home", "More", "About us", "Ecclesia Youth"), texts(list));
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        int selected = ColorUtil.parseColorOrDefault(palette.primaryAccent);
        int other = ColorUtil.parseColorOrDefault(palette.secondaryAccent);
        // The container uses the palette's primary colour, the selected row primaryAccent and
        // every other row secondaryAccent.
        assertEquals(ColorUtil.parseColorOrDefault(palette.primary), ((ColorDrawable) main.findViewById(R.id.app_menu_container).getBackground()).getColor());
        assertEquals(selected, rowColor(list, "Home"));
        assertEquals(other, rowColor(list, "More"));

        // A tap selects the row at once; the screen opens when the drawer has closed.
        Rows.tap(host, main, "More");
        assertEquals(selected, rowColor(list, "More"));
        assertEquals(other, rowColor(list, "Home"));
        // While the drawer is still open, no screen has been started yet.
        assertNull(nextStarted());
        drawer.closeDrawer(Gravity.START, false);
        AppHost.idle();
        Intent intent = nextStarted();
        assertEquals(FragmentHostActivity.class.getName(), intent.getComponent().getClassName());

        // The screen it opened keeps the row selected in its own side menu.
        BaseActivity more = host.start(Rows.delivered(intent));
        host.waitFor(() -> AppHost.screen(more).contains("Daily devotionals"));
        AppMenu moreMenu = more.getAppMenu();
        // Index 1 is the place of "More" after "Home" among the rows.
        assertEquals(1, moreMenu.getSelectedIndex());
        assertTrue(moreMenu.getDrawerToggle().isDrawerIndicatorEnabled());
        openDrawer(more);
        ListView moreList = (ListView) more.findViewById(R.id.drawer_list);
        assertEquals(selected, rowColor(moreList, "More"));
        assertEquals(other, rowColor(moreList, "Home"));
    }

    @Test
    public void aRowTappedOnAScreenWithoutAnActionBarOpens() throws Exception {
        MainActivity main = startApp(host);
        // Opens the settings feed served by the mock server; follow then yields the screen that
        // was started.
        NavigationHandler.CreateHandler("settings", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/settings.json").navigate(main);
        BaseActivity settings = (BaseActivity) host.follow(main);
        while (nextStarted() != null) {
            // the screens started so far
        }
        // The settings screen has its own toolbar in place of an action bar, so no drawer toggle.
        assertNull(settings.getAppMenu().getDrawerToggle());
        DrawerLayout drawer = openDrawer(settings);
        Rows.tap(host, settings, "More");
        drawer.closeDrawer(Gravity.START, false);
        AppHost.idle();
        Intent intent = nextStarted();
        // Comparing the class name or null makes a missing intent fail as an assertion.
        assertEquals(FragmentHostActivity.class.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    @Test
    public void aScreenWithItsOwnDrawerLocksTheSideMenuWhileItIsOpen() throws Exception {
        Rows.tap(host, Rows.openMore(host), "Daily devotionals");
        Intent intent = nextStarted();
        assertEquals(FullscreenFragmentActivity.class.getName(), intent.getComponent().getClassName());
        final FullscreenFragmentActivity reader = host.start(Rows.delivered(intent));
        // Waits until the reader's own list shows three rows.
        host.waitFor(() -> ((ListView) reader.findViewById(android.R.id.list)).getChildCount() == 3);
        DrawerLayout sideMenu = (DrawerLayout) reader.findViewById(R.id.main_drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, sideMenu.getDrawerLockMode(Gravity.START));

        reader.findViewById(R.id.drawer_menu_button).performClick();
        animate(reader);
        // Opening the screen's own drawer locks the side menu closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, sideMenu.getDrawerLockMode(Gravity.START));

        reader.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        animate(reader);
        // Back closes that drawer and the side menu is unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, sideMenu.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void theBarsShowTheCurrentAppAndTheBadgeAndTheirTapsNavigate() throws Exception {
        MainActivity main = startApp(host);
        while (nextStarted() != null) {
            // the start's own activities
        }
        DrawerLayout drawer = openDrawer(main);

        // The explore bar stays hidden; the favorites bar shows this app, the home of the favorites.
        assertEquals(View.GONE, main.findViewById(R.id.app_menu_explore_bar).getVisibility());
        View favoritesBar = main.findViewById(R.id.app_menu_favorites_bar);
        assertEquals(Arrays.asList("Ecclesia Hollywood"), texts(favoritesBar));
        assertEquals(View.VISIBLE, favoritesBar.findViewById(R.id.home_indicator).getVisibility());
        View badge = main.findViewById(R.id.app_menu_badge_container);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, badge.findViewById(R.id.badge_chevron).getVisibility());

        // The favorites bar goes to this app's home screen and closes the drawer.
        touch(favoritesBar);
        // The intent is read only after the double-tap timeout has passed on the looper, so a tap
        // action held back until then has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ECCLESIAHOLLYWOOD", home.getStringExtra("appKey"));
        animate(main);
        assertTrue(!drawer.isDrawerOpen(Gravity.START));

        // The badge opens the vendor's page outside the app.
        openDrawer(main);
        touch(badge);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The badge starts a view intent for the server's vendor page, not an activity of the app.
        assertEquals(host.server.url() + "pi/app-badge/vendor", page.getDataString());
        // A single tap starts exactly one intent.
        assertNull(nextStarted());

        // Five quick taps on a bar open the debug screen.
        for (int i = 0; i < 4; i++) {
            // No looper time passes between these touches apart from AppHost.idle.
            touch(badge);
        }
        assertEquals(DebugActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
