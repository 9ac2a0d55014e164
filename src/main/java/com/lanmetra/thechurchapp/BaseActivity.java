/*
 * Base activity that tracks its own destroyed state for older platforms and sets the text of a
 * fading title view in the action bar layout.
 */
package com.lanmetra.thechurchapp;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.lanmetra.thechurchapp.api.MessageReceiver;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

public class BaseActivity extends AppCompatActivity implements MessageReceiver {

    private boolean destroyed = false;

    public boolean isActive() {
        return !isFinishing() && !isDestroyedCompat();
    }

    public boolean isDestroyedCompat() {
        // isDestroyed is not available before API 17, so older versions fall back to the flag set
        // in onDestroy.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : destroyed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Set before super, so the flag is already true while the superclass teardown runs.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Stays null unless a subclass creates a menu.
     */
    protected AppMenu appMenu = null;

    public AppMenu getAppMenu() {
        return appMenu;
    }

    @Override
    public void setActionBarTitle(String title) {
        FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);
        // Layouts without the title view ignore the call.
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
