/*
 * Turns audio focus changes, and on versions before Lollipop phone call states, into volume and
 * playback commands for a player. The owner must set playerState and callback before focus events
 * arrive; both are used without null checks, and each event is ignored until the player reports
 * ready. requestFocus and releaseFocus pair through focusRequested, so repeating either one is a
 * no-op. resumeOnFocus and pausedByCall record whether playback was running when interrupted, so
 * it restarts only if it had been playing.
 */
package com.lanmetra.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

@SuppressWarnings("JavaDoc")
public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener
{
	public interface PlayerStateProvider
	{
		boolean isReady();
		boolean isPlaying();
	}

	public interface AudioFocusCallback
	{
		void setVolume(float volume);
		void setPlaybackState(PlayerState state);
	}

	public AudioFocusCallback callback = null;
	public PlayerStateProvider playerState = null;

	private boolean focusRequested = false;
	/**
	 * Public flags for the owner: phoneCallActive follows the call state, and focusLost is set on
	 * full or transient loss and cleared on gain.
	 */
	public boolean phoneCallActive = false;
	public boolean focusLost = false;
	private boolean pausedByCall = false;
	private boolean resumeOnFocus = false;

	@SuppressWarnings("JavaDoc")
	public void releaseFocus() {
		if (!focusRequested) return;
		focusRequested = false;

		AudioManager audioManager = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);

		//noinspection deprecation
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			TelephonyManager telephonyManager = (TelephonyManager) TheChurchApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	@SuppressWarnings("JavaDoc")
	public void requestFocus() {
		if (focusRequested) return;
		focusRequested = true;

		AudioManager audioManager = (AudioManager)TheChurchApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

		// Requests lasting focus on the music stream; if it is refused, the call-state listener is
		// not registered.
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.d("AudioManager", "Could not get audio focus");
			return;
		}

		//noinspection deprecation
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			TelephonyManager telephonyManager = (TelephonyManager)TheChurchApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

		if (!playerState.isReady()) return;

		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				focusLost = false;
				// Restarts only if playback was running when focus was lost, then restores full
				// volume if the player is playing.
				if (resumeOnFocus) {
					callback.setPlaybackState(PlayerState.Started);
					resumeOnFocus = false;
				}

				if (!playerState.isPlaying()) return;

				callback.setVolume(1.0f);
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				focusLost = true;
				if (playerState.isPlaying()) {
					resumeOnFocus = true;
				}
				callback.setPlaybackState(PlayerState.Stopped);
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				focusLost = true;
				if (playerState.isPlaying()) {
					resumeOnFocus = true;
				}
				callback.setPlaybackState(PlayerState.Paused);
				break;

			// Ducking lowers the volume to a tenth without pausing or setting focusLost; the next
			// gain restores 1.0.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (!playerState.isPlaying()) return;
				callback.setVolume(0.1f);
				break;

			default:
				break;
		}
	}

	@SuppressWarnings("deprecation")
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (!playerState.isReady()) return;

			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					phoneCallActive = false;

					//start play if it was paused below
					if (pausedByCall) {
						AudioFocusController.this.callback.setPlaybackState(PlayerState.Started);
						pausedByCall = false;
					}
					break;

				// Off-hook covers both answering and dialing out. Playback pauses either way, but
				// it resumes at idle only if it had been playing.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					phoneCallActive = true;

					//remember to resume playback once the call ends
					if (playerState.isPlaying()) {
						pausedByCall = true;
					}
					AudioFocusController.this.callback.setPlaybackState(PlayerState.Paused);
					break;

				// Ringing alone does not pause playback.
				case TelephonyManager.CALL_STATE_RINGING:
					phoneCallActive = true;
					break;

				default:
					Log.i("PhoneStateListener", "Unknown phone state: " + state);
					break;
			}
		}
	};

}
