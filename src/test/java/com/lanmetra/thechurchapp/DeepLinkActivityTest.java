/*
 * Checks that app links open their handler in MainActivity. A direct link with handler=list and a
 * feed path ends with the Sermons tab selected. A short link on a separate HTTPS MockWebServer is
 * resolved by one HEAD request; the X-Sap-Short-Url header of the response holds the app link,
 * which selects the Listen tab and lands in ShortLinkCache. The HTTPS server uses a localhost
 * certificate loaded from a test resource and installed as HttpsURLConnection's default socket
 * factory. setUp saves the previous default, and tearDown restores it before stopping the AppHost.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanmetra.util.http.ShortLinkCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkActivityTest {
    private AppHost host;
    /**
     * HttpsURLConnection's default factory is JVM-wide, so the one found before the test is kept
     * here to be put back afterwards.
     */
    private SSLSocketFactory systemSockets;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
        host.stop();
    }

    /** Host part: an https server for short links, with a certificate for localhost that this machine trusts. */
    private static SSLContext localhostTls() throws Exception {
        // One PKCS12 store from the classpath initialises both the key managers, which give the
        // server its identity, and the trust managers, which decide what client connections
        // accept.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = DeepLinkActivityTest.class.getResourceAsStream("/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider pick its default source.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * Meant to be polled inside waitFor: each call first moves the main looper's clock forward,
     * then looks for the tab's row marked selected in the screen dump.
     */
    private static boolean selected(Activity activity, String tab) {
        // Queued handlers wait 200 ms for a loaded MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return AppHost.screen(activity).contains("tab: " + tab + " (selected)");
    }

    @Test
    public void linksOpenTheirHandlersAndShortLinksResolveThroughTheirHeader() throws Exception {
        // A link names its handler and feed; the app starts and opens it (here a tab of the app).
        final Activity main = host.follow(host.start(Churches.link(
                "https://localhost/open?handler=list&url=apps/ECCLESIAHOLLYWOOD/feeds/sermons.json")));
        assertTrue(main instanceof MainActivity);
        // The && short-circuits, so selected() only idles the looper once MainActivity reports its
        // content loaded.
        host.waitFor(() -> ((MainActivity) main).contentLoaded && selected(main, "Sermons"));

        // A short link: a HEAD answered with X-Sap-Short-Url, whose text is the app link.
        SSLContext tls = localhostTls();
        // From here on, HttpsURLConnection connections use the localhost context and accept the
        // mock server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        MockWebServer shortLinks = new MockWebServer();
        // false: the server speaks TLS directly rather than behind a proxy CONNECT tunnel.
        shortLinks.useHttps(tls.getSocketFactory(), false);
        // Only one response is queued, so the short link must resolve with a single request; the
        // header points at the stub server's links/listen path.
        shortLinks.enqueue(new MockResponse().setHeader("X-Sap-Short-Url", host.server.url() + "links/listen"));
        shortLinks.start();
        try {
            String shortLink = shortLinks.url("/s/listen").toString();
            final Activity resumed = host.follow(host.start(Churches.link(shortLink)));
            assertTrue(resumed instanceof MainActivity);
            host.waitFor(() -> ((MainActivity) resumed).contentLoaded && selected(resumed, "Listen"));
            // The recorded request shows the short link was resolved with HEAD.
            assertTrue("HEAD".equals(shortLinks.takeRequest().getMethod()));
            assertTrue(ShortLinkCache.contains(host.server.url() + "links/listen"));
        } finally {
            // Runs in finally, so the server's port is released even when an assertion above
            // fails.
            shortLinks.shutdown();
        }
    }
}
