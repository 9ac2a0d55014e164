package com.lanmetra.thechurchapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

/**
 * Hosts a handler fragment full screen: its chrome (the action bar and the system bars) can be
 * hidden and shown again, and the content is drawn on black instead of the theme background.
 */
public class FullscreenFragmentActivity extends FragmentHostActivity
{
	private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(!shouldUseToolbar())
			setActionBarVisible(false);

		clearWindowBackground();
	}

	/**
	 * whether the action bar is part of the chrome. default is true, override to return false.
	 */
	protected boolean shouldUseToolbar()
	{
		return true;
	}

	public void clearWindowBackground()
	{
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}

	/**
	 * The media screen shows video: keep the screen on, and bring the chrome back once it stops.
	 */
	public void applyMediaVisibility(boolean visible)
	{
		setKeepScreenOn(visible);

		if(!visible)
			setChromeVisible(true);
	}

	public void setVideoPlaybackActive(boolean active)
	{
		applyMediaVisibility(active);
	}

	/**
	 * true while the chrome is hidden.
	 */
	public boolean isFullscreenMode()
	{
		return (getWindow().getDecorView().getSystemUiVisibility() & FULLSCREEN_FLAGS) != 0;
	}

	/**
	 * shows or hides the system bars and, when used, the action bar. Other system UI flags (such
	 * as the layout flags of MediaActivity) are kept.
	 */
	public void setChromeVisible(boolean visible)
	{
		View decorView = getWindow().getDecorView();
		int flags = decorView.getSystemUiVisibility();
		decorView.setSystemUiVisibility(visible ? (flags & ~FULLSCREEN_FLAGS) : (flags | FULLSCREEN_FLAGS));

		setActionBarVisible(visible && shouldUseToolbar());
	}

	public void setControlsVisible(boolean visible)
	{
		setChromeVisible(visible);
	}

	/**
	 * shows (true) or hides (false) the UI around the fullscreen content; the media controls show
	 * it together with themselves.
	 */
	public void setFullscreen(boolean showUi)
	{
		setChromeVisible(showUi);
	}
}
