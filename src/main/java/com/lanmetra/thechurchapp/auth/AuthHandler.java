package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpConnectionOptions;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Signs the user in with one provider. The provider's answer is exchanged at the app's auth URL:
 * POST form "provider={providerId}&access_token=..." (or "code=...", "refresh_token=...") giving
 * an {@link AuthToken} JSON. The end of every attempt is broadcast locally as "authProviderEvent"
 * with extras "eventType" (FINISHED) and "success".
 */
public abstract class AuthHandler {
    public static final String EVENT_TAG = "authProviderEvent";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String providerId = null;
    // Set by AuthManager from the app setup.
    String authUrl = null;
    ApplicationInstance appInstance = null;
    private AuthToken token = null;

    public enum AuthEventType {
        FINISHED
    }

    public abstract void login(Context context);

    protected void login(String oauthQuery) {
        if (authUrl == null) {
            onLoggedIn(false);
            return;
        }

        HttpConnectionOptions options = new HttpConnectionOptions();
        options.method = "POST";
        options.contentType = "application/x-www-form-urlencoded";
        options.body = String.format("provider=%s&%s", providerId, oauthQuery).getBytes(UTF8);
        ServiceLocator.createDownloader(new DownloadCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map<String, String> headers, boolean fromCache) {
                AuthToken newToken = new AuthToken();
                boolean success = !ResponseUtils.isError(statusCode) && data != null && newToken.loadFromJson(new String(data, UTF8));
                if (success) {
                    token = newToken;
                    appInstance.getAppUser().sapToken = newToken.sapToken;
                }
                onLoggedIn(success);
            }

            @Override
            public void onFailure(Exception e) {
                onLoggedIn(false);
            }
        }).download(authUrl, null, options);
    }

    protected void onLoggedIn(boolean success) {
        Intent intent = new Intent(EVENT_TAG);
        intent.putExtra("eventType", AuthEventType.FINISHED);
        intent.putExtra("success", success);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    public AuthToken getToken() {
        return token;
    }

    /**
     * The value of the Authorization header for the held token, or null.
     */
    public String getAuthorizationHeader() {
        if (token == null) {
            return null;
        }
        if (token.authorization != null) {
            return token.authorization;
        }
        return String.format("%s %s", token.tokenType != null ? token.tokenType : "Bearer", token.accessToken);
    }

    /**
     * Asks the auth URL for a fresh token in exchange for the held one.
     */
    public void refresh() {
        if (token == null || token.accessToken == null) {
            onLoggedIn(false);
            return;
        }
        login(String.format("%s=%s", "refresh_token", token.accessToken));
    }
}
