/*
 * Snapshots the item, position and duration when updatePosition runs. Every listener reached by
 * notifyListeners gets identical values, even if playback moves on during the loop.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

class PositionChangedNotifier extends MediaPlaybackController.ListenerNotifier {

    final MediaPlaybackController controller;
    final PlaylistItem item;
    final int position;
    final int duration;

    PositionChangedNotifier(MediaPlaybackController controller, PlaylistItem item,
                            int position, int duration) {
        controller.super();
        this.controller = controller;
        this.item = item;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public void dispatch(MediaPlaybackController.PlaybackListener listener) {
        listener.onPositionChanged(item, position, duration);
    }
}
