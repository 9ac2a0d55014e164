/*
 * Supplies the Cast framework with its options: the receiver application ID, a media notification
 * and expanded controller that both open CastActivity, and a flag that stops the receiver app when
 * a session ends. getCastOptions builds the notification options first, wraps them in media
 * options, and then wraps those in the final CastOptions.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.SessionProvider;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		// No session providers beyond the Cast session itself are offered.
		return null;
	}

	@Override
	public com.google.android.gms.cast.framework.CastOptions getCastOptions(Context context) {

		String receiverApplicationId = (StringUtil.isNotEmpty("")) ? "" : "CC1AD845";

        // The int array picks actions by their index in the action list for the compact
        // notification view, so all three appear there. The skip step makes the rewind action jump
        // back 15000 ms, which is 15 seconds.
        NotificationOptions notificationOptions =
                new NotificationOptions.Builder()
                        .setActions(Arrays.asList(
                                "com.google.android.gms.cast.framework.action.REWIND",
								"com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
								"com.google.android.gms.cast.framework.action.STOP_CASTING"
                                ),
                            new int[] {0, 1, 2})
                        .setSmallIconDrawableResId(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? R.drawable.icon_notification
                                : R.mipmap.icon)
                        .setTargetActivityClassName(CastActivity.class.getName())
                        .setSkipStepMs(15000L)
                        .build();

        com.google.android.gms.cast.framework.media.CastMediaOptions mediaOptions = new com.google.android.gms.cast.framework.media.CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(CastActivity.class.getName())
                .setNotificationOptions(notificationOptions)
                .build();

        return new com.google.android.gms.cast.framework.CastOptions.Builder()
                .setCastMediaOptions(mediaOptions)
				.setStopReceiverApplicationWhenEndingSession(true)
                .setReceiverApplicationId(receiverApplicationId)
                .build();
    }
}
