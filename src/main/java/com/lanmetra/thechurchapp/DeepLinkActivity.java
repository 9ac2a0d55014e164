/*
 * Forwards each incoming deep-link intent to SplashActivity and closes itself.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public final class DeepLinkActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A link delivered to an existing instance is handled the same way as the first one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        // Points the same intent at SplashActivity, keeping its data and extras, so the link
        // arrives unchanged.
        intent.setClass(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Empty holder with a private constructor; only the static field creates it.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
