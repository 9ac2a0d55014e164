package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.ServiceLocator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's part for the start command and the tests: serves the sample content with the
 * stub server, points ApiConfig at it, starts activities the way the system would (following the
 * intents the app starts) and reads what a screen shows.
 */
public class AppHost {
    public final StubServer server;
    public final List<Activity> started = new ArrayList<>();

    public AppHost() throws Exception {
        this(0);
    }

    /** Serves the sample content on the port (0: any free one). */
    public AppHost(int port) throws Exception {
        server = new StubServer(new File("stubs/server/content"));
        server.start(port);
        boot(server.url());
    }

    /** Points the app at another server (e.g. a MockWebServer). */
    public AppHost(String serverUrl) {
        server = null;
        boot(serverUrl);
    }

    private static void boot(String serverUrl) {
        // A new process: no app loaded yet, nothing pending.
        ServiceLocator.INSTANCE = new ServiceLocator();
        TheChurchApp.pendingSapHandlers.clear();
        // Its upload queue (a send left running by the last process would hold it) and its
        // downloads library are read anew.
        ReflectionHelpers.setStaticField(AsyncDataUploader.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistLibrary.class, "items", null);
        ApiConfig.setServerUrl(serverUrl);
        // As the system does, a bind to the playback service creates it and hands over its binder.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class), service.onBind(new Intent()));
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts an activity from an intent as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller.get());
        idle();
        return controller.get();
    }

    public <T extends Activity> T start(Class<T> cls) throws ClassNotFoundException {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Follows the activities the app started, one after the other; returns the last one. */
    public Activity follow(Activity from) throws ClassNotFoundException {
        Activity current = from;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue;
            }
            current = start(next);
        }
        return current;
    }

    /** Runs the main looper until the condition holds (network callbacks arrive there). */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Whether the server was asked for the path. */
    public boolean requested(String path) {
        for (StubServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action-bar title and tabs, then every visible text of the content, in screen order. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null && bar.isShowing()) {
                View custom = bar.getCustomView();
                CharSequence title = custom instanceof TextView ? ((TextView) custom).getText() : bar.getTitle();
                lines.add("title: " + title);
                for (int i = 0; i < bar.getTabCount(); i++) {
                    lines.add("tab: " + bar.getTabAt(i).getText() + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
                }
            }
        }
        collect(activity.findViewById(android.R.id.content), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                lines.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
