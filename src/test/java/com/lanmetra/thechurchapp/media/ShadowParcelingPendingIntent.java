package com.lanmetra.thechurchapp.media;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Host part: the system keeps a copy of a broadcast PendingIntent's intent (it is parcelled), so
 * later changes to the caller's Intent do not reach it. Robolectric keeps the caller's object.
 */
@Implements(PendingIntent.class)
public class ShadowParcelingPendingIntent extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
