/*
 * Looks up the AuthHandler for the provider id in the launch intent, first in the current app's
 * AuthManager and then in the root app's, and starts its login with this activity as the context.
 * The activity listens for the local broadcast that AuthHandler.onLoggedIn sends and finishes on
 * it. Activity results go first to activityResultListener and reach the superclass only when no
 * listener is set or the listener declines them.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.lanmetra.util.ApplicationInstance;

/**
 * Hosts a provider login: starts the login of the provider named by the extra "authProviderId"
 * (current app first, then the root app), hands activity results to the handler and closes when
 * the attempt is finished.
 */
public class AuthActivity extends AppCompatActivity {
    public static final String EXTRA_PROVIDER_ID = "authProviderId";

    /**
     * Package-private, so only classes in this package can set it; while it is null every result
     * goes straight to the superclass.
     */
    ActivityResultListener activityResultListener = null;

    /**
     * Returning true marks the result as consumed, which keeps it from the superclass.
     */
    public interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Finishes on any broadcast with AuthHandler's tag, whatever its success extra says, so a
     * failed login also closes the activity.
     */
    private final BroadcastReceiver loginFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before login starts, so a handler that reports at once is still heard; for
        // example AuthHandler.login(String) broadcasts failure immediately when authUrl is null.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginFinishedReceiver, new IntentFilter(AuthHandler.EVENT_TAG));

        // Only on first creation: after recreation the login is already under way and must not
        // start a second time.
        if (savedInstanceState == null) {
            String providerId = getIntent().getStringExtra(EXTRA_PROVIDER_ID);
            AuthHandler handler = ApplicationInstance.getCurrentInstance().getAuthManager().getAuthHandler(providerId);
            if (handler == null) {
                handler = ApplicationInstance.getRootInstance().getAuthManager().getAuthHandler(providerId);
            }
            // The provider is unknown to both apps; no broadcast will ever arrive, so the activity
            // closes itself.
            if (handler == null) {
                finish();
                return;
            }
            handler.login(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would keep holding this
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFinishedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultListener == null || !activityResultListener.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
