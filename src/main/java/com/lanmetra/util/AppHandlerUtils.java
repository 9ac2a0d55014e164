/*
 * Registers and unregisters an app for push notifications by queuing an upload to the app's push
 * token URL through AsyncDataUploader. The body carries the app key, a device token made once and
 * kept in preferences, and the platform. Only a successful upload writes the registered flag,
 * under a preference key built from the upper-cased app key. A failed request leaves the earlier
 * state, so the next enable or disable sends again.
 */
package com.lanmetra.util;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;

import java.util.UUID;

/**
 * Push notifications per app. Push delivery is a stand-in: the device token is kept in the
 * preference "PushDeviceToken" and registration posts it to the app's push token URL
 * ({"appkey", "token", "platform"}; DELETE on unregister). The registered state is kept in the
 * preferences per app key.
 */
public class AppHandlerUtils {
    private static final String PREF_DEVICE_TOKEN = "PushDeviceToken";

    private static String getRegisteredKey(AppHandler appHandler) {
        // Example: app key "abc" gives "push_registered_ABC"; a null key gives "push_registered_",
        // which all keyless apps share.
        return String.format("push_registered_%s", appHandler.appKey != null ? appHandler.appKey.toUpperCase() : "");
    }

    public static void enablePushNotifications(AppHandler appHandler) {
        enableNotifications(appHandler);
    }

    public static void enableNotifications(AppHandler appHandler) {
        // Nothing is sent when the app is already registered or does not support push.
        if (!isPushRegistered(appHandler) && appHandler.supportsPushNotifications()) {
            registerForPush(appHandler);
        }
    }

    public static void disableNotifications(AppHandler appHandler) {
        if (isPushRegistered(appHandler)) {
            // DELETE is sent with registered false, so success clears the flag.
            sendRegistration(appHandler, "DELETE", false);
        }
    }

    public static boolean isPushRegistered(AppHandler appHandler) {
        return TheChurchApp.getPreferences().getBoolean(getRegisteredKey(appHandler), false);
    }

    public static void registerForPush(AppHandler appHandler) {
        sendRegistration(appHandler, "POST", true);
    }

    private static void sendRegistration(final AppHandler appHandler, String method, final boolean registered) {
        // Without a push token URL nothing is sent and the flag stays as it was.
        if (appHandler.getPushTokenUrl() == null) {
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("appkey", appHandler.appKey);
        body.addProperty("token", getDeviceToken());
        body.addProperty("platform", "android");

        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.name = "PushRegistration_" + appHandler.appKey;
        request.url = appHandler.getPushTokenUrl();
        request.method = method;
        request.body = body.toString();
        request.persistent = false;
        request.listener = new AsyncDataUploader.UploadRequest.UploadListener() {
            @Override
            public void onQueueItemComplete(AsyncDataUploader.UploadRequest item, byte[] result) {
                // Stores the state this request aimed for; a failure leaves the flag as it was.
                TheChurchApp.getPreferences().edit().putBoolean(getRegisteredKey(appHandler), registered).apply();
            }

            @Override
            public void onQueueItemFailed(AsyncDataUploader.UploadRequest item, byte[] result) {
            }
        };
        AsyncDataUploader.getInstance().queueItem(request);
        AsyncDataUploader.transmitQueuedItems();
    }

    /**
     * The stand-in device token, made once per install.
     */
    private static String getDeviceToken() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        String token = preferences.getString(PREF_DEVICE_TOKEN, null);
        if (token == null) {
            // Made as a random UUID on first use and saved, so later requests send the same token.
            token = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_DEVICE_TOKEN, token).apply();
        }
        return token;
    }
}
