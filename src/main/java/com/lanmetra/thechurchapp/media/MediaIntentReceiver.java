/*
 * Broadcast receiver that turns media-button and audio-becoming-noisy broadcasts into calls on the
 * shared MediaPlaybackController. onReceive either acts on a key directly (stop, next, previous)
 * or reduces it to a plain play or pause code, which handleMediaKey then carries out. A noisy
 * broadcast is handled as pause, and only while something is actually playing.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaIntentReceiver extends BroadcastReceiver {
    public MediaIntentReceiver() {

    }

    /**
     * Only PLAY and PAUSE codes act; any other code does nothing. Pause stops the player outright
     * when the duration is negative and otherwise pauses the active player.
     */
    private void handleMediaKey(int key) {
        MediaPlaybackController controller = MediaPlaybackController.getInstance();

        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            controller.trackEvent("pause");
            if (controller.getDuration() < 0) {
                controller.stopPlayer();
            } else {
                MediaPlaybackController.pauseActive();
            }
        } else if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
            controller.trackEvent("play");
            controller.playCurrent();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Default used by the noisy-broadcast path, which falls through to handleMediaKey as a
        // pause.
        int keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;

        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events act, so one button press triggers once rather than again on key
            // up.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;

            MediaPlaybackController controller = MediaPlaybackController.getInstance();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Headset hook and play/pause work as a toggle: PLAY when nothing is playing,
                    // PAUSE otherwise.
                    keyCode = !controller.isActuallyPlaying() ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop drops foreground status first, then pauses only if audio is still
                    // playing.
                    controller.stopForeground();

                    if (controller.isActuallyPlaying()) {
                        handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    }
                    return;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    controller.fastForward();
                    return;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    controller.rewind();
                    return;
                default:
                    return;
            }
        } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Only pause when something is actually playing
            if (!MediaPlaybackController.getInstance().isActuallyPlaying()) {
                return;
            }
        } else {
            return;
        }

        handleMediaKey(keyCode);
    }
}
