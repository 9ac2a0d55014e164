/*
 * Runs Google sign-in and asks for a server auth code for the web client id from resources. login
 * discards any earlier client and builds a new one auto-managed by the activity. Once that client
 * connects, startSignIn launches the sign-in intent with request code 9001. onActivityResult
 * catches that code, and handleSignInResult either passes "code=<authCode>" to login(String) or
 * reports failure. The googleApiClient field is shared by all of these steps.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

public class GoogleAuthHandler extends AuthHandler implements GoogleApiClient.OnConnectionFailedListener, AuthActivity.ActivityResultListener {
	private GoogleApiClient googleApiClient = null;
	
	private void handleSignInResult(GoogleSignInResult result) {
		// Failure covers three cases: a null result, an unsuccessful result, or a success that
		// carries no server auth code.
		if (result == null || !result.isSuccess() || result.getSignInAccount().getServerAuthCode() == null) {
			onLoggedIn(false);
		}
		else {
			String oauthStr = String.format("%s=%s", "code", result.getSignInAccount().getServerAuthCode());
			login(oauthStr);
		}
	}
	
	private void startSignIn(Context context) {
		// If the client is not connected, nothing is started and no result is reported.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			Auth.GoogleSignInApi.signOut(googleApiClient);
            
            //register to receive the result
            ((AuthActivity) context).activityResultListener = this;

            // The activity's result listener is already set to this handler, so the result of this
            // intent comes back to onActivityResult.
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            AppCompatActivity activity = (AppCompatActivity)context;
            // This request code has to match the check in onActivityResult.
            activity.startActivityForResult(intent, 9001);
		}
	}

	@Override
	public void login(final Context context) {
		// A context that is not an AppCompatActivity returns silently, and onLoggedIn is not
		// called.
		AppCompatActivity activity = (context instanceof AppCompatActivity) ? (AppCompatActivity)context : null;
		if (activity == null) {
			return;
		}
		
		// The previous client is stopped from auto-managing its activity and then disconnected, so
		// the activity is free for the enableAutoManage call below.
		if (googleApiClient != null) {
			if (googleApiClient.getContext() instanceof AppCompatActivity)
				googleApiClient.stopAutoManage((AppCompatActivity)googleApiClient.getContext());
			
			googleApiClient.disconnect();
		}
		
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(TheChurchApp.getAppContext().getResources().getString(R.string.default_web_client_id)).build();
		googleApiClient = new GoogleApiClient.Builder(activity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).enableAutoManage(activity, this).build();
		googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int i) {
				// Both callbacks unregister themselves, so a later reconnect of this client does
				// not start sign-in a second time.
				googleApiClient.unregisterConnectionCallbacks(this); 
			}
			
			@Override
			public void onConnected(Bundle bundle) {
				googleApiClient.unregisterConnectionCallbacks(this);
				startSignIn(context);
			}
		});
		googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Connection failures arrive here through enableAutoManage and count as a failed login.
		onLoggedIn(false);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
		}
		
		// Returns false even when it has handled a 9001 result.
		return false;
	}

}
