/*
 * Forwards a deleted-item notice to listeners. MediaPlaybackController.onItemDeleted builds one
 * with the deleted item, and notifyListeners passes it each registered listener in turn.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

class LocalItemDeletedNotifier extends MediaPlaybackController.ListenerNotifier {

    final MediaPlaybackController controller;
    final PlaylistItem item;
    final MediaPlaybackController playbackController;

    LocalItemDeletedNotifier(MediaPlaybackController controller, PlaylistItem item, MediaPlaybackController playbackController) {
        // ListenerNotifier is a non-static inner class of the controller, so this qualified super
        // call supplies its enclosing instance.
        controller.super();
        this.controller = controller;
        this.item = item;
        this.playbackController = playbackController;
    }

    @Override
    public void dispatch(MediaPlaybackController.PlaybackListener listener) {
        listener.onLocalAudioItemDeleted(item, playbackController);
    }
}
