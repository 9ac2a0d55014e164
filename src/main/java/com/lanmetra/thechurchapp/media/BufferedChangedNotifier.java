/*
 * Carries a buffered-percentage change to listeners. notifyListeners calls dispatch once for each
 * registered listener, and dispatch reads the percent from the controller at that moment instead
 * of storing it.
 */
package com.lanmetra.thechurchapp.media;

class BufferedChangedNotifier extends MediaPlaybackController.ListenerNotifier {

    final MediaPlaybackController controller;
    final MediaPlaybackController playbackController;

    BufferedChangedNotifier(MediaPlaybackController controller, MediaPlaybackController playbackController) {
        controller.super();
        this.controller = controller;
        this.playbackController = playbackController;
    }

    @Override
    public void dispatch(MediaPlaybackController.PlaybackListener listener) {
        listener.onBufferedChanged(playbackController.getBufferedPercent());
    }
}
