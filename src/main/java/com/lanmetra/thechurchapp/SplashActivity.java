package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.LogUtil;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpConnectionOptions;
import com.lanmetra.util.http.ShortLinkCache;

import java.util.List;
import java.util.Map;

/**
 * Shown first on launch; it picks between the app utility, the start screen or the
 * unsupported-device error, then always closes itself.
 */
public class SplashActivity extends Activity {

	/**
	 * Prepare window state
	 */
	private void prepareWindow() {
		// Each splash creation clears the stored analytics session keys and starts a new session
		// id.
		logDeviceInfo();
		getWindow().setFormat(PixelFormat.RGBA_8888);
		TheChurchApp.clearAnalyticsSession();
		TheChurchApp.refreshSessionId();
	}

	/**
	 * Handle deeplinks by directly checking for data. Otherwise process any pending handlers.
	 */
	private void handleIntentData(final boolean freshLaunch) {
		Uri incomingUri = getIntent().getData();
		if( incomingUri != null ) {
			List<BaseHandler> handlers = NavigationHandler.getSapHandlersFromUri(incomingUri);
			if( handlers != null ) {
				NavigationHandler.queueSapHandlers(handlers);
			}
			else {
				if( "https".equals(incomingUri.getScheme()) ) {
					// Request headers only; a short link reports its target in X-Sap-Short-Url
					final HttpConnectionOptions options = new HttpConnectionOptions();
					// Redirects are not followed, so the headers read in onResponse come from
					// the link's own response.
					options.follow3xxRedirects = false;
					options.method = "HEAD";
					ServiceLocator.createDownloader(new DownloadCallback() {
						@Override public void onResponse(byte[] response, int httpCode, Map<String, String> headers, boolean fromCache) {
							// With no headers, no X-Sap-Short-Url value or an unparsable value,
							// uri is null and nothing is queued.
							final Uri uri = StringUtil.toUri("SplashActivity", (headers != null ? headers.get("X-Sap-Short-Url") : null));
							if( !ResponseUtils.isError(httpCode) && uri != null ) {
								// Requests the reported target with a GET, so its body comes back. The
								// short link is cached only once it yields at least one handler.
								options.method = "GET";
								ServiceLocator.createDownloader(new DownloadCallback() {
									@Override public void onTextReceived(String response) {
										List<BaseHandler> handlers = NavigationHandler.getSapHandlersFromUri(StringUtil.toUri("SplashActivity", response));
										if( StringUtil.hasItems(handlers) ) {
											ShortLinkCache.add(uri.toString());
											NavigationHandler.queueSapHandlers(handlers);
										}
									}
								}).download(uri.toString(), null, options);
							}
						}
						// Text from the first request is read as a link. The original URL is
						// cached only when it maps to at least one handler.
						@Override public void onTextReceived(String response) {
							List<BaseHandler> handlers = NavigationHandler.getSapHandlersFromUri(StringUtil.toUri("SplashActivity", response));
							if( StringUtil.hasItems(handlers) ) {
								ShortLinkCache.add(incomingUri.toString());
								NavigationHandler.queueSapHandlers(handlers);
							}
						}
					}).download(incomingUri.toString(), null, options);
				}
			}
		}
		else if( !freshLaunch && TheChurchApp.pendingSapHandlers.size() > 0 ) {
			// Runs after a 200 ms delay, and only if a MainActivity is current by then. Otherwise
			// the handlers stay queued.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override public void run() {
					if( TheChurchApp.getCurrentActivity() != null && TheChurchApp.getCurrentActivity() instanceof MainActivity ) {
						((MainActivity)TheChurchApp.getCurrentActivity()).processPendingHandlers();
					}
				}
			}, 200);
		}
	}

	/**
	 * Log metrics about device
	 */
	private void logDeviceInfo() {
		LogUtil.log("SplashActivity", this.getPackageName());
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LogUtil.log("SplashActivity", metrics.widthPixels + "x" + metrics.heightPixels);
		LogUtil.log("SplashActivity", metrics.toString());
	}

	/**
	 * Open AppUtility
	 */
	private void openAppUtility() {
		if( !isFinishing() ) {
			Intent intent = new Intent(this, AppUtilityActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Keep the splash out of the back stack
			finish();
		}
	}

	/**
	 * Open error screen
	 */
	private void openErrorScreen() {
		Intent intent = new Intent(this, ErrorActivity.class);
		intent.putExtra("showOptionsMenu", false);
		intent.putExtra("errorTitleId", R.string.empty_string);
		intent.putExtra("errorTextId", R.string.error_phoneonly);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Navigate to initial view
	 */
	private void navigateNext() {
		// Stops a second screen from being started once the splash is already closing.
		if( isFinishing() ) {
			return;
		}
		TheChurchApp.resumeSession(this);
		// Fresh launch means the holder has no entry for the app key. In that case the app is
		// launched from scratch; otherwise it goes to home.
		boolean freshLaunch = !ServiceLocator.INSTANCE.getHolder().containsAppKey(ApiConfig.APP_KEY);
		if( freshLaunch ) {
			MainActivity.launchApp(ApiConfig.APP_KEY, this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else {
			NavigationHandler.navigate("home", null, TheChurchApp.getAppContext());
		}
		// On a fresh launch, queued handlers are left for the newly launched app and are not
		// processed here.
		handleIntentData(freshLaunch);
		finish(); // Keep the splash out of the back stack
	}

	/**
	 * Initialize and launch
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prepareWindow();
		// Block unsupported devices from starting the app
		if( !DeviceUtil.isUnsupportedDevice() ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			/**
			 * Open the app utility if it is enabled
			 */
			if( ApiConfig.isAppUtilityEnabled() ) {
				openAppUtility();
			} else {
				navigateNext();
			}
		} else {
			openErrorScreen();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the current activity and records the background time that resumeSession later
		// measures, unless the next screen has already resumed and become the current activity.
		if( TheChurchApp.getCurrentActivity() == this ) {
			TheChurchApp.onAppBackground();
		}
	}
}
