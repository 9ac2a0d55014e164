/*
 * Full-screen media screen that draws its content behind the system bars and colors those bars
 * from the shared MediaPlaybackController. onCreate sets up the window and syncs the controller's
 * activity state. It then registers propertyListener so that every controller property change runs
 * updateBarColors, and onDestroy unregisters it. Bar colors are only redone when playback leaves
 * Idle or enters Preparing, judged against a locally cached PlayerState.
 */
package com.lanmetra.thechurchapp.media;

import android.databinding.Observable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.PlayerState;

public class MediaActivity extends FullscreenFragmentActivity
{
    /**
     * Last state seen by updateBarColors; starting at Idle makes the first call recolor the bars.
     */
    private PlayerState playbackState = PlayerState.Idle;

    /**
     * Fires for any controller property, not only state, so updateBarColors has to filter the
     * changes itself.
     */
    private Observable.OnPropertyChangedCallback propertyListener = new Observable.OnPropertyChangedCallback()
    {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId)
        {
            updateBarColors();
        }
    };

    private void updateBarColors()
    {
        PlayerState previousState = this.playbackState;
        this.playbackState = MediaPlaybackController.getInstance().getState();

        // Recolors on the first reading after Idle or on entering Preparing; e.g. Preparing
        // followed by any other state leaves the bars as they are. Per-window bar colors need API
        // 21.
        if ((previousState == PlayerState.Idle || this.playbackState == PlayerState.Preparing) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The tinted color is used only when the controller is in video mode and actually has
            // video; otherwise the bars are transparent.
            boolean useNowPlayingColor = (MediaPlaybackController.getInstance().videoMode && MediaPlaybackController.getInstance().hasVideo());
            int resId = (useNowPlayingColor ? R.color.now_playing_status_bar : R.color.transparent);
            int color = ContextCompat.getColor(TheChurchApp.getAppContext(), resId);

            getWindow().setNavigationBarColor(color);
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    protected boolean shouldUseToolbar()
    {
        return false;
    }

    @Override
    public void clearWindowBackground()
    {
        super.clearWindowBackground();
        // Drops the window background after the base class has cleared it.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActionBarVisible(false);

        // Lay out the content behind the system bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        // Let the window draw the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Without this flag, the setStatusBarColor and setNavigationBarColor calls in
            // updateBarColors have no effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Read before updateActivityState so that a change made by that call can be detected.
        boolean wasVisibleBeforeIntent = MediaPlaybackController.getInstance().getMediaActivityVisible();
        MediaPlaybackController.getInstance().updateActivityState();

        // Apply the visibility ourselves when updating the state did not change it.
        if(wasVisibleBeforeIntent == MediaPlaybackController.getInstance().getMediaActivityVisible())
        {
            applyMediaVisibility(wasVisibleBeforeIntent);
        }

        MediaPlaybackController.getInstance().addOnPropertyChangedCallback(propertyListener);
        // Called directly because the listener only fires on later changes.
        updateBarColors();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MediaPlaybackController.getInstance().removeOnPropertyChangedCallback(propertyListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resyncs the controller each time the activity returns to the foreground.
        MediaPlaybackController.getInstance().updateActivityState();
    }
}
