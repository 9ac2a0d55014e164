/*
 * Delivers a state change: setState creates one with the new state, and notifyListeners hands each
 * registered listener to dispatch, so all receive the same captured value.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.util.PlayerState;

class PlayerStateNotifier extends MediaPlaybackController.ListenerNotifier {

    final MediaPlaybackController controller;
    final PlayerState state;

    PlayerStateNotifier(MediaPlaybackController controller, PlayerState state) {
        controller.super();
        this.controller = controller;
        this.state = state;
    }

    @Override
    public void dispatch(MediaPlaybackController.PlaybackListener listener) {
        listener.onPlayerStateChanged(state);
    }
}
