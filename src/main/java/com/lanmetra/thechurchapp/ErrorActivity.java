/*
 * Screen that hosts an ErrorFragment and passes it the launching intent's extras as arguments.
 * onCreate decides once whether the action bar, the app menu and the now-playing button appear,
 * using the current instance's showTopBar option and two boolean extras. It calls
 * TheChurchApp.onActivityResume on resume and TheChurchApp.onAppBackground on pause.
 */
package com.lanmetra.thechurchapp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.widgets.appMenu.AppMenu;

public class ErrorActivity extends BaseActivity {

    private ErrorFragment contentFragment = null;
    private boolean       showNowPlayingButton = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!DeviceUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.fragment_host_activity);
        
        TheChurchApp.resumeSession(this);

        ActionBar supportActionBar = getSupportActionBar();
        boolean    showTopBar      = ApplicationInstance.getCurrentInstance().displayOptions.showTopBar;
        boolean    hideActionBar   = !showTopBar ;

        if (supportActionBar != null) {
            if (hideActionBar) {
                supportActionBar.hide();
            }
        }

        // A launch without extras gets an empty Bundle, so the defaults below apply and the
        // fragment still receives arguments.
        Bundle intentExtras     = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // The menu needs a visible top bar and is on by default; for example showTopBar true with
        // showOptionsMenu false creates no AppMenu and leaves appMenu null.
        boolean showOptionsMenu =  !hideActionBar && intentExtras.getBoolean("showOptionsMenu", true);

        if (showOptionsMenu) {
            appMenu = AppMenu.create(this);
        }
        // Also needs the menu to be shown, so hiding the top bar hides the now-playing button too.
        showNowPlayingButton = showOptionsMenu && intentExtras.getBoolean("showNowPlayingButton", true);

        FragmentManager fragmentManager =  getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        contentFragment = new ErrorFragment();
        contentFragment.setArguments(intentExtras);
        transaction.add(R.id.fragment_container, contentFragment, "FragmentContent");
        transaction.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (appMenu != null) {
            // When a menu exists, its drawer toggle gets the first chance to handle the item.
            if (appMenu.getDrawerToggle() != null && appMenu.getDrawerToggle().onOptionsItemSelected(item)) {
                return true;
            }
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.nowPlayingButton:
                // The now-playing item opens the media playlist.
                MediaPlaybackController.getInstance().navigateToPlaylist(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        TheChurchApp.onAppBackground();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (showNowPlayingButton) {

            MenuItem defaultItem = menu.findItem(R.id.nowPlayingButton);
            // The item is added only when absent, so preparing the menu again does not create
            // duplicates.
            if (defaultItem == null) {
                defaultItem = menu.add(0, R.id.nowPlayingButton, 0, R.string.nowplaying_button);
                defaultItem.setIcon(R.drawable.title_bar_now_playing);
                MenuItemCompat.setShowAsAction(defaultItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        // Returns true even when no item was added, so the menu is still displayed.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        TheChurchApp.onActivityResume(this);

        if (appMenu != null) {
            // Refreshes the menu selection on every resume; skipped when no menu was created.
            appMenu.syncSelection(null);
        }
    }
}
