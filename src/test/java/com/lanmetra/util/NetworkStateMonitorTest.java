/*
 * Drives the app's connection bar through the network states the app reports. network() fakes the
 * system's view by setting the active NetworkInfo and calling every registered NetworkCallback,
 * and settle() advances the main looper in 500 ms steps until the bar shows an expected text. The
 * first test goes online, offline, back online, then to a reachable network whose servers fail
 * (Trying to connect..., with buttons for status, giving, website and downloads), and online
 * again. The second checks that an app whose content failed restarts at SplashActivity when the
 * network returns.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateMonitorTest {

    @Test
    public void theBarShowsOfflineAndTryingToConnectWithItsButtonsThenGoesOnline() throws Exception {
        AppHost host = new AppHost();
        try {
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> main.contentLoaded);
            // Before any change to the network the bar's container is hidden.
            assertEquals(View.GONE, bar(main).getVisibility());

            // The network goes away: after the 2 s the state needs to settle, the bar says so.
            network(false);
            settle(host, main, "Offline");
            // The offline bar shows its text without the row of buttons.
            assertEquals(View.GONE, main.findViewById(R.id.connection_bar_actions).getVisibility());

            // The network is back: the bar goes.
            network(true);
            // Pending work runs first, then 2 s of looper time let the reported state settle
            // before the bar is checked.
            AppHost.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(View.GONE, bar(main).getVisibility());

            // A network whose requests fail, the server's too: the bar is trying, open with its
            // buttons. The main screen's requests finish first, as a late answer would report the
            // internet reachable.
            quiet(host);
            // The URL is kept so the server can be started again on the same port and the expected
            // page URLs built from it.
            String server = host.server.url();
            host.server.stop();
            // The list's feed is at port 1 on the local host, where connecting fails, so both it
            // and the stopped app server fail while the system still reports a network.
            Activity unreachable = host.start(NavigationHandler.CreateHandler("list", "http://127.0.0.1:1/feed.json")
                    .getIntent(RuntimeEnvironment.getApplication()));
            settle(host, unreachable, "Trying to connect...");
            assertEquals(View.VISIBLE, unreachable.findViewById(R.id.connection_bar_actions).getVisibility());
            // The server URL ends in a slash, so paths are appended directly, e.g. server +
            // "status/".
            String app = server + "apps/ECCLESIAHOLLYWOOD/pages/";
            // tap() returns the intent the button started; its data string is the page URL it
            // opens.
            assertEquals(server + "status/", tap(unreachable, R.id.connection_bar_status_button).getDataString());
            assertEquals(app + "give.html", tap(unreachable, R.id.connection_bar_giving_button).getDataString());
            assertEquals(app + "about.html", tap(unreachable, R.id.connection_bar_website_button).getDataString());
            // The downloads button opens an activity by component rather than by URL.
            assertEquals(MediaDownloadsActivity.class.getName(),
                    tap(unreachable, R.id.connection_bar_downloads_button).getComponent().getClassName());
            // Its row folds the buttons away.
            unreachable.findViewById(R.id.connection_bar_row).performClick();
            AppHost.idle();
            assertEquals(View.GONE, unreachable.findViewById(R.id.connection_bar_actions).getVisibility());

            // A request that gets through: online again, and the bar goes.
            host.server.start(Uri.parse(server).getPort());
            Activity list = host.start(NavigationHandler.CreateHandler("list", host.server.url() + "apps/ECCLESIAHOLLYWOOD/feeds/explore.json")
                    .getIntent(RuntimeEnvironment.getApplication()));
            // Each poll advances the looper 500 ms; both activities' bars must hide, so one
            // successful request clears the state for the earlier screen too.
            host.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return bar(list).getVisibility() == View.GONE && bar(unreachable).getVisibility() == View.GONE;
            });
            // The text is read after the bar is hidden: it then says Online.
            assertEquals("Online", ((TextView) list.findViewById(R.id.connection_bar_text)).getText().toString());
        } finally {
            host.stop();
        }
    }

    @Test
    public void anAppWithoutContentStartsAgainWhenTheNetworkComesBack() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /setup gets a minimal app setup and every other path a 500, so the app starts
                // but its content fails to load.
                return request.getPath().endsWith("/setup")
                        ? new MockResponse().setBody("{\"title\":\"Offline\",\"constants\":{}}")
                        : new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        try {
            AppHost host = new AppHost(server.url("/").toString());
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> main.contentLoaded);

            network(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Losing the network must start no activity.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            network(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            // The restart must clear the task, so the old screens are not kept under the new
            // splash screen.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            server.shutdown();
        }
    }

    /** Connects or disconnects the device's network, as the system reports it. */
    public static void network(boolean connected) {
        // The manager's shadow lets the test set what the system reports and reach the callbacks
        // the app registered.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        // The NetworkInfo is Wi-Fi, subtype 0, marked available, with connected or disconnected
        // state in both its detailed and plain form.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The same Network id 1 is used on every call, so onLost and onAvailable refer to one
        // network.
        Network network = ShadowNetwork.newInstance(1);
        // The callbacks are copied first, so a callback that registers or unregisters during the
        // call does not disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            if (connected) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** Waits until the server has had no request for 3 s, their answers delivered. */
    private static void quiet(AppHost host) throws Exception {
        // last[0] holds the request count last seen and last[1] the wall-clock time it changed; an
        // array lets the lambda update them.
        long[] last = {0, System.currentTimeMillis()};
        host.waitFor(() -> {
            long count = host.server.requests().size();
            if (count != last[0]) {
                last[0] = count;
                last[1] = System.currentTimeMillis();
            }
            // The 3 s are real time, not looper time, since the server's requests run outside the
            // looper.
            return System.currentTimeMillis() - last[1] > 3000;
        });
    }

    /** Lets time pass until the activity's connection bar shows the text. */
    private static void settle(AppHost host, Activity activity, String text) throws Exception {
        host.waitFor(() -> {
            // Each poll moves simulated time 500 ms, so a 2 s settling period passes after four
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return bar(activity).getVisibility() == View.VISIBLE
                    && text.equals(((TextView) activity.findViewById(R.id.connection_bar_text)).getText().toString());
        });
    }

    private static View bar(Activity activity) {
        // The bar is the row's parent, so visibility checks cover the whole bar with its buttons.
        return (View) activity.findViewById(R.id.connection_bar_row).getParent();
    }

    private static Intent tap(Activity activity, int button) {
        activity.findViewById(button).performClick();
        AppHost.idle();
        // getNextStartedActivity removes the intent it returns, so each tap reads only the start
        // it caused.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
