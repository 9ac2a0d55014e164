/*
 * Signals the end of a seek. finishSeek creates one after restoring state, and dispatch hands each
 * listener the controller so it can read the settled position and state.
 */
package com.lanmetra.thechurchapp.media;

class SeekCompleteNotifier extends MediaPlaybackController.ListenerNotifier {

    final MediaPlaybackController controller;
    final MediaPlaybackController playbackController;

    SeekCompleteNotifier(MediaPlaybackController controller, MediaPlaybackController playbackController) {
        controller.super();
        this.controller = controller;
        this.playbackController = playbackController;
    }

    @Override
    public void dispatch(MediaPlaybackController.PlaybackListener listener) {
        listener.onSeekComplete(playbackController);
    }
}
