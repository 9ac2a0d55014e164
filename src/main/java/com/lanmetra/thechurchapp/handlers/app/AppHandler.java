/*
 * Represents an app, identified by appKey and filled by Gson from the "appkey" and "is_home" keys,
 * and acts on it when navigate runs. navigate branches on the inherited command: enable location
 * requests fine-location permission, while enable push notifications and set as home look up the
 * ApplicationInstance for appKey and act only when that instance supports the action. With no
 * matching command it opens "home" when appKey names the current instance, and otherwise
 * relaunches MainActivity for the other app. The two dispatchPrompt methods build confirmation
 * prompts whose positive item carries a new AppHandler set to one of these commands, so accepting
 * a prompt comes back through navigate.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemStates;
import com.lanmetra.util.AppHandlerUtils;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtil;
import com.lanmetra.widgets.showcase.PromptHandler;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dispatching this handler's action will attempt to launch an app given an app key
 *
 */
public class AppHandler extends NavigationHandler
{
	/**
	 * Command values compared against the inherited command field in navigate; any other value,
	 * including null, falls through to launching the app.
	 */
	public static final String COMMAND_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications";
	public static final String COMMAND_ENABLE_LOCATION = "enableLocation";
	public static final String COMMAND_SET_AS_HOME = "setAsHome";
	private static final String TAG = "AppHandler";

    /**
     * Every branch of navigate except enabling location does nothing when this is null.
     */
    @Expose
    @SerializedName("appkey")
    public String appKey = null;
	
	public AppHandler()
	{
		type = HandlerType.App;
		this.handlerName = "app";
	}
	
	public AppHandler(String appKey)
	{
		type = HandlerType.App;
		this.handlerName = "app";
		this.appKey = appKey;
	}

	@Override
	public boolean hasData()
	{
		// the app handler is data complete - no need to load anything
		return true;
	}
	
	@Override
	public void navigate(Context context, int flags, int customFlags)
	{
		if(COMMAND_ENABLE_LOCATION.equals(command))
		{
			TheChurchApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		else if(COMMAND_ENABLE_PUSH_NOTIFICATIONS.equals(command))
		{
			// The null check and hasInstanceForKey both guard getInstance, so a key with no
			// registered instance makes this command do nothing.
			if(appKey != null && ApplicationInstance.hasInstanceForKey(appKey))
			{
				ApplicationInstance instance = ApplicationInstance.getInstance(appKey);
				if(instance.supportsPushNotifications())
					AppHandlerUtils.enablePushNotifications(instance);
			}
		}
		else if(COMMAND_SET_AS_HOME.equals(command))
		{
			if(appKey != null && ApplicationInstance.hasInstanceForKey(appKey))
			{
				ApplicationInstance instance = ApplicationInstance.getInstance(appKey);
				if(instance.canBecomeHome())
					ApiConfig.setHomeInstance(instance);
			}
		}
		
		else
		{
			if (appKey != null)
			{
				// The comparison ignores case, so "abc" matches a current instance keyed "ABC";
				// that case goes to the "home" target instead of relaunching the app already
				// running.
				if (appKey.equalsIgnoreCase(ApplicationInstance.getCurrentInstance().getAppKey()))
				{
					NavigationHandler.navigate("home", null, TheChurchApp.getAppContext());
				}
				else
				{
					// The uppercased key is written back to the field, so this handler keeps the
					// uppercase form afterwards. The fixed flags start MainActivity in a new,
					// cleared task; the flags and customFlags passed to navigate are not used.
					appKey = appKey.toUpperCase(Locale.US);
					MainActivity.launchApp(appKey, context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
			}
		}
	}

	/**
	 * Returning false here means this condition never blocks supportsPushNotifications.
	 */
	public boolean isLaunchedFromNetworkApp()
	{
		return false;
	}

	public boolean getGeoTriggerEnabledState()
	{
		return false;
	}

	/**
	 * Needs both the geo-trigger state and Play Services; with getGeoTriggerEnabledState returning
	 * false in this class, this is false unless that method is overridden.
	 */
	public boolean supportsGeoTriggers()
	{
		return getGeoTriggerEnabledState() && AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext());
	}

    /**
     * A null value here makes supportsPushNotifications return false.
     */
    public String pushTokenUrl;
    public String getPushTokenUrl()
    {
        return pushTokenUrl;
    }
    public void setPushTokenUrl(String pushTokenUrl)
    {
        this.pushTokenUrl = pushTokenUrl;
    }

    /**
     * The determination of whether an app may retrieve device tokens and subscribe to push notifications
     */
    public boolean supportsPushNotifications()
    {
        // All four must hold: push not disabled in ApiConfig, not launched from a network app, a
        // non-null token URL, and Play Services available.
        return !ApiConfig.isPushNotificationsDisabled() && !isLaunchedFromNetworkApp() && getPushTokenUrl() != null && AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext());
    }

	@Expose
    @SerializedName("is_home")
	public boolean isHome;

	/**
	 * Returning null leaves the displayOptions of both prompts unset.
	 */
	public DisplayOptions getDisplayOptions()
	{
		return null;
	}
	
	@Expose
	public NavigationItemStates states;

	/**
	 * Accepting runs a fresh AppHandler with the same appKey and the enable-push command; the "Not
	 * now" item gets no navigation handler.
	 */
	public void dispatchPromptForPushNotification()
	{
		ShowcaseContentHandler content = new ShowcaseContentHandler();

		content.title = "Don't miss anything";
		content.body = String.format("Enable notifications to receive updates from %s", getTitle());

		ArrayList<NavigationItem> items = new ArrayList<>();
		NavigationItem positiveResponse = new NavigationItem();
		positiveResponse.title = "Turn on notifications";
		AppHandler positiveHandler = new AppHandler();
		positiveHandler.appKey = this.appKey;
		positiveHandler.command = COMMAND_ENABLE_PUSH_NOTIFICATIONS;
		positiveResponse.setNavigationHandler(positiveHandler);
		NavigationItem negativeResponse = new NavigationItem();
		negativeResponse.title = "Not now";

		items.add(positiveResponse);
		items.add(negativeResponse);

		content.items = items;

		ImageSet images = new ImageSet();
		ImageSet.ImageSpec spec = new ImageSet.ImageSpec();
		// 89dp in pixels
		int pixels = (int) (TheChurchApp.getAppContext().getResources().getDisplayMetrics().density * 89.0F);
		// The cast truncates, so density 1.5 gives 133 and density 2.0 gives 178. For 178 the URL
		// is the resolved artwork base followed by images/cdn/<appKey>/178/178/ios/circle.png, and
		// the spec's width and height match.
		spec.url = StringUtil.parseUrl(TAG, String.format(Locale.US, "%simages/cdn/%s/%d/%d/ios/circle.png", ApiConfig.resolveUrl(TheChurchApp.getAppContext().getString(R.string.artwork_url)), this.appKey, pixels, pixels));
		spec.width = pixels;
		spec.height = pixels;
		images.add(spec);
		content.images = images;

		content.displayOptions = getDisplayOptions();
		PromptHandler promptHandler = new PromptHandler(content);
		// Shown on whichever activity TheChurchApp reports as current when this is called.
		promptHandler.navigate(TheChurchApp.getCurrentActivity());
	}

	/**
	 * Same layout and artwork as the push prompt, but the positive item carries the set-as-home
	 * command, and the body names both this app and the root instance.
	 */
	public void dispatchPromptForSetAsHome()
	{
		ShowcaseContentHandler content = new ShowcaseContentHandler();

		content.title = "Your home";
		content.body = String.format("%s will be set as your home for %s. It will automatically open when the app launches.", getTitle(), ApplicationInstance.getRootInstance().getTitle());

		ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
		NavigationItem positiveResponse = new NavigationItem();
		positiveResponse.title = "OK, continue";
		AppHandler positiveHandler = new AppHandler();
		positiveHandler.appKey = this.appKey;
		positiveHandler.command = COMMAND_SET_AS_HOME;
		positiveResponse.setNavigationHandler(positiveHandler);
		NavigationItem negativeResponse = new NavigationItem();
		negativeResponse.title = "Not now";

		items.add(positiveResponse);
		items.add(negativeResponse);

		content.items = items;

		ImageSet images = new ImageSet();
		ImageSet.ImageSpec spec = new ImageSet.ImageSpec();
		// 89dp in pixels
		int pixels = (int) (TheChurchApp.getAppContext().getResources().getDisplayMetrics().density * 89.0F);
		spec.url = StringUtil.parseUrl(TAG, String.format(Locale.US, "%simages/cdn/%s/%d/%d/ios/circle.png", ApiConfig.resolveUrl(TheChurchApp.getAppContext().getString(R.string.artwork_url)), this.appKey, pixels, pixels));
		spec.width = pixels;
		spec.height = pixels;
		images.add(spec);
		content.images = images;

		content.displayOptions = getDisplayOptions();
		PromptHandler promptHandler = new PromptHandler(content);
		promptHandler.navigate(TheChurchApp.getCurrentActivity());
	}
}
