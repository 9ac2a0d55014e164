/*
 * Frame that shows the controller's ExoPlayer video with subtitles, attaching the shared player
 * only when video should be visible. initViews inflates a data-bound layout and finds the
 * aspect-ratio frame, surface view and subtitle view. updateAttachState checks the controller's
 * flags and either hands its player to setPlayer or detaches it. setPlayer moves the surface,
 * video listener and text output from the old player to the new one. The inner VideoListener
 * passes cues to the subtitle view, reports the first rendered frame to the controller, and sets
 * the frame's aspect ratio from the video size.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;

import java.util.List;

public class MediaVideoFrame extends FrameLayout {
    /**
     * NONE is the starting value; it is also restored when the state becomes ATTACHED while the
     * player is neither Paused nor Started, so the next call sees a change again.
     */
    public enum AttachState {
        NONE,
        ATTACHED,
        DETACHED
    }

    private ViewDataBinding binding;
    private SimpleExoPlayer player;
    /**
     * One listener object acts as both text output and video listener, so setPlayer registers and
     * clears the same instance.
     */
    private VideoListener playerListener;

    private AspectRatioFrameLayout aspectRatioFrame;
    private SubtitleView subtitleView;
    private SurfaceView surfaceView;

    private AttachState attachState = AttachState.NONE;

    public MediaVideoFrame(@NonNull Context context) {
        super(context);
        initViews();
    }

    public MediaVideoFrame(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        if (isInEditMode()) {
            ViewUtil.inflateLayout(R.layout.media_video_frame, this, getContext());
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(inflater,  R.layout.media_video_frame, this, true);
        binding.setVariable(BR.controller, MediaPlaybackController.getInstance());

        ViewUtil.setBindingScale(binding, R.dimen.sdw_margin_percent_default);

        playerListener = new VideoListener();
        aspectRatioFrame = findViewById(R.id.exo_content_frame);
        surfaceView = findViewById(R.id.surface_view);

        subtitleView = findViewById(R.id.exo_subtitles);
        if (subtitleView != null) {
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }
    }

    private final class VideoListener implements TextRenderer.Output, SimpleExoPlayer.VideoListener {
        // Passes subtitle cues to the subtitle view
        @Override
        public void onCues(List<com.google.android.exoplayer2.text.Cue> list) {
            if (subtitleView != null) {
                subtitleView.onCues(list);
            }
        }

        // Marks the first video frame as rendered
        @Override
        public void onRenderedFirstFrame() {
            MediaPlaybackController.getInstance().setFirstFrameRendered(true);
        }

        // Applies the video's aspect ratio to the frame
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotation, float pixelWidthHeightRatio) {
            if (aspectRatioFrame != null) {
                // Uses the pixel aspect ratio: for example, 1440x1080 with a pixel ratio of 4/3
                // gives 1920/1080, about 1.78. A zero height falls back to a square frame instead
                // of an infinite ratio.
                float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                aspectRatioFrame.setAspectRatio(aspectRatio);
            }
        }
    }

    private SimpleExoPlayer getPlayer() {
        return player;
    }

    public void updateAttachState() {
        // Subtitle visibility follows the captions setting on every call, whatever the attach
        // state.
        ViewUtil.setVisible(subtitleView, MediaPlaybackController.getInstance().getCaptionsEnabled());

        // ATTACHED requires all four conditions: video not suppressed, video mode on, a current
        // item, and a ready controller; anything else is DETACHED.
        AttachState newAttachState = !MediaPlaybackController.getInstance().videoSuppressed && MediaPlaybackController.getInstance().videoMode &&
                MediaPlaybackController.getInstance().getCurrentItem() != null && MediaPlaybackController.getInstance().isReady() ?
                AttachState.ATTACHED : AttachState.DETACHED;

        AttachState oldAttachState = attachState;
        attachState = newAttachState;

        // The player is swapped only when it differs from the controller's, so repeated calls
        // while attached change nothing.
        if (attachState == AttachState.ATTACHED && attachState != null && getPlayer() != MediaPlaybackController.getInstance().getPlayer()) {
            setPlayer(MediaPlaybackController.getInstance().getPlayer());
        } else if (attachState == AttachState.DETACHED && getPlayer() != null) {
            setPlayer(null);
        }

        // The check runs only when the state actually changed and video is not suppressed.
        if (!MediaPlaybackController.getInstance().videoSuppressed && oldAttachState != attachState) {
            PlayerState playbackState = MediaPlaybackController.getInstance().getState();
            if (attachState == AttachState.ATTACHED && (playbackState != PlayerState.Paused && playbackState != PlayerState.Started)) {
                attachState = AttachState.NONE;
                return;
            }
        }
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Passing the same player does no work, which also avoids clearing and re-adding the
        // listeners.
        if (this.player == player) {
            return;
        }
        // The old player's listeners and surface are cleared before the switch, so it stops
        // drawing into this frame's surface and stops sending it callbacks.
        if (this.player != null) {
            this.player.clearTextOutput(playerListener);
            this.player.clearVideoListener(playerListener);
            this.player.clearVideoSurfaceView(surfaceView);
        }
        this.player = player;
        if (player != null) {
            player.setVideoSurfaceView(surfaceView);
            player.setVideoListener(playerListener);
            player.setTextOutput(playerListener);
        }
    }
}
