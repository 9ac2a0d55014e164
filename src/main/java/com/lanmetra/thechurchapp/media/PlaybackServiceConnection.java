/*
 * Receives the bind result for MediaPlaybackService and writes the service and the bound flag
 * straight into the controller's package-private fields. playLocal, stopForeground,
 * updateNotificationIcon and unbindAndStop read those fields to decide whether the service can be
 * used.
 */
package com.lanmetra.thechurchapp.media;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class PlaybackServiceConnection implements ServiceConnection {

    final MediaPlaybackController controller;

    PlaybackServiceConnection(MediaPlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        MediaPlaybackService.LocalBinder binder = (MediaPlaybackService.LocalBinder) service;
        controller.playbackService = binder.getService();
        controller.serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        controller.playbackService = null;
        controller.serviceBound = false;
    }
}
