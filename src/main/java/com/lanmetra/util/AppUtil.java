/*
 * Static helpers shared by the app's screens: reading resources, pruning notification channels,
 * launching email, browser and dialer intents, building and refreshing the options menu, setting
 * margins and the keyboard, and keeping install identifiers in preferences. The menu path starts
 * in setupActionBarItems. It stores its context in currentContext, adds the overflow items through
 * addKebabMenuItems, and only then lets updateFavoritesMenuItems show or hide the favorites
 * entries those items created. refreshOptionsMenu reuses currentContext, so it does nothing until
 * setupActionBarItems has run. The intent helpers catch their own failures and report them with a
 * toast and a log entry.
 */
package com.lanmetra.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.auth.AuthHandler;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoriteType;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesState;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Utility class for common application functions, such as showing a toast, sending email, etc.
 */
public class AppUtil
{
    /**
     * Resolves references (the third argument is true) and returns the float only when the final
     * value is a float type; any other type, such as a dimension or an integer, yields the default
     * 1f.
     */
    public static float getResourceFloat(int id)
    {
        TypedValue value = new TypedValue();
        TheChurchApp.getAppContext().getResources().getValue(id, value, true);
        return (value.type == TypedValue.TYPE_FLOAT) ? value.getFloat() : 1f;
    }

    /**
     * Returns the registered instance named by the activity's "associated_appkey" extra; a context
     * that is not an activity, a missing or empty extra, or a key with no instance gives null.
     */
    @SuppressWarnings("JavaDoc")
    public static ApplicationInstance getAssociatedInstance(Context context)
    {
        if (!(context instanceof Activity))
        {
            return null;
        }

        String rootAppKey = ((Activity)context).getIntent().getStringExtra("associated_appkey");
        if (StringUtil.isNotEmpty(rootAppKey) == false)
        {
            return null;
        }
        if (ApplicationInstance.hasInstanceForKey(rootAppKey) == false)
        {
            return null;
        }
        return ApplicationInstance.getInstance(rootAppKey);
    }

	/**
	 * Android versions before 8.0 have no channels, so it returns at once. Otherwise "sap" is
	 * removed outright, and "sapPushNotifications" is removed only if it exists with an importance
	 * other than high.
	 */
	@SuppressWarnings("JavaDoc")
	public static void configureNotificationChannels() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		//delete old channel
		notificationManager.deleteNotificationChannel("sap");

		//If the channel's importance is no longer high, delete it
		NotificationChannel channel = notificationManager.getNotificationChannel("sapPushNotifications");
		if (channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
			notificationManager.deleteNotificationChannel("sapPushNotifications");
		}
	}

	/**
	 * Shared failure path for sendEmail, openUrl and callPhoneNumber.
	 */
	@SuppressWarnings("JavaDoc")
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wraps an ACTION_SEND intent in a chooser titled from R.string.email_chooser; a null subject
	 * or message just leaves that extra out. Any exception, including the cast when context is not
	 * an Activity, ends in the toast and log below instead of propagating.
	 */
	@SuppressWarnings("JavaDoc")
	public static void sendEmail(Context context, String subject, String message) {
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (message != null) intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.setType("plain/text");

			((Activity) context).startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser)));
		}
		catch (Exception e)
		{
			showToast(context, "Could not launch email application");
			Log.e("AppUtil", "Could not send email", e);
		}
	}

	/**
	 * Opens the URL with ACTION_VIEW. A null url fails at toExternalForm; that failure, like any
	 * failure to start the activity, is caught and shown as the "Could not launch browser" toast.
	 */
	@SuppressWarnings("JavaDoc")
	public static void openUrl(Context context, URL url) {
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url.toExternalForm()));
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			showToast(context, "Could not launch browser");
			Log.e("AppUtil", "Intent calling external browser failed", e);
		}
	}

    /**
     * Update the add/remove favorites menu item.
     *  if: ready for action, favorites enabled for root instance, current instance != home, and current instance can be favorite (has app key)
     *  then: enable menu item
     *  else: disable
     */
    public static void updateFavoritesMenuItems(Menu menu)
    {
        ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
        FavoritesHandler faveHandler = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
        MenuItem item;

        // handle basic favorites action
        item = menu.findItem(R.id.menuitem_favorites_addremove);
        // The item exists only after addKebabMenuItems has added it; on a menu without it, this
        // block changes nothing.
        if (item != null)
        {
            boolean isVisible = false;
            // The app key comparison ignores case, so the home app's own instance never offers the
            // action whatever the key's casing. The title is chosen at each update, so it follows
            // the handler's current contents.
            if (faveHandler.state == FavoritesState.READY_FOR_ACTION &&
                ApplicationInstance.getRootInstance().isFavoritesEnabled() &&
                currentInstance.appKey != null && currentInstance.appKey.equalsIgnoreCase(ApiConfig.getAppKey()) == false)
            {
                // Remove if already here, otherwise add.
                item.setTitle(faveHandler.hasResource(currentInstance) ? R.string.favorites_action_remove : R.string.favorites_action_add);
                isVisible = true;
            }
            // Hidden is the default, so any failed test, including a null appKey, hides the item.
            item.setVisible(isVisible);
        }

        // handle 'set as home' item
        item = menu.findItem(R.id.menuitem_set_as_home);
        if (item != null)
        {
            boolean isVisible = false;
            // Same tests as the add/remove item plus canBecomeHome, so set as home is visible only
            // when add/remove is too.
            if (faveHandler.state == FavoritesState.READY_FOR_ACTION &&
                ApplicationInstance.getRootInstance().isFavoritesEnabled() &&
                currentInstance.appKey != null && currentInstance.appKey.equalsIgnoreCase(ApiConfig.getAppKey()) == false &&
                currentInstance.canBecomeHome())
            {
                isVisible = true;
            }

            item.setVisible(isVisible);
        }
    }

	/**
	 * Any non-null "suppress_actionbar" extra, even an empty string, leaves the menu untouched and
	 * skips storing the context.
	 */
	public static void setupActionBarItems(Menu menu, Context context)
	{
		// First, check if actionbar is suppressed for this activity
		boolean suppressActionBar = false;
		if (context instanceof Activity)
		{
			Activity activity = (Activity)context;
			if (activity.getIntent() != null &&
				activity.getIntent().getStringExtra("suppress_actionbar") != null)
			{
				suppressActionBar = true;
			}
		}
		if (suppressActionBar)
		{
			return;
		}

		// Read later by refreshOptionsMenu to rebuild this activity's menu.
		AppUtil.currentContext = context;
		// Must run before updateFavoritesMenuItems, which only adjusts the favorites items that
		// this call adds.
		addKebabMenuItems(menu, context);
		updateFavoritesMenuItems(menu);

		// A saved playlist counts as playing, so the now-playing button stays after the session
		// ends while a playlist remains saved.
		boolean isMediaPlaying = MediaPlaybackController.getInstance().isSessionActive() || MediaPlaybackController.getInstance().hasSavedPlaylist();

		MenuItem item = menu.findItem(R.id.nowPlayingButton);

		// The button is added or removed only when the menu disagrees with the state, so repeated
		// calls on the same menu never duplicate it.
		if (item == null && isMediaPlaying) {
			item = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
			item.setIcon(R.drawable.title_bar_now_playing);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else if (item != null && !isMediaPlaying) {
			menu.removeItem(R.id.nowPlayingButton);
		}

		// Search is offered when the provider enables it, except in activities that carry a
		// non-empty "associated_mediasearch" extra.
		boolean addSearch = ApplicationInstance.getSearchProviderInstance().isSearchEnabled() && !isMediaSearchAssociated(context);
		item = menu.findItem(R.id.menuitem_search);

		if (item != null && !addSearch) {
			menu.removeItem(R.id.menuitem_search);
		} else if (item == null && addSearch)
		{
			item = menu.add(Menu.NONE, R.id.menuitem_search, 1, R.string.button_search);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.button_actionbar_search);
		}
	}

    /**
     * Uses the layout-direction-aware start margin on API 17 and later and falls back to
     * leftMargin below that; null params do nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setStartMargin(ViewGroup.MarginLayoutParams params, int start)
    {
        if (params == null)
        {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            params.setMarginStart(start);
        }
        else
        {
            params.leftMargin = start;
        }
    }

    /**
     * SHOW_IMPLICIT makes this an implicit request, which the system may decline. A null view is a
     * no-op, but context must not be null.
     */
    public static void showKeyboard(EditText view, Context context)
    {
        if (view == null)
        {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uses the application context, so callers need no activity.
     */
    public static void showToastMessage(String message)
    {
        Toast.makeText(TheChurchApp.getAppContext().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

    /**
     * Static and shared across activities, so it holds whichever context most recently passed
     * through setupActionBarItems.
     */
    private static Context currentContext;

	public static Context getAppContext() {
		return TheChurchApp.getAppContext();
	}

    /**
     * Accepts and discards both arguments.
     */
    public static void noOp(Context context, String message) { }

	/**
	 * Fills the overflow menu once: if the disabled title item is already there, the whole method
	 * returns, so rows are never added twice. Otherwise it adds one item per cached row, then the
	 * favorites and set-as-home items hidden, for updateFavoritesMenuItems to reveal.
	 */
	public static void addKebabMenuItems(Menu menu, final Context context) {

		//check if menu is already on screen
		MenuItem existingKebabTitleItem = menu.findItem(R.id.kebab_menu_title);
		if (existingKebabTitleItem != null) {
			return;
		}

		//get rows from cache
		final AppMenuHandler appMenuHandler = new AppMenuHandler();
		appMenuHandler.feedCacheKey = "kebab_menu";
		// Null or empty rows leave only the title and the two favorites items.
		appMenuHandler.loadData();

		// Used as both the item id and the order of each row item. It does not advance for skipped
		// share rows, so ids stay contiguous: rows A, an unavailable share row and B give A id 1,
		// B id 2, favorites order 3 and set-as-home order 4.
		int menuItemId = 1;

		//show app name header item
		MenuItem kebabMenuTitle = menu.findItem(R.id.kebab_menu_title);
		if (kebabMenuTitle == null) {
			// Disabled and never shown as an action, so it acts as a header naming the current
			// instance.
			kebabMenuTitle = menu.add(Menu.NONE, R.id.kebab_menu_title, Menu.NONE, ApplicationInstance.getCurrentInstance().getTitle());
			kebabMenuTitle.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			kebabMenuTitle.setEnabled(false);
		}

		if (appMenuHandler.rows != null && appMenuHandler.rows.size() > 0) {
			for (final TableRow row : appMenuHandler.rows) {

				SharingData sharingData = row.getSharingData();

				if (sharingData != null) {
					// Unavailable sharing rows get no item and consume no id.
					if (!sharingData.isAvailable()) {
						continue;
					}
					MenuItem item = menu.findItem(menuItemId);
					if (item == null) {
						item = menu.add(Menu.NONE, menuItemId, menuItemId, row.getName());
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
						// Share rows get an action provider built from the row's sharing data
						// instead of a click listener.
						TCAShareActionProvider sharingMenuItem = new TCAShareActionProvider(context);
						MenuItemCompat.setActionProvider(item, sharingMenuItem);
						TCAShareActionProvider.setupMenuItem(context, item, sharingData, null);
					}

				} else {
					MenuItem item = menu.findItem(menuItemId);
					if (item == null) {
						item = menu.add(Menu.NONE, menuItemId, menuItemId, row.getName());
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
						item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {

								// Only rows whose handler is a NavigationHandler do anything;
								// others still consume the click by returning true. Navigation
								// gets the application context, not the activity that owns the
								// menu.
								if (row.getHandler() instanceof NavigationHandler) {
									NavigationHandler handler = (NavigationHandler)row.getHandler();
									handler.navigate(getAppContext());
								}
								return true;
							}
						});
					}
				}
				menuItemId++;
			}
		}

		MenuItem item = menu.findItem(R.id.menuitem_favorites_addremove);
		if (item == null) {
			// Takes the next order number so it sorts after the rows; updateFavoritesMenuItems
			// later sets its title to add or remove.
			item = menu.add(Menu.NONE, R.id.menuitem_favorites_addremove, menuItemId, R.string.favorites_action_add);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item.setVisible(false); // Initially invisible, can be toggled later when in a button-clickable state.
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();

					FavoritesHandler faveHandler = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
					// Decides at click time from the handler's contents, not from the title shown.
					if (faveHandler.hasResource(currentInstance) == false)
					{
						// if we don't have this app already, add it
						faveHandler.add(currentInstance);
					}
					else
					{
						// otherwise, remove it
						faveHandler.remove(currentInstance);
					}
					return true;
				}
			});
		}
		menuItemId++;

		item = menu.findItem(R.id.menuitem_set_as_home);
		if (item == null) {
			item = menu.add(Menu.NONE, R.id.menuitem_set_as_home, menuItemId, R.string.favorites_action_set_as_home);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item.setVisible(false); // Initially invisible, can be toggled later when in a button-clickable state.
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {

					ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
					// Rechecked at click time because the current instance may have changed since
					// the menu was built.
					if (currentInstance.canBecomeHome()) {
						currentInstance.dispatchPromptForSetAsHome();
					}

					return true;
				}
			});
		}

    }

    /**
     * Mirrors setStartMargin for the end side, falling back to rightMargin below API 17; null
     * params do nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setEndMargin(ViewGroup.MarginLayoutParams params, int end)
    {
        if (params == null)
        {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            params.setMarginEnd(end);
        }
        else
        {
            params.rightMargin = end;
        }
    }

    /**
     * Forwards to noOp, so the message is dropped.
     */
    public static void noOpMessage(String message)
    {
        AppUtil.noOp(TheChurchApp.getAppContext(), message);
    }

    /**
     * setupActionBarItems uses this to leave the search item off such activities.
     */
    public static boolean isMediaSearchAssociated(Context context)
    {
        // verify we have an activity
        if (!(context instanceof Activity))
        {
            return(false);
        }

        // check association intent flag
        String mediasearchId = ((Activity)context).getIntent().getStringExtra("associated_mediasearch");
        if (StringUtil.isNotEmpty(mediasearchId) == false)
        {
            return(false);
        }
        return(true);
    }

    /**
     * Opens the search provider's URL as an "internalBrowser" page on the current activity; does
     * nothing when search is disabled or no handler is created.
     */
    public static void openSearchPage()
    {
        // make sure we launch search only if available
        if (!ApplicationInstance.getSearchProviderInstance().isSearchEnabled())
        {
            return;
        }

        // create handler
        NavigationHandler handler = NavigationHandler.CreateHandler("internalBrowser", ApplicationInstance.getSearchProviderInstance().getSearchUrl());
        if (handler != null)
        {
            // attach auth information if available
            AuthHandler authHandler = ApplicationInstance.getSearchProviderInstance().getAuthManager().getCurrentAuthHandler();
            // Null when the search provider has no current auth handler.
            handler.authProviderId = authHandler != null ? authHandler.providerId : null;

            // attach known intent extras
            handler.setExtraWithRootAppAssociation();
            handler.setExtraWithMediaSearchAssociation();
            handler.setExtraWithSuppressActionBar();

            // launch the page
            handler.navigate(TheChurchApp.getCurrentActivity());
        }
    }

	/**
	 * Passes the result on even when parsing fails. For example, a string with no scheme leaves u
	 * null, so openUrl shows its "Could not launch browser" toast.
	 */
	public static void openUrlString(Context context, String url) {

        URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			Log.e("AppUtil", "Malformed URL", e);
		}
        openUrl(context, u);
	}


	/**
	 * Only ConnectionResult.SUCCESS counts; any other result, such as an out-of-date or disabled
	 * install, gives false.
	 */
	public static boolean isPlayServicesAvailable(Context ctx) {
		return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
				== ConnectionResult.SUCCESS);
	}

	public static String getPackageName() {

		return getAppContext().getPackageName();

	}

	/**
	 * Does nothing without Play Services; install failures are logged without the exception and
	 * never reach the caller.
	 */
	public static void updateSecurityProvider(Context ctx) {

		if (isPlayServicesAvailable(ctx)) {
			try {
				ProviderInstaller.installIfNeeded(ctx);
			} catch (Exception e) {
				Log.e("SecurityException", "Could not update Security Provider.");
			}
		}
	}

	public static void callPhoneNumber(Context context, String phoneNumber) {
		// Keeps digits only, so "(555) 123-4567" becomes "5551234567" and a leading plus is
		// dropped. This runs before the try, so phoneNumber must not be null.
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		try {
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			context.startActivity(intent);
		} catch (Exception e) {
			showToast(context, context.getString(R.string.error_cannot_place_call));
			Log.e("AppUtil", "Call failed to " + phoneNumber, e);
		}
	}

	/**
	 * A Date holds an instant with no time zone, so the default calendar's zone does not change
	 * the result.
	 */
	@NonNull
	public static Date getCurrentDate() {
		return Calendar.getInstance().getTime();
	}

	/**
	 * Milliseconds since the epoch, derived through getCurrentDate.
	 */
	public static long getCurrentTimeMillis() {
		return getCurrentDate().getTime();
	}

	/**
	 * Returns a stored positive long as a decimal string; a missing key or a value of 0 or below
	 * gives null.
	 */
	public static String getAppInstallUid() {
		long appInstallUidValue = TheChurchApp.getPreferences().getLong("app_install_uid", 0);
		if (appInstallUidValue > 0) {
			return String.valueOf(appInstallUidValue);
		}
		return null;
	}

	/**
	 * A UUID generated on this device and persisted
	 * to identify the user for this App.
	 *
	 * Note this is global - not associated with a given appKey.
	 *
	 */
	public static String getUserInstallId() {
		SharedPreferences noBackupPrefs = TheChurchApp.getPreferencesWithoutBackup();
		String userInstallId = noBackupPrefs.getString("user_install_id", null);

		//Handle migration of value from backupable prefs to unbackupable
		if (userInstallId == null) {
			// Runs whenever the no-backup store lacks the id. The old value, which may be null, is
			// removed from the backed-up preferences and written to the no-backup store, so later
			// calls find it there.
			SharedPreferences oldPrefs = TheChurchApp.getPreferences();
			userInstallId = oldPrefs.getString("user_install_id", null);

			//Remove from old store
			oldPrefs.edit().remove("user_install_id").commit();

			//Store to new unbackupable store
			noBackupPrefs.edit().putString("user_install_id", userInstallId).commit();
		}

		// Neither store had an id, so a random UUID is generated and committed, and every later
		// call returns it.
		if (userInstallId == null) {
			userInstallId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = noBackupPrefs.edit();
			editor.putString("user_install_id", userInstallId);
			editor.commit();
		}

		return userInstallId;
	}

	/**
	 * Asks the activity stored by setupActionBarItems to rebuild its options menu; nothing happens
	 * before that method has run or when the stored context is not an AppCompatActivity.
	 */
	public static void refreshOptionsMenu() {
		if (currentContext != null && currentContext instanceof AppCompatActivity)
		{
			((AppCompatActivity)currentContext).supportInvalidateOptionsMenu();
		}
	}
}
