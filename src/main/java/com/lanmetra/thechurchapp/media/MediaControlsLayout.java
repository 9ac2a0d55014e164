/*
 * Hosts the media player screen: it inflates a data-bound layout tied to the
 * MediaPlaybackController singleton, refreshes the video, background, info and control views from
 * the controller's state, and fades the control overlays out after a period of playback. A Handler
 * carries two delayed messages, one to start the auto-hide fade and one to call the host
 * activity's setFullscreen(false). A tap, regaining focus, or the navigation bar reappearing
 * brings the controls back. The order of setup matters: initViews inflates the layout before
 * setupAnimations looks up the views to animate, and refreshState runs last once the animator set
 * exists.
 */
package com.lanmetra.thechurchapp.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;

import java.lang.ref.WeakReference;

public final class MediaControlsLayout extends ConstraintLayout implements Animator.AnimatorListener, View.OnClickListener
{
	//-----------------------------------------------------------------------------------------------------------------------
	// handler
	//-----------------------------------------------------------------------------------------------------------------------

	private static class ControlsHandler extends Handler
	{
		private final WeakReference<MediaControlsLayout> ref;

		ControlsHandler(MediaControlsLayout view)
		{
			ref = new WeakReference<MediaControlsLayout>(view);
		}


		@Override
		public void handleMessage(Message msg)
		{
			MediaControlsLayout layout = ref.get();
			if (layout == null) return;

			switch (msg.what)
			{
				case MSG_AUTO_HIDE:
					// The first child stands in for the whole set: if its fade has already
					// started, the fade is not restarted.
					if (layout.canAutoHide() && !layout.animations.getChildAnimations().get(0).isStarted())
					{
						// The duration is reset to 750 ms because a tap may have left the set at
						// 250 ms.
						layout.animations.setDuration(750);
						layout.fadeOutControls();
					}
					break;
				case MSG_HIDE_FULLSCREEN_UI:
					// Fullscreen is only switched off while nothing requires the controls to stay
					// on screen.
					if (!layout.shouldKeepControlsVisible()) layout.setFullscreenUi(false);
					break;
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// constants
	//-----------------------------------------------------------------------------------------------------------------------

	private static final int MSG_AUTO_HIDE = 1;
	private static final int MSG_HIDE_FULLSCREEN_UI = 2;
	/**
	 * Both delays are in milliseconds and are passed to Handler.sendMessageDelayed.
	 */
	private static final int AUTO_HIDE_DELAY = 3000;
	private static final int HIDE_DELAY = 1000;

	//-----------------------------------------------------------------------------------------------------------------------
	// controller
	//-----------------------------------------------------------------------------------------------------------------------

	private PlayerState playState = PlayerState.Idle;
	private Handler handler = new ControlsHandler(this);
	private AnimatorSet animations = null;
	private ViewDataBinding binding;
	/**
	 * Logical visibility of the controls; it becomes false as soon as a fade starts, before the
	 * views are actually hidden.
	 */
	private boolean controlsVisible = true;
	/**
	 * Static, so the last system UI flags are shared by every instance of this layout.
	 */
	private static int lastSystemUiVisibility;
	private Rect windowRect = null;

	//-----------------------------------------------------------------------------------------------------------------------
	// initializers
	//-----------------------------------------------------------------------------------------------------------------------

	public MediaControlsLayout(Context context)
	{
		super(context);
		initViews();
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// private methods
	//-----------------------------------------------------------------------------------------------------------------------

	private void scheduleMessage(int msg, int delayMillis, boolean ensureMessageQueued)
	{
		// brute force - clear other messages of the same type
		handler.removeMessages(msg);

		if (ensureMessageQueued && MediaPlaybackController.getInstance().getState() == PlayerState.Started && MediaPlaybackController.getInstance().isReady())
		{
			Message message = handler.obtainMessage(msg);
			handler.sendMessageDelayed(message, delayMillis);
		}
	}

	private Animator createFadeOut(View target)
	{
		return ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
	}

	private void setControlsVisibility(boolean visible)
	{
		// Hidden controls become INVISIBLE, not GONE, so the constraint layout keeps their space.
		ViewUtil.setVisibility(findViewById(R.id.top_controls), visible, View.INVISIBLE, false);
		ViewUtil.setVisibility(findViewById(R.id.bottom_controls), visible, View.INVISIBLE, false);
		// The top gradient appears only in video mode; the bottom gradient follows the controls in
		// both modes.
		ViewUtil.setVisibility(findViewById(R.id.media_top_gradient),
				visible && MediaPlaybackController.getInstance().videoMode, View.INVISIBLE, false);
		ViewUtil.setVisibility(findViewById(R.id.media_bottom_gradient), visible, View.INVISIBLE, false);
	}

	/**
	 * Applies the logical flag, sets the views, re-evaluates auto-hide and cancels any pending
	 * fullscreen message. Showing calls setFullscreen(true) at once; hiding queues a
	 * setFullscreen(false) 1000 ms later, and only if playback is started and ready.
	 */
	private void setControlsShown(boolean visible)
	{
		controlsVisible = visible;
		setControlsVisibility(visible);

		updateVisibility();
		scheduleHideControls(false);

		if (visible) setFullscreenUi(true);
		else scheduleHideControls(true);
	}

	private void scheduleHideControls(boolean ensureMessageQueued)
	{
		scheduleMessage(MSG_HIDE_FULLSCREEN_UI, HIDE_DELAY, ensureMessageQueued);
	}

	/**
	 * Reads the decor view bounds, which exist only when the context is a
	 * FullscreenFragmentActivity, and pushes them into the binding's windowRect variable,
	 * executing the binding immediately so the layout uses the new rect.
	 */
	private void updateWindowRect()
	{
		View root = null;

		if (getContext() instanceof FullscreenFragmentActivity) root = ((FullscreenFragmentActivity)getContext()).getWindow().getDecorView();

		if (root == null) return;

		windowRect = DeviceUtil.getViewRect(root);

		if (binding != null)
		{
			binding.setVariable(BR.windowRect, windowRect);
			binding.notifyPropertyChanged(BR.windowRect);
			binding.executePendingBindings();
		}
	}

	private void setFullscreenUi(boolean fullscreen)
	{
		if (getContext() instanceof FullscreenFragmentActivity)
		{
			((FullscreenFragmentActivity)getContext()).setFullscreen(fullscreen);
		}
	}

	private void initViews()
	{
		// The layout editor preview gets a plain inflation with no binding, animations or
		// controller access.
		if (isInEditMode())
		{
			ViewUtil.inflateLayout(R.layout.media_layout, this, getContext());
			return;
		}

		binding = DataBindingUtil.inflate(
				(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
				R.layout.media_layout, this, true);

		binding.setVariable(BR.controller, MediaPlaybackController.getInstance());
		ViewUtil.setBindingScale(binding, R.dimen.sdw_margin_percent_default);
		setClipChildren(false);
		setClipToPadding(false);
		setupAnimations();
		refreshState();
	}

	/**
	 * Builds one AnimatorSet that fades all four overlay views from alpha 1 to 0 together, with
	 * this class as its listener, so that onAnimationEnd can turn the finished fade into real
	 * visibility.
	 */
	private void setupAnimations()
	{
		setOnClickListener(this);

		// get animations for each of the subviews
		Animator topControls = createFadeOut(findViewById(R.id.top_controls));
		Animator bottomControls = createFadeOut(findViewById(R.id.bottom_controls));
		Animator topGradient = createFadeOut(findViewById(R.id.media_top_gradient));
		Animator bottomGradient = createFadeOut(findViewById(R.id.media_bottom_gradient));

		// join them into an animator set (like a timeline)
		animations = new AnimatorSet();
		animations.playTogether(topControls, bottomControls, topGradient, bottomGradient);
		animations.setDuration(750);
		animations.setInterpolator(new AccelerateInterpolator());
		animations.addListener(this);

		// show the controls again when the navigation bar comes back
		setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// XOR keeps only the flags that changed. For example, if the last value had
				// HIDE_NAVIGATION set and the new one clears it, diff has that bit while
				// visibility lacks it, so the controls are shown.
				int diff = lastSystemUiVisibility ^ visibility;
				lastSystemUiVisibility = visibility;

				if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
				{
					// make controls visible
					setControlsShown(true);
				}
			}
		});

		// set controls shown at start
		setControlsShown(true);
	}

	/**
	 * Detaches this listener from the set, then reverses each child fade with zero duration, which
	 * puts the views' alpha back to 1. Views that were hidden stay hidden, because
	 * setControlsVisibility has already made them INVISIBLE.
	 */
	private void cancelAnimations()
	{
		if (animations != null)
		{
			animations.removeListener(this);
			animations.setDuration(0);
			for (Animator animator : animations.getChildAnimations())
			{
				animator.setDuration(0);
				((ObjectAnimator)animator).reverse();
			}
		}
	}

	/**
	 * Cancels any pending auto-hide first, then queues a new one only if auto-hide is currently
	 * allowed, so repeated calls restart the 3000 ms countdown rather than stacking messages.
	 */
	private void updateVisibility()
	{
		scheduleAutoHide(false);

		// keep controls visible if the screen is not active or we're paused or are seeking or previous is enabled
		if (shouldKeepControlsVisible())
		{
			setControlsVisibility(true);
			setFullscreenUi(true);
		}

		// only make controls inactive if we are video mode
		if (canAutoHide()) scheduleAutoHide(true);
	}

	private boolean canAutoHide()
	{
		// Auto-hide needs active video playback, no reason to keep the controls shown, and the
		// controls currently shown.
		return isPlaybackActive() && !shouldKeepControlsVisible() && controlsVisible;
	}

	private boolean shouldKeepControlsVisible()
	{
		// Any one of these conditions pins the controls on screen: no window focus, buffering,
		// scrubbing, a previous item available, or the player not in Started.
		return !hasWindowFocus() ||
				MediaPlaybackController.getInstance().getBuffering() ||
				MediaPlaybackController.getInstance().getScrubbing() ||
				MediaPlaybackController.getInstance().getCanPlayPrevious() ||
				MediaPlaybackController.getInstance().getState() != PlayerState.Started;
	}

	private boolean isPlaybackActive()
	{
		// True only for video mode with a current item, a ready player and the Started state;
		// audio playback never counts as active here.
		PlayerState state = MediaPlaybackController.getInstance().getState();

		return
				MediaPlaybackController.getInstance().getCurrentItem() != null &&
				MediaPlaybackController.getInstance().videoMode &&
				MediaPlaybackController.getInstance().isReady() &&
				state == PlayerState.Started;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// public methods
	//-----------------------------------------------------------------------------------------------------------------------

	public void scheduleAutoHide(boolean ensureMessageQueued)
	{
		scheduleMessage(MSG_AUTO_HIDE, AUTO_HIDE_DELAY, ensureMessageQueued);
	}

	/**
	 * This refreshes the state of all the media-related views
	 * from the media playback controller.
	 */
	public void refreshState()
	{
		MediaVideoFrame videoView = findViewById(R.id.video_frame);

		if (videoView != null) videoView.updateAttachState();

		MediaBackgroundView backgroundView = findViewById(R.id.media_background_view);

		if (backgroundView != null) backgroundView.refreshState();

		MediaInfoView infoView = findViewById(R.id.media_info_view);

		if (infoView != null) infoView.refresh();

		// top controls
		MediaTopControls topControls = findViewById(R.id.top_controls);

		if (topControls != null) topControls.refresh();

		// bottom controls
		MediaBottomControls bottomControls = findViewById(R.id.bottom_controls);

		if (bottomControls != null) bottomControls.syncWithPlayer();

		// are we transitioning from idle or in preparation of a new media item?
		PlayerState lastState = playState;
		// Only a change out of Idle, or a new Preparing state, switches between the video frame
		// and the audio background. This avoids re-toggling them on every property change.
		playState = MediaPlaybackController.getInstance().getState();

		if (lastState == PlayerState.Idle || playState == PlayerState.Preparing)
		{
			// For example, in video mode while the player is not yet ready, the audio background
			// and info view are shown and the video frame is hidden.
			boolean shouldShowAudioBackground = !MediaPlaybackController.getInstance().videoMode || !MediaPlaybackController.getInstance().isReady();

			ViewUtil.setVisible(findViewById(R.id.video_frame), !shouldShowAudioBackground);

			ViewUtil.setVisible(findViewById(R.id.media_background_view), shouldShowAudioBackground);
			ViewUtil.setVisible(findViewById(R.id.media_info_view), shouldShowAudioBackground);

			// dark gradient for video, light gradient for audio
			ImageView bottomGradient = findViewById(R.id.media_bottom_gradient);
			if (bottomGradient != null) bottomGradient.setImageResource(MediaPlaybackController.getInstance().videoMode ?
					R.drawable.nowplaying_bottom_controls_gradient_dark :
					R.drawable.nowplaying_bottom_controls_gradient_light);
		}

		// The shutter covers the video frame until the controller reports that the first frame has
		// been rendered.
		ViewUtil.setVisible(findViewById(R.id.video_shutter_view), !MediaPlaybackController.getInstance().getFirstFrameRendered());

		// make controls visible again
		updateVisibility();
	}

	/**
	 * Marks the controls hidden immediately and cancels any queued auto-hide. The fade starts only
	 * if it is not already running, and the listeners are reset so this layout is the set's single
	 * listener.
	 */
	public void fadeOutControls()
	{
		controlsVisible = false;

		scheduleAutoHide(false);

		if (!animations.getChildAnimations().get(0).isStarted())
		{
			animations.removeAllListeners();
			animations.addListener(this);
			animations.start();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// Animator.AnimatorListener override methods
	//-----------------------------------------------------------------------------------------------------------------------

	@Override
	public void onAnimationCancel(Animator animation)
	{

	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		// If a condition appeared during the fade that needs the controls shown, the fade is
		// overridden and the controls come back.
		if (shouldKeepControlsVisible()) controlsVisible = true;

		setControlsShown(controlsVisible);

		// Runs after setControlsShown, so the alpha is restored only once the views are already
		// INVISIBLE, and no visible flash of the controls occurs.
		cancelAnimations();
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{

	}

	@Override
	public void onAnimationStart(Animator animation)
	{

	}

	//-----------------------------------------------------------------------------------------------------------------------
	// View override methods
	//-----------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (isInEditMode()) return;

		// Waits for the first pre-draw with a non-zero width, then removes itself and measures the
		// window once; returning true lets the frame draw.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				if (getWidth() > 0)
				{
					if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);

					updateWindowRect();
				}

				return true;
			}
		});
	}




	//-----------------------------------------------------------------------------------------------------------------------
	// OnClickListener override methods
	//-----------------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v)
	{
		if (isPlaybackActive() && MediaPlaybackController.getInstance().getState() == PlayerState.Started)
		{
			// A tap while the controls are shown starts a quicker 250 ms fade. A tap while they
			// are hidden restores alpha and shows them again.
			if (controlsVisible)
			{
				animations.setDuration(250);
				fadeOutControls();
			}
			else
			{
				cancelAnimations();

				// make controls visible again
				setControlsShown(true);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// Focus change
	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Focus is part of shouldKeepControlsVisible, so a focus change re-evaluates both
		// visibility and auto-hide.
		updateVisibility();
	}
}
