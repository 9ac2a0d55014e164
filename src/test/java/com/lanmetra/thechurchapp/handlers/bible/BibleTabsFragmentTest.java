/*
 * Robolectric tests of the Bible picker, opened by tapping the action-bar title while the Bible
 * tab shows John 3. openPicker starts the splash screen, follows it to MainActivity and selects
 * the Bible tab. It then stands in for the page's title script so that the current chapter is John
 * 3, taps the title, follows the picker and pauses main by hand. list, topList, rows and row read
 * the picker's topmost visible list as row texts. tap clicks a row by its text, and backToBible
 * resumes main after a final pick, much as the system would. The tests pick a book, a chapter and
 * a translation, then check the URL the Bible WebView loads and the title.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * The Bible picker of the sample app, opened from the title of the Bible tab: books, chapters and
 * translations from the stub server, and the text the Bible tab loads after a pick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BibleTabsFragmentTest {
    private AppHost host;
    private MainActivity main;
    private WebView webView;
    private FragmentActivity picker;

    @Before
    public void openPicker() throws Exception {
        host = new AppHost();
        // The splash screen forwards to MainActivity, whose content must load before tabs can be
        // selected.
        main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        // Tab index 4 is the Bible tab; the wait below ends once its WebView exists and has loaded
        // a URL.
        main.getSupportActionBar().getTabAt(4).select();
        host.waitFor(() -> main.findViewById(R.id.bible_webview) != null
                && shadowOf((WebView) main.findViewById(R.id.bible_webview)).getLastLoadedUrl() != null);
        webView = (WebView) main.findViewById(R.id.bible_webview);
        // The page's title script answers.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fcbhbible:newchapter:John:3");

        main.findViewById(R.id.actionbar_title).performClick();
        picker = (FragmentActivity) host.follow(main);
        // main is paused here, which lets the resume in backToBible bring the Bible tab back as
        // the system would.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        AppHost.idle();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The list of the picker's topmost list screen, once it has rows. */
    private ListView list() throws Exception {
        // Waits for a list with at least one row, because rows arrive from the stub server after
        // the screen appears, then looks the list up again.
        host.waitFor(() -> {
            ListView list = topList();
            return list != null && list.getCount() > 0;
        });
        return topList();
    }

    private ListView topList() {
        // In drawing order: a screen, then the tab contents inside it.
        List<Fragment> fragments = new ArrayList<>();
        for (Fragment screen : picker.getSupportFragmentManager().getFragments()) {
            fragments.add(screen);
            fragments.addAll(screen.getChildFragmentManager().getFragments());
        }
        // Scanning from the end finds the last-drawn visible fragment with a list, which is the
        // screen on top.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible() && fragments.get(i).getView() != null) {
                View list = fragments.get(i).getView().findViewById(android.R.id.list);
                if (list != null) {
                    return (ListView) list;
                }
            }
        }
        return null;
    }

    /** Each row's visible text, with " *" when its current-item indicator is marked. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds every row fresh, including rows that are off
            // screen.
            rows.add(row(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Hidden views give nothing, TextViews give their text, and ImageViews give " *" only when
     * drawn from bible_menu_item_selected. Groups join their children in order, so a row with the
     * text "John" and a marked indicator reads "John *".
     */
    private static String row(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ImageView) {
            return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.bible_menu_item_selected ? " *" : "";
        }
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += row(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }

    private static void tap(ListView list, String rowText) {
        // rowText must match exactly what rows produces, including any " *" marker.
        int position = rows(list).indexOf(rowText);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** As the system does when the picker finishes: the Bible tab comes back. */
    private void backToBible() {
        // The final pick must have finished the picker before main is resumed.
        assertTrue(picker.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // One second on the main looper lets delayed work, such as the title's fade, complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void titleOpensPickerWithBooksAndTranslations() throws Exception {
        assertTrue(picker instanceof FragmentHostActivity);
        assertEquals(Arrays.asList("title: John", "Books", "Translations"), AppHost.screen(picker).subList(0, 3));
        TabHost tabs = (TabHost) picker.findViewById(android.R.id.tabhost);
        assertEquals("Books", tabs.getCurrentTabTag());
    }

    @Test
    public void pickBook() throws Exception {
        // John is marked because of the chapter reported in openPicker.
        assertEquals(Arrays.asList("Mark", "John *"), rows(list()));

        tap(list(), "Mark");
        // Another book starts at chapter 1.
        assertEquals(Arrays.asList("1 *", "2", "3"), rows(list()));
        assertEquals("title: Mark", AppHost.screen(picker).get(0));
        assertTrue(host.server.requests().toString().contains("GET /bible/chapters/ENG/WEB/Mark.json"));
    }

    @Test
    public void pickChapter() throws Exception {
        tap(list(), "John *");
        // Chapter 3 is marked, carried over from the John 3 that the title script reported.
        assertEquals(Arrays.asList("1", "2", "3 *", "4"), rows(list()));

        tap(list(), "4");
        backToBible();
        // The URL combines language, translation, book and chapter: ENG, WEB, John and the picked
        // chapter 4.
        assertEquals(host.server.url() + "bible/auto/ENG/WEB/John/4", shadowOf(webView).getLastLoadedUrl());
        assertEquals("title: John 4", AppHost.screen(main).get(0));
    }

    @Test
    public void pickTranslation() throws Exception {
        ((TabHost) picker.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        AppHost.idle();
        // Language names head sections of their translations, and the current WEB translation is
        // marked.
        assertEquals(Arrays.asList("English", "World English Bible *", "King James Version", "Español", "Reina Valera 1909"),
                rows(list()));

        tap(list(), "English");
        // Tapping a language heading leaves the picker open; only a translation row finishes it.
        assertFalse(picker.isFinishing());
        tap(list(), "King James Version");
        backToBible();
        // The translation changes to KJV while the book and chapter stay at John 3.
        assertEquals(host.server.url() + "bible/auto/ENG/KJV/John/3", shadowOf(webView).getLastLoadedUrl());
    }
}
