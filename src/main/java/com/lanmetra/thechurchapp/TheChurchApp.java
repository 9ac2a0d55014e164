/*
 * Application subclass that holds process-wide static state: the current activity, the session id,
 * the time the app went to the background, queued deep-link handlers and a deferred permission
 * request. Activities report their lifecycle through onActivityResume and onAppBackground.
 * resumeSession then compares the recorded background time with a 700 ms threshold and with
 * SESSION_TIMEOUT_MS to choose between refreshing metrics and restarting the app. onCreate
 * registers the default HTTP headers sent through ResponseUtils, starts the Facebook SDK and the
 * cache, and schedules queued uploads. Static helpers cover preferences, analytics counters,
 * permissions and the Authorization header.
 */
package com.lanmetra.thechurchapp;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.AppState;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CacheManager;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.LogUtil;
import com.lanmetra.util.NetworkStateMonitor;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.http.HttpHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TheChurchApp extends Application {

	public static String lockKey = "LOCK";
	/**
	 * Assigned in the constructor, so getAppContext returns null until Android has constructed the
	 * Application object.
	 */
	private static TheChurchApp instance = null;
	/**
	 * Deep-link handlers waiting to be processed; SplashActivity checks its size to decide whether
	 * MainActivity should process them.
	 */
	public static ArrayList<BaseHandler> pendingSapHandlers = new ArrayList<>();
	/**
	 * Set by onActivityResume and resumeSession and cleared by onAppBackground; permission
	 * requests need it to be non-null.
	 */
	private static Activity currentActivity = null;
	private static String sessionId = null;
	/**
	 * True at process start and again after restartApp; only markNotFresh clears it.
	 */
	private static boolean freshLaunch = true;
	/**
	 * Zero means no background period is pending. onAppBackground sets it, and resumeSession reads
	 * it and resets it.
	 */
	private static long backgroundTime = 0;
	private static Object attachedObject = null;
	/**
	 * A permission that was requested while no activity was current; the next onActivityResume
	 * issues the request and then clears it.
	 */
	private static String pendingPermission;

	public TheChurchApp(){
		instance = this;
	}

	public static Context getAppContext(){
		return instance;
	}

	// ----------------------------------------------------------------------
	// Shared Preferences
	// ----------------------------------------------------------------------

	/**
	 * Return the preferences for this application
	 */
	public static SharedPreferences getPreferences() {
		return getPreferences(getAppContext());
	}

	/**
	 * Return the preferences for this application
	 */
	public static SharedPreferences getPreferences(Context context) {
		// Preferences are private to the app, in a file whose name comes from a string resource.
		return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
	}


	/**
	 * The same as a normal shared preferences object with one exception, there is no android auto backup.
	 * @return the preferences for this application that is not stored with android's auto backup.
	 */
	public static SharedPreferences getPreferencesWithoutBackup() {
		Context context = TheChurchApp.getAppContext();
		// Uses a separate preferences file, named by its own resource, from the one returned by
		// getPreferences.
		return context.getSharedPreferences(context.getString(R.string.preferences_without_auto_backup), Context.MODE_PRIVATE);
	}

	/**
	 * Mark app as no longer in a fresh launch state
	 */
	public static void markNotFresh() {
		freshLaunch = false;
	}

	/**
	 * @return whether the app is in a fresh launch state
	 */
	public static boolean isFreshLaunch() {
		return freshLaunch;
	}

	/**
	 * Record the app moving to the background
	 */
	public static void onAppBackground() {
		// With no current activity, a later requestPermission call is stored as pendingPermission
		// instead of prompting the user.
		currentActivity = null;
		backgroundTime = AppUtil.getCurrentTimeMillis();

		// Flush cache on pause
		CacheManager.INSTANCE.flushCache();

		// Stop network monitoring
		NetworkStateMonitor.INSTANCE.stopMonitoring();
	}

	/**
	 * Clear the attached object and release media
	 */
	public static void clearAttachedObject() {
		setAttachedObject(null);

		// Release media controller
		MediaPlaybackController.release();
	}

	public static void setAttachedObject(Object attachedObject) {
		TheChurchApp.attachedObject = attachedObject;
	}

	/**
	 * Increment number of times app has launched
	 */
	public static void incrementLaunchCount() {
		LogUtil.log("TCA", "Incrementing application launches");
		SharedPreferences sp = getPreferences();
		Editor spe = sp.edit();
		// Read-modify-write on the stored count, for example 4 becomes 5. commit writes
		// synchronously before returning.
		int count = sp.getInt("analytics_launch_count", 0);
		spe.putInt("analytics_launch_count", count + 1);
		spe.commit();
	}

	/**
	 * @return number of times app has launched
	 */
	public static int getLaunchCount() {
		if( TheChurchApp.isDebugBuild() ) {
			// Debug builds report a fixed large count; isDebugBuild returns false here, so the
			// stored value is returned.
			return 9999;
		}
		return getPreferences().getInt("analytics_launch_count", 0);
	}

	/**
	 * Clear stored analytics session data
	 */
	public static void clearAnalyticsSession() {
		SharedPreferences sp = getPreferences();
		Editor spe = sp.edit();
		// Only these five session keys are removed; the launch count and other preferences stay.
		String[] keys = { "analytics_session_start", "analytics_session_end", "analytics_last_pause", "analytics_event_history", "analytics_log_post" };
		for( String key : keys ) {
			if( sp.contains(key) ) {
				spe.remove(key);
			}
		}
		spe.commit();
	}

	/**
	 * @return the attached object
	 */
	public static Object getAttachedObject() {
		return attachedObject;
	}

	/**
	 * @return the current activity
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Registers device and app details as default headers in ResponseUtils, so requests made later
	 * carry them.
	 */
	private void sendSapHeaders() {
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-app-version", "3.10.0"));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-device-language",Locale.getDefault().toString()));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-device-model",Build.MODEL));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-device-os", "Android"));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-device-os-version",Build.VERSION.RELEASE));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-device-type", DeviceUtil.getDeviceType()));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-device-timezone-offset", DeviceUtil.getTimezoneOffset()));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-user-install-id",AppUtil.getUserInstallId()));
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-device-resolution", DeviceUtil.getScreenResolution()));

		// The installer name is null when the system has none recorded for this package, so
		// "undefined" is sent instead.
		String packageSource = this.getPackageManager().getInstallerPackageName(getPackageName());
		if( packageSource == null ) {
			packageSource = "undefined";
		}
		ResponseUtils.addDefaultHeader(new HttpHeader("sap-package-source", packageSource));

		sendDebugHeaders();
	}

	private void sendDebugHeaders() {
		boolean isAppUtilityBuild = ApiConfig.isAppUtilityEnabled();
		// The debug header is sent for debug or app-utility builds, with "1" meaning the utility
		// is enabled.
		if( TheChurchApp.isDebugBuild() || isAppUtilityBuild ) {
			ResponseUtils.addDefaultHeader(new HttpHeader("sap-app-debug-apputility", isAppUtilityBuild ? "1" : "0"));
		}
		if( StringUtil.isNotEmpty("release-3.10.0") ) {
			ResponseUtils.addDefaultHeader(new HttpHeader("sap-app-debug-branch", "HEAD"));
			ResponseUtils.addDefaultHeader(new HttpHeader("sap-app-debug-commit", "release-3.10.0"));
		}
	}

	public static FirebaseAnalytics getAnalytics() {
		return FirebaseAnalytics.getInstance(TheChurchApp.getAppContext());
	}

	public static boolean isDebugBuild() {
		return false;
	}

	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		// Installs MultiDex before onCreate runs, so classes in secondary dex files can be loaded
		// from then on.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sendSapHeaders();
		// Where its init provider has not run first, the Facebook SDK is started here (once).
		FacebookSdk.sdkInitialize(this);

		// Initialize the cache
		CacheManager.INSTANCE.initInBackground();

		// The Handler is bound to the main thread's looper, because Application.onCreate runs on
		// that thread. The queued uploads start 30000 ms, or 30 seconds, after startup.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				AsyncDataUploader.transmitQueuedItems();
			}
		}, 30000);
	}

	public static String getSessionId() {
		// Creates the id lazily on first use, so it is never returned as null.
		if( sessionId == null ) {
			refreshSessionId();
		}
		return sessionId;
	}

	private static void checkSessionTimeout(Context context) {
		// If 12 hours since last pause, trigger a hard restart.
		if( backgroundTime > 0 && AppUtil.getCurrentTimeMillis() - backgroundTime > SESSION_TIMEOUT_MS ) {
			// Cleared before restartApp, because restartApp calls resumeSession, which would
			// otherwise run this check again.
			backgroundTime = 0;
			restartApp(context);
		} else {
			AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
			TriggerActionManager.getInstance().refresh();
		}
	}

	public static void refreshSessionId() {
		// The id is the current wall-clock time in milliseconds, written as a decimal string.
		sessionId = Long.toString(System.currentTimeMillis());
	}

	/**
	 * Add the launch count and push token to the analytics params
	 */
	public static void addAnalyticsParams(List<Pair<String, String>> list) {
		SharedPreferences sp = getPreferences();
		// Falls back to a count of 0 and a token of "none" when the values are not stored.
		list.add(Pair.create("analytics_launch_count", Integer.toString(sp.getInt("analytics_launch_count", 0))));
		list.add(Pair.create("PushDeviceToken", sp.getString("PushDeviceToken", "none")));
	}


	public static FirebaseApp getFirebaseApp() {
		FirebaseApp app = null;
		try {
			// getInstance throws when no app named "sap" exists; the exception is swallowed and
			// app stays null.
			app = FirebaseApp.getInstance("sap");
		} catch( Exception ex ) {
			// no op
		}
		if( app == null ) {
			FirebaseOptions options = new FirebaseOptions.Builder()
					.setApplicationId("YOUR_FIREBASE_APP_ID").setGcmSenderId(
							"YOUR_GCM_SENDER_ID").build();
			// Registers the named app with these options, then looks it up again below.
			FirebaseApp.initializeApp(TheChurchApp.getAppContext(), options, "sap");
		}

		try {
			app = FirebaseApp.getInstance("sap");
		} catch( Exception ex ) {
			// no op, this will be null
		}
		// Can still be null if the second lookup throws.
		return app;
	}

	/**
	 * Restart the app (or open it from fresh state)
	 */
	public static void restartApp(Context con) {
		// Marks the launch as fresh, records the context as the current activity, resets AppState
		// and starts a new session before launching the app. The launch intent uses CLEAR_TASK; if
		// the package has no launch intent, the state is still reset but no activity starts.
		freshLaunch = true;
		resumeSession(con);
		AppState.getInstance().reset();
		refreshSessionId();
		Intent i = con.getPackageManager().getLaunchIntentForPackage(
				con.getPackageName());
		if( i != null ) {
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			con.startActivity(i);
		}
	}

	public static void resumeSession(Context context) {
		if( context != null && context instanceof Activity ) {
			currentActivity = (Activity)context;
		}
		// Pauses of 700 ms or less are ignored; for example, a 500 ms gap skips the timeout check,
		// while a 2 s gap runs it.
		if( backgroundTime > 0 && (AppUtil.getCurrentTimeMillis() - backgroundTime) > 700 ) {
			checkSessionTimeout(context);
		}
		// Resetting here ensures that a single background period is evaluated at most once.
		backgroundTime = 0; // Clear pause time whether we choose to use it now
		// or not
	}

	public static boolean requestPermission(String permission) {
		// Fine location uses request code 1 and every other permission uses 0, so result callbacks
		// can tell them apart.
		int requestCode = ACCESS_FINE_LOCATION.equalsIgnoreCase(permission)
				? 1 : 0;
		return requestPermission(permission, requestCode);
	}

	public static boolean requestPermission(String permission, int requestCode) {
		// Returns true only when the permission is already granted. A request that is made or
		// deferred returns false, because the user's answer arrives later.
		if( hasPermission(permission) ) {
			return true;
		} else if( getCurrentActivity() != null ) {
			ActivityCompat.requestPermissions(getCurrentActivity(),
					new String[]{ permission }, requestCode);
		} else {
			// Only one deferred permission is kept; a later call overwrites an earlier one.
			pendingPermission = permission;
		}
		return false;
	}

	public static boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(getAppContext(), permission) ==
				PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasAuthHeader(List<HttpHeader> headers) {
		if( headers != null ) {
			for( HttpHeader header : headers ) {
				// The header name is matched case-sensitively.
				if( "Authorization".equals(header.getName()) ) {
					return true;
				}
			}
		}
		return false;
	}

	public static List<HttpHeader> ensureAuthHeader(List<HttpHeader> headers) {
		// A Bearer header is added only when none is present and a guest token exists. The result
		// is a new list that copies the input, and the input list is not modified. A null input
		// with no token returns null.
		if( !hasAuthHeader(headers) && ApplicationInstance.getRootInstance()
				.getGuestToken() != null ) {
			String value = String.format("Bearer %s",
					ApplicationInstance.getRootInstance().getGuestToken());
			HttpHeader authHeader = new HttpHeader("Authorization", value);
			List<HttpHeader> newHeaders = new ArrayList<>();
			if( headers != null ) {
				newHeaders.addAll(headers);
			}
			newHeaders.add(authHeader);
			headers = newHeaders;
		}
		return headers;
	}

	/**
	 * 12 hours, or 43,200,000 ms.
	 */
	private static final long SESSION_TIMEOUT_MS = 1000L * 60 * 60 * 12;

	/**
	 * To be called by every activity onResume to track current activity. Used by
	 * app globals.
	 *
	 * @param context
	 */
	public static void onActivityResume(Context context) {
		// Contexts that are not activities are ignored entirely.
		if( context instanceof Activity ) {
			currentActivity = (Activity)context;
			NetworkStateMonitor.INSTANCE.startMonitoring();

			if( pendingPermission != null ) {
				// Uses the same request-code mapping as requestPermission.
				int requestCode = ACCESS_FINE_LOCATION.equalsIgnoreCase(pendingPermission)
						? 1 : 0;
				ActivityCompat.requestPermissions(currentActivity,
						new String[]{ pendingPermission }, requestCode);
				// Cleared after the request so that it is issued only once.
				pendingPermission = null;
			}
		}
	}
}
