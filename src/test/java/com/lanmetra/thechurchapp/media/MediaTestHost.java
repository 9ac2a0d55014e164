package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.table.PlainTableViewTest;
import com.lanmetra.util.PlayerState;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for media: Robolectric's MediaPlayer plays nothing by itself, so the served
 * silence.wav, prayer.wav and sermon.mp4 (2 s each), fetched or downloaded, are made known to it; other
 * sources fail to load.
 * Also opens the sample app's Listen tab.
 */
public class MediaTestHost {
    public static final int DURATION_MS = 2000;

    /** The MediaPlayer made last (each load makes one). */
    public static MediaPlayer player;

    public static void servesMedia() {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            return source != null && (source.endsWith(".wav") || source.endsWith("sermon.mp4")) ? new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0) : null;
        });
    }

    /** Starts the app, selects the Listen tab and waits until its first track plays. */
    public static MainActivity openListenTab(AppHost host) throws Exception {
        servesMedia();
        final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
        host.waitFor(() -> main.contentLoaded);
        main.getSupportActionBar().getTabAt(2).select();
        host.waitFor(() -> MediaPlaybackController.getInstance().getState() == PlayerState.Started);
        return main;
    }

    /**
     * Starts the app and plays the audio of the sermon page (Sermons, Explore, Sunday sermon),
     * which has sharing data; returns the player screen once it plays.
     */
    public static Activity playSermon(AppHost host) throws Exception {
        servesMedia();
        MainActivity main = PlainTableViewTest.openSermons(host);
        PlainTableViewTest.tapRow(host, main, "Explore");
        Activity explore = host.follow(main);
        PlainTableViewTest.tapRow(host, explore, "Sunday sermon");
        final Activity detail = host.follow(explore);
        host.waitFor(() -> detail.findViewById(R.id.media_detail_play_audio) != null
                && detail.findViewById(R.id.media_detail_play_audio).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.media_detail_play_audio).performClick();
        Activity player = host.follow(detail);
        host.waitFor(() -> MediaPlaybackController.getInstance().getState() == PlayerState.Started);
        return player;
    }

    /** What the last MediaPlayer plays (a URL or a file path). */
    public static String source() {
        return ReflectionHelpers.getField(Shadows.shadowOf(player).getDataSource(), "dataSource");
    }

    /** The network has delivered the whole of the playing media. */
    public static void buffered() {
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, 100);
    }

    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f);
        AppHost.idle();
    }

    /** Presses the view for ms, then lifts the finger. */
    public static void hold(View view, long ms) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f);
        play(ms);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f);
        AppHost.idle();
    }

    public static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the row of the sheet showing (an ActionMenu, the playlist) whose text is text. */
    public static void pick(String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("no sheet showing", sheet != null && sheet.isShowing());
        ListView list = findList(sheet.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A row of the sheet showing, as its list makes it. */
    public static View sheetRow(int position) {
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts a view and its children show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Lets the clock (and with it the players) run on. */
    public static void play(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
