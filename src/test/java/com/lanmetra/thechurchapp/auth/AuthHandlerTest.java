/*
 * Tests sign-in through AuthHandler. The first test logs in with the root ApplicationInstance's
 * facebook handler against AppHost's stub server, listening on LocalBroadcastManager for FINISHED
 * events. It then checks the form-encoded token exchange at /auth, the stored app token and sap
 * token, and the Bearer header on an upload that needs sign-in. The second test builds its own
 * MockWebServer app whose favorites endpoint refuses every change. Adding a favourite after
 * sign-in therefore leads to a refresh-token exchange, a second refused attempt and finally
 * AuthActivity for the provider, which opens the Facebook SDK's login screen; the order of the
 * POSTs sent to the server is asserted exactly.
 */
package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookActivity;
import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoriteType;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesState;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.appMenu.AppMenuTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AuthHandlerTest {

    /**
     * Scans every request the stub server recorded and keeps the latest one whose path matches
     * exactly, or returns null if none does.
     */
    private static StubServer.Request last(AppHost host, String path) {
        StubServer.Request found = null;
        for (StubServer.Request request : host.server.requests()) {
            if (request.path.equals(path)) {
                found = request;
            }
        }
        return found;
    }

    @Test
    public void theProvidersTokenIsExchangedForTheAppsTokenThatUploadsNeedingAuthCarry() throws Exception {
        AppHost host = new AppHost();
        try {
            AppMenuTest.startApp(host);
            // Success flags from FINISHED auth events, in order of arrival.
            final List<Boolean> finished = new ArrayList<>();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Compared by identity, which works because the event type is an enum
                    // constant.
                    if (intent.getSerializableExtra("eventType") == AuthHandler.AuthEventType.FINISHED) {
                        finished.add(intent.getBooleanExtra("success", false));
                    }
                }
            }, new IntentFilter(AuthHandler.EVENT_TAG));

            // The sample app signs in with Facebook; its SDK hands over the user's access token.
            // An answer the server refuses signs nobody in.
            final AuthHandler facebook = ApplicationInstance.getRootInstance().getAuthManager().getAuthHandler("facebook");
            facebook.login("access_token=");
            host.waitFor(() -> finished.size() == 1);
            assertEquals(false, finished.get(0));
            // A failed login leaves the handler without a token.
            assertNull(facebook.getToken());

            facebook.login("access_token=fb-user-token");
            host.waitFor(() -> finished.size() == 2);
            assertEquals(true, finished.get(1));
            StubServer.Request exchange = last(host, "/auth");
            assertEquals("POST", exchange.method);
            assertEquals("application/x-www-form-urlencoded", exchange.headers.get("Content-type"));
            // The provider id and the SDK's token are sent together as one form body.
            assertEquals("provider=facebook&access_token=fb-user-token", exchange.body);
            String token = facebook.getToken().accessToken;
            // The access token kept is the one the stub server issued, not the provider's token.
            assertTrue(host.server.isIssuedToken(token));
            // The app user's sapToken here is "sap-" followed by the access token.
            assertEquals("sap-" + token, ApplicationInstance.getRootInstance().getAppUser().sapToken);
            // A successful login also makes facebook the current auth handler.
            assertEquals(facebook, ApplicationInstance.getRootInstance().getAuthManager().getCurrentAuthHandler());

            // An upload that needs the user's sign-in carries the token.
            AsyncDataUploader.UploadRequest upload = new AsyncDataUploader.UploadRequest();
            upload.url = host.server.url() + "apps/ECCLESIAHOLLYWOOD/settings";
            upload.body = "{\"settings\":[]}";
            upload.method = "PUT";
            // requiresAuth together with authProviderId tells the uploader whose token to attach.
            upload.requiresAuth = true;
            upload.authProviderId = "facebook";
            upload.persistent = false;
            AsyncDataUploader.getInstance().queueItem(upload);
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> last(host, "/apps/ECCLESIAHOLLYWOOD/settings") != null);
            // The token travels in the Authorization header with the Bearer scheme.
            assertEquals("Bearer " + token, last(host, "/apps/ECCLESIAHOLLYWOOD/settings").headers.get("Authorization"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void aTokenTheServerNoLongerTakesAsksTheUserToSignInAgain() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // The base URL is read after start so the setup response can point favorites and auth back
        // at this same server.
        final String base = server.url("/").toString();
        // Counts GET requests to favorites so that the test can wait for the first list load.
        final AtomicInteger listed = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.endsWith("/setup")) {
                    // The setup names this server's favorites and auth URLs and offers facebook as
                    // the only provider.
                    return new MockResponse().setBody("{\"title\":\"Ecclesia Hollywood\",\"favorites_url\":\"" + base + "favorites\","
                            + "\"auth_url\":\"" + base + "auth\",\"auth_providers\":[\"facebook\"]}");
                } else if (path.endsWith("/structure")) {
                    // A one-tab XML structure is enough for the app to finish loading.
                    return new MockResponse().setBody("<structure><tabs><tab><name>About</name><handlerandroid>internalBrowser</handlerandroid>"
                            + "<linkandroid>" + base + "about.html</linkandroid></tab></tabs></structure>");
                } else if (path.equals("/auth")) {
                    // Every exchange, whether first login or refresh, gets the same user-token
                    // back.
                    return new MockResponse().setBody("{\"access_token\":\"user-token\",\"token_type\":\"Bearer\"}");
                } else if (path.startsWith("/favorites")) {
                    // The list is open to all; changes are refused, whatever the token.
                    return "GET".equals(request.getMethod()) && listed.incrementAndGet() > 0 ? new MockResponse().setBody("{\"items\":[]}") : new MockResponse().setResponseCode(401);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        try {
            AppHost host = new AppHost(base);
            host.follow(host.start(SplashActivity.class));
            final FavoritesHandler apps = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
            // Waits for the first favorites list and for the handler to be ready before anything
            // is added.
            host.waitFor(() -> listed.get() == 1 && apps.state == FavoritesState.READY_FOR_ACTION);
            final AuthHandler facebook = ApplicationInstance.getRootInstance().getAuthManager().getAuthHandler("facebook");
            facebook.login("access_token=fb-user-token");
            // Login is finished once the handler holds a token.
            host.waitFor(() -> facebook.getToken() != null);
            // Drains the activities started while the app loaded, so the next one found is the
            // sign-in screen.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // the start's own activities
            }

            // Refused, the token is refreshed and the change tried again; refused again, the
            // user is asked to sign in with the provider.
            apps.add(new AppHandler("ECCLESIAYOUTH"));
            // peek leaves the intent in place for the get that follows.
            host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
            assertEquals("facebook", signIn.getStringExtra(AuthActivity.EXTRA_PROVIDER_ID));
            // AuthActivity runs the provider's login: the SDK's login screen.
            host.start(signIn);
            assertEquals(FacebookActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            List<String> calls = new ArrayList<>();
            // Takes each recorded request once and keeps only the POSTs, in the order the server
            // received them.
            for (int i = server.getRequestCount(); i > 0; i--) {
                RecordedRequest request = server.takeRequest();
                if (request.getMethod().equals("POST")) {
                    calls.add(request.getPath() + " " + request.getBody().readUtf8());
                }
            }
            // The expected order is: first exchange, refused change, refresh with the stored
            // user-token, then the refused retry, with no further POST before the sign-in screen.
            assertEquals(Arrays.asList("/auth provider=facebook&access_token=fb-user-token",
                    "/favorites {\"type\":\"app\",\"resource_id\":\"ECCLESIAYOUTH\",\"is_home\":false}",
                    "/auth provider=facebook&refresh_token=user-token",
                    "/favorites {\"type\":\"app\",\"resource_id\":\"ECCLESIAYOUTH\",\"is_home\":false}"), calls);
        } finally {
            server.shutdown();
        }
    }
}
