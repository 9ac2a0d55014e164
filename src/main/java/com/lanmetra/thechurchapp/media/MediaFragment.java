/*
 * Shows the media player as a fragment whose whole view is a MediaControlsLayout, and keeps that
 * view in step with the MediaPlaybackController singleton. A property-change callback is
 * registered when the view is created and removed in onDestroy, so every controller property
 * change calls refreshState. onPause and onResume flip the controller's videoSuppressed flag.
 * onResume also finishes a MediaActivity host once there is no active session and no saved
 * playlist.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.databinding.Observable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;

public class MediaFragment extends HandlerFragment
{
	// controller
	private MediaControlsLayout mediaView = null;
	/**
	 * Any property change of the controller, whatever its id, triggers a full refresh; it is
	 * ignored until the view exists.
	 */
	private Observable.OnPropertyChangedCallback playbackCallback = new Observable.OnPropertyChangedCallback()
	{
		@Override
		public void onPropertyChanged(Observable observable, int propertyId)
		{
			if (mediaView != null) mediaView.refreshState();
		}
	};

	//-----------------------------------------------------------------------------------------------------------------------
    // initializers
    //-----------------------------------------------------------------------------------------------------------------------

	public MediaFragment() {}

	@SuppressLint("ValidFragment")
    public MediaFragment(PlaylistHandler playlistHandler)
    {
    	super(playlistHandler);
    }

	@Override
	public int getScreenOrientation()
	{
		// Android P and later use the user's rotation setting; older versions follow the sensor.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	}

	@Override
	protected boolean showsActionBarShadow()
	{
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Set before calling super so the base class sees it while it builds the menu.
		showCastButton = false;
		super.onCreateOptionsMenu(menu, inflater);
	}

	//-----------------------------------------------------------------------------------------------------------------------
    // override methods
    //-----------------------------------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		mediaView = new MediaControlsLayout(getActivity());
		MediaPlaybackController.getInstance().addOnPropertyChangedCallback(playbackCallback);

		return mediaView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MediaPlaybackController.getInstance().removeOnPropertyChangedCallback(playbackCallback);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// onPause and onResume set videoSuppressed to opposite values. Each then refreshes the view so the
		// controls act on the new value.
		MediaPlaybackController.getInstance().videoSuppressed = true;

		if (mediaView != null) mediaView.refreshState();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// nothing left to play, so close the player screen (a tab's host stays)
		if (getActivity() instanceof MediaActivity && !MediaPlaybackController.getInstance().isSessionActive() && !MediaPlaybackController.getInstance().hasSavedPlaylist())
		{
			getActivity().finish();
			return;
		}

		MediaPlaybackController.getInstance().videoSuppressed = false;

		if (mediaView != null) mediaView.refreshState();
	}
}
