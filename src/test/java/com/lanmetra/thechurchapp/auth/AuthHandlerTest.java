package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.appMenu.AppMenuTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AuthHandlerTest {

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
            final List<Boolean> finished = new ArrayList<>();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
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
            assertNull(facebook.getToken());

            facebook.login("access_token=fb-user-token");
            host.waitFor(() -> finished.size() == 2);
            assertEquals(true, finished.get(1));
            StubServer.Request exchange = last(host, "/auth");
            assertEquals("POST", exchange.method);
            assertEquals("application/x-www-form-urlencoded", exchange.headers.get("Content-type"));
            assertEquals("provider=facebook&access_token=fb-user-token", exchange.body);
            String token = facebook.getToken().accessToken;
            assertTrue(host.server.isIssuedToken(token));
            assertEquals("sap-" + token, ApplicationInstance.getRootInstance().getAppUser().sapToken);
            assertEquals(facebook, ApplicationInstance.getRootInstance().getAuthManager().getCurrentAuthHandler());

            // An upload that needs the user's sign-in carries the token.
            AsyncDataUploader.UploadRequest upload = new AsyncDataUploader.UploadRequest();
            upload.url = host.server.url() + "apps/ECCLESIAHOLLYWOOD/settings";
            upload.body = "{\"settings\":[]}";
            upload.method = "PUT";
            upload.requiresAuth = true;
            upload.authProviderId = "facebook";
            upload.persistent = false;
            AsyncDataUploader.getInstance().queueItem(upload);
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> last(host, "/apps/ECCLESIAHOLLYWOOD/settings") != null);
            assertEquals("Bearer " + token, last(host, "/apps/ECCLESIAHOLLYWOOD/settings").headers.get("Authorization"));
        } finally {
            host.stop();
        }
    }
}
