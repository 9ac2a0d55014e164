/*
 * Hosts one main HandlerFragment in a container and wires it to the app menu, action bar, back
 * key, options items, permission results and screen orientation. The first fragment comes from a
 * fragment handed over through TheChurchApp's attached object by launchFor, or else from a
 * NavigationHandler that was kept across a configuration change or parceled into the intent. The
 * NavigationHandler is kept across configuration changes and is also given to the app menu on
 * resume and pause. Lookups by the "FragmentContent" tag tie showFragment to the back-key and
 * permission handling.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.ActivityTheme;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

public class FragmentHostActivity extends BaseActivity
{
	/**
	 * Stays null when the activity was started with a handed-over fragment, so code that reads it
	 * must allow for null.
	 */
	protected NavigationHandler navigationHandler = null;

	public static void launch(HandlerFragment fragment, Context dispatchingActivity)
	{
		launchFor(fragment, dispatchingActivity, FragmentHostActivity.class);
	}

	//launcher method for activities that host fragments
	public static void launchFor(HandlerFragment fragment, Context dispatchingActivity, Class<?> activityClass)
	{
		// The fragment object is parked in a static slot rather than put in the intent; onCreate
		// takes it back and clears the slot.
		TheChurchApp.setAttachedObject(fragment);

		Intent intent = new Intent(dispatchingActivity, activityClass);
		// Without this flag onCreate ignores any attached object and falls back to the
		// NavigationHandler path.
		intent.putExtra("isFragmentProvided", true);

		dispatchingActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_host_activity);

		// Called here and again in onStart, so the session is resumed both on creation and on
		// every later start.
		TheChurchApp.resumeSession(this);

		if(usesAppMenu())
			appMenu = AppMenu.create(this);


		getWindow().setFormat(PixelFormat.RGBA_8888);

		HandlerFragment firstFragment = null;
		Intent incomingIntent = getIntent();
		boolean isFragmentProvided = incomingIntent.getBooleanExtra("isFragmentProvided", false);

		// Both the flag and a non-null attached object are needed; a flag with an empty slot falls
		// through to the NavigationHandler path.
		if(isFragmentProvided && TheChurchApp.getAttachedObject() != null)
		{
			firstFragment = (HandlerFragment) TheChurchApp.getAttachedObject();
			TheChurchApp.setAttachedObject(null);
		}
		else
		{
			// Non-null only after a configuration change, where it is the value returned by
			// onRetainCustomNonConfigurationInstance.
			navigationHandler = (NavigationHandler) getLastCustomNonConfigurationInstance();

			// The timestamp is checked only on a fresh creation, so a rotated activity keeps its
			// retained handler however old the intent is.
			if(navigationHandler == null && isSapTimestampExpired())
			{
				//the sapTimestamp is stale, so restart the app instead of restoring the navigation state
				TheChurchApp.restartApp(this);
				return;
			}

			if(navigationHandler == null)
				navigationHandler = (NavigationHandler) incomingIntent.getParcelableExtra("keyHandlerParcel");

			if(navigationHandler != null)
			{
				firstFragment = navigationHandler.getFragment();
				// Data is loaded before the fragment is shown at the end of onCreate.
				navigationHandler.loadData();

				FadingTextView titleTextView = (FadingTextView) findViewById(R.id.actionbar_title);

				if(titleTextView != null)
				{
					// The title is clickable only when the handler claims the title as an action
					// item.
					titleTextView.setClickable(navigationHandler.supportsActionItem(R.id.actionbar_title));
				}
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			// Any non-null value, even an empty string, hides the action bar; the home-as-up
			// button and window background are then left as they were.
			boolean suppressActionBar = getIntent() != null && getIntent().getStringExtra("suppress_actionbar") != null;
			if(suppressActionBar)
			{
				setActionBarVisible(false);
			}
			else
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				applyWindowBackground();
			}
		}

		// A null fragment, as when no handler was found, leaves the container empty.
		showFragment(firstFragment);
	}

	/**
	 * return whether this activity uses an appmenu instance. default is true, override to return false.
	 */
	protected boolean usesAppMenu()
	{
		return true;
	}

	/**
	 * apply the window background, or clear it when the theme background is not used.
	 */
	public void applyWindowBackground()
	{
		if(shouldUseThemeBackground())
			ActivityTheme.applyTheme(this);
		else
			getWindow().setBackgroundDrawable(null);
	}

	/**
	 * indicate whether the window background/theme should be used for this activity.
	 */
	protected boolean shouldUseThemeBackground()
	{
		return true;
	}

	@Override
	public void finish()
	{
		super.finish();

		if(navigationHandler != null && navigationHandler.backNavigation != null)
		{
			NavigationHandler backNavigation = navigationHandler.backNavigation.getLastNavigationHandler();

			if(backNavigation != null)
			{
				// Only when the handler chain yields a last handler does this go home first and
				// then re-open that handler on top of it.
				NavigationHandler.navigate("home", null, this);
				backNavigation.navigate(this);
			}
		}
	}
	/**
	 * Puts a fragment under the "FragmentContent" tag, which onKeyDown and
	 * onRequestPermissionsResult use to find it. A null fragment does nothing.
	 */
	protected void showFragment(HandlerFragment fragment)
	{
		if(fragment != null)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Fragment currentContent = fragmentManager.findFragmentByTag("FragmentContent");

			// An equal fragment is only reattached, another one replaces the current content, and
			// the first one is added.
			if(fragment.equals(currentContent))
			{
				// Reattach the existing content fragment
				fragmentTransaction.attach(currentContent);
			}
			else if(currentContent != null)
			{
				fragmentTransaction.replace(R.id.fragment_container, fragment, "FragmentContent");
			}
			else
			{
				fragmentTransaction.add(R.id.fragment_container, fragment, "FragmentContent");
			}

			fragmentTransaction.commit();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// History is pruned only when the activity is really leaving, not when it is merely
		// covered.
		if(isFinishing() && appMenu != null)
			appMenu.removeFromHistory(navigationHandler);

		TheChurchApp.onAppBackground();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(appMenu != null)
			appMenu.destroy();

		// Clears the handed-over object only on a real finish, not when destroyed for a
		// configuration change.
		if(isFinishing())
			TheChurchApp.clearAttachedObject();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

			// finish unless the fragment handled the back press itself (with none, finish)
			if(fragment == null || !fragment.handleBackPressed())
				finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		TheChurchApp.onActivityResume(this);

		if(appMenu != null)
			appMenu.syncSelection(navigationHandler);

		// Example: when fragment orientation is used and the fragment asks for landscape,
		// landscape is requested. Otherwise sensor portrait is requested unless the fragment asks
		// for SCREEN_ORIENTATION_USER.
		if(!DeviceUtil.isOrientationUnrestricted())
		{
			HandlerFragment fragment = null;

			if(navigationHandler != null)
				fragment = navigationHandler.getFragment();

			int orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

			if(DeviceUtil.usesFragmentOrientation())
			{
				// With no handler fragment, the current orientation is left unchanged.
				if(fragment == null)
					return;

				orientationMode = fragment.getScreenOrientation();
			}
			else
			{
				if(fragment != null && fragment.getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER)
					return;
			}

			setRequestedOrientation(orientationMode);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		AppUtil.setupActionBarItems(menu, this);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Let the drawer toggle handle the item first.
		if(appMenu != null && appMenu.getDrawerToggle() != null && appMenu.getDrawerToggle().onOptionsItemSelected(item))
		{
			return true;
		}

		final int id = item.getItemId();

		switch(id)
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.nowPlayingButton:
				MediaPlaybackController.getInstance().navigateToPlaylist(this);
				return true;
			case R.id.menuitem_search:
				AppUtil.openSearchPage();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void addFragment(HandlerFragment fragment)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragment.prepareTransaction(fragmentTransaction);

		// The fragment is added without the "FragmentContent" tag, so tag lookups still find the
		// content fragment placed by showFragment.
		fragmentTransaction.add(R.id.fragment_container, fragment);

		// Added to the back stack only when the transaction allows it after prepareTransaction.
		if(fragmentTransaction.isAddToBackStackAllowed())
			fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}

	public void setKeepScreenOn(final boolean keepScreenOn)
	{

		// Posting to the main looper lets callers on any thread change the window flag.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if(keepScreenOn)
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Results are only forwarded to the tagged content fragment, and are dropped when there is
		// none.
		HandlerFragment fragment = (HandlerFragment) getSupportFragmentManager().findFragmentByTag("FragmentContent");

		if(fragment != null)
		{
			fragment.onPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onStart()
	{
		TheChurchApp.resumeSession(this);

		super.onStart();
	}

	/**
	 * shows or hides the ActionBar.
	 *
	 * @param visible - true to show the ActionBar, false to hide the ActionBar
	 */
	public void setActionBarVisible(boolean visible)
	{
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			if(visible)
				actionBar.show();
			else
				actionBar.hide();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Handed back through getLastCustomNonConfigurationInstance in onCreate, so navigation
		// state survives rotation without re-reading the intent.
		return navigationHandler;
	}

	private boolean isSapTimestampExpired()
	{
		boolean isExpired = false;
		Intent intent = getIntent();
		String sapTimestamp = intent.getStringExtra("sapTimestamp");


		if(sapTimestamp != null)
		{
			Long timestamp = new Long(sapTimestamp);
			// Example: a timestamp 3500 ms before now is expired, and one 2000 ms before now is
			// not. A missing extra never counts as expired, while a non-numeric one makes the Long
			// constructor throw NumberFormatException.
			isExpired = (System.currentTimeMillis() - timestamp) > 3000;
		}

		return isExpired;
	}
}
