/*
 * Starts a Facebook login and passes a successful access token to the base handler's login(String)
 * as "access_token=<token>". A cancel or an error reports failure through onLoggedIn(false). The
 * nested handler registers itself as the AuthActivity's result listener and feeds activity results
 * to the Facebook CallbackManager. It has to exist before registerCallback asks it for that
 * manager.
 */
package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.FacebookSdk;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import java.util.Arrays;

public class FacebookAuthHandler extends AuthHandler {
	private FacebookResultHandler activityResultHandler = null;
	
	private String getFacebookAppId() {
		// The app id comes from resources and is set on the SDK each time login runs, before
		// LoginManager is used.
		return TheChurchApp.getAppContext().getResources().getString(R.string.facebook_app_id);
	}

	@Override
	public void login(final Context context) {
		String facebookAppId = getFacebookAppId();
		FacebookSdk.setApplicationId(facebookAppId);
		
		LoginManager facebookLoginManager = LoginManager.getInstance();
		
		facebookLoginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

		// Each login replaces the previous handler. Its callbackManager exists only when the
		// context is an AuthActivity.
		activityResultHandler = new FacebookResultHandler(context);
		facebookLoginManager.registerCallback(activityResultHandler.getCallbackManager(), new FacebookCallback<LoginResult>() {
			@Override
			public void onCancel() {
				onLoggedIn(false);
			}

			@Override
			public void onError(FacebookException error) {
				// Only authorization exceptions show a toast, but every error reports a failed
				// login.
				if (error instanceof com.facebook.FacebookAuthorizationException)
					Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				onLoggedIn(false);
			}

			@Override
			public void onSuccess(LoginResult result) {
				// For example, token "abc" becomes "access_token=abc".
				String oauthStr = String.format("%s=%s", "access_token", result.getAccessToken().getToken());
				login(oauthStr);
			}
		});
		
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		facebookLoginManager.logInWithReadPermissions((Activity)context, Arrays.asList("public_profile", "email"));
	}

	/**
	 * Passes activity results from a Facebook login attempt to the callback manager
	 */
	private static class FacebookResultHandler implements AuthActivity.ActivityResultListener {
		private CallbackManager callbackManager = null;
		
		/**
		 * The activity keeps one listener at a time, so creating this handler takes over from
		 * whatever listener was registered before.
		 */
		public FacebookResultHandler(Context context) {
			//register this to receive the result
			if (context instanceof AuthActivity) {
				((AuthActivity) context).activityResultListener = this;
				callbackManager = CallbackManager.Factory.create();
			}
		}
		
		public CallbackManager getCallbackManager() {
			return callbackManager;
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			// With no manager, the result is reported as not handled.
			if (callbackManager == null)
				return false;

			return callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	};
}
