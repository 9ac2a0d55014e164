package com.lanmetra.util.cast;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.cast.framework.h;
import com.google.android.gms.cast.framework.media.g;
import com.google.android.gms.cast.framework.n;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.StringUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the cast configuration from fixed values: notification actions, the activity opened from
 * the cast notification and media UI, and the receiver application ID.
 */
public class CastOptionsProvider implements h {

	@Override
	public List<n> getAdditionalSessionProviders(Context context) {
		// No additional session providers are registered.
		return null;
	}

	@Override
	public com.google.android.gms.cast.framework.d_2 getCastOptions(Context context) {

		String receiverApplicationId = (StringUtil.isNotEmpty("")) ? "" : "CC1AD845";

        // The int array refers to the action list above by index, so {0, 1, 2} covers all three
        // entries. Keep both in step when actions are added or removed.
        g notificationOptions =
                new g.a_2()
                        .a(Arrays.asList(
                                "com.google.android.gms.cast.framework.action.REWIND",
								"com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
								"com.google.android.gms.cast.framework.action.STOP_CASTING"
                                ),
                            new int[] {0, 1, 2})
                        .a(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? R.drawable.icon_notification
                                : R.mipmap.icon)
                        .a(CastActivity.class.getName())
                        .a(15000L)
                        .a();

        com.google.android.gms.cast.framework.media.a_2 mediaOptions = new com.google.android.gms.cast.framework.media.a_2.a_3()
                .a(CastActivity.class.getName())
                .a(notificationOptions)
                .a();

        com.google.android.gms.cast.framework.d_2 castOptions = new com.google.android.gms.cast.framework.d_2.a_2()
                .a(mediaOptions)
				.a(true)
                .a(receiverApplicationId)
                .a();

        return castOptions;
    }
}
