package com.lanmetra.thechurchapp.auth;

import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * The auth handlers of one app, one per provider its setup lists ("facebook", "google").
 */
public class AuthManager {
    private final ApplicationInstance appInstance;
    private final ArrayList<AuthHandler> authHandlers = new ArrayList<>();

    public AuthManager(ApplicationInstance appInstance) {
        this.appInstance = appInstance;
    }

    /**
     * Unknown provider ids are skipped. A handler kept from an earlier setup keeps its token.
     */
    public void setProviders(List<String> providerIds, String authUrl) {
        ArrayList<AuthHandler> handlers = new ArrayList<>();
        for (String providerId : providerIds) {
            AuthHandler handler = getAuthHandler(providerId);
            if (handler == null) {
                if ("facebook".equalsIgnoreCase(providerId)) {
                    handler = new FacebookAuthHandler();
                } else if ("google".equalsIgnoreCase(providerId)) {
                    handler = new GoogleAuthHandler();
                } else {
                    continue;
                }
                handler.providerId = providerId;
                handler.appInstance = appInstance;
            }
            handler.authUrl = authUrl;
            handlers.add(handler);
        }
        authHandlers.clear();
        authHandlers.addAll(handlers);
    }

    public List<AuthHandler> getAuthHandlers() {
        return authHandlers;
    }

    /**
     * The app's first provider, or null when it has none.
     */
    public AuthHandler getAuthHandler() {
        return authHandlers.isEmpty() ? null : authHandlers.get(0);
    }

    public AuthHandler getAuthHandler(String providerId) {
        for (AuthHandler handler : authHandlers) {
            if (handler.providerId.equals(providerId)) {
                return handler;
            }
        }
        return null;
    }

    /**
     * The provider the user is signed in with, or null.
     */
    public AuthHandler getCurrentAuthHandler() {
        for (AuthHandler handler : authHandlers) {
            if (handler.getToken() != null) {
                return handler;
            }
        }
        return null;
    }
}
