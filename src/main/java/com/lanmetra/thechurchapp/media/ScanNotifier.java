/*
 * Tells listeners that a scan step ran. scan creates one after seeking or ending the scan, and
 * listeners read the new position from the controller passed in.
 */
package com.lanmetra.thechurchapp.media;

class ScanNotifier extends MediaPlaybackController.ListenerNotifier {
    final MediaPlaybackController controller;
    final MediaPlaybackController playbackController;

    ScanNotifier(MediaPlaybackController controller, MediaPlaybackController playbackController) {
        controller.super();
        this.controller = controller;
        this.playbackController = playbackController;
    }

    @Override
    public void dispatch(MediaPlaybackController.PlaybackListener listener) {
        listener.onScan(playbackController);
    }
}
