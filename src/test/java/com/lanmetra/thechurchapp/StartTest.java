package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashReachesMainWithTheServedTabs() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity activity = host.follow(host.start(SplashActivity.class));
            final MainActivity main = (MainActivity) activity;
            host.waitFor(() -> main.contentLoaded && AppHost.screen(main).contains("Christmas Eve services"));

            List<String> screen = AppHost.screen(main);
            assertTrue(screen.containsAll(Arrays.asList("tab: News (selected)", "tab: Sermons", "tab: Listen", "tab: About", "tab: Bible")));
            assertEquals(5, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
            assertTrue(screen.contains("title: Ecclesia Hollywood News"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aFailedStructureGivesPlaceholderPages() throws Exception {
        MockWebServer server = serverAnswering(new MockResponse().setBody("{\"title\":\"Offline\",\"constants\":{\"website_url\":\"x\"}}"));
        try {
            AppHost host = new AppHost(server.url("/").toString());
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> main.contentLoaded);
            assertEquals(4, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aSetupThatNeverAnswersKeepsTheSplash() throws Exception {
        MockWebServer server = serverAnswering(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        try {
            AppHost host = new AppHost(server.url("/").toString());
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> server.getRequestCount() > 0);
            Thread.sleep(300);
            AppHost.idle();
            assertTrue(!main.contentLoaded && main.findViewById(R.id.viewPager) == null && !main.isFinishing());
        } finally {
            server.shutdown();
        }
    }

    /** Answers setup with the given response and everything else with 500. */
    private static MockWebServer serverAnswering(final MockResponse setup) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().endsWith("/setup") ? setup : new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        return server;
    }

    @Test
    @Config(qualifiers = "television")
    public void anUnsupportedDeviceGetsThePhoneOnlyError() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity error = host.follow(host.start(SplashActivity.class));
            assertEquals(ErrorActivity.class, error.getClass());
            String text = ((TextView) error.findViewById(R.id.error_text)).getText().toString();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_phoneonly), text);
        } finally {
            host.stop();
        }
    }
}
