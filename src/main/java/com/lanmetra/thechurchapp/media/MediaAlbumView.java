/*
 * Compound view that shows the current track's album artwork on a tinted card, plus a
 * download-state badge, both read from MediaPlaybackController. refreshState reloads the artwork
 * and the badge only when playback leaves Idle or enters Preparing. While the view is attached to
 * a window, PlaylistLibrary callbacks refresh just the badge when the library or the current item
 * changes. In layout-editor mode the layout is inflated without binding, state or listeners.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ImageSizer;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.transformations.RoundedCornersTransformation;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener
{
    private ViewDataBinding binding;
    /**
     * Starts at Idle so the refreshState call made during construction always loads.
     */
    private PlayerState playbackState = PlayerState.Idle;

    public MediaAlbumView(Context context)
    {
        super(context);
        initView();
    }

    public MediaAlbumView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public MediaAlbumView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        // The editor preview skips data binding and the controller, so binding stays null there.
        if (isInEditMode())
        {
            ViewUtil.inflateLayout(R.layout.media_album_view, this, getContext());
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.media_album_view, this, true);
        refreshState();
    }

    private void loadArtwork()
    {
        final ImageView artwork = (ImageView) findViewById(R.id.artwork);
        if (artwork != null)
        {
            // A result of 0 is fully transparent, so it is handled like a color lacking contrast
            // against white and replaced by the fixed dark fallback.
            int color = ColorUtil.parseColorOrDefault(MediaPlaybackController.getInstance().getColorHex());
            if (color == 0 || !ColorUtil.hasSufficientContrast(color, Color.WHITE))
            {
                color = ColorUtil.parseColorOrDefault("#141414");
            }

            View tintView = findViewById(R.id.background_view_tintable);
            ViewUtil.setImageTint(tintView, color);

            // Sizing needs laid-out dimensions, so the work waits for a pre-draw callback; each
            // loadArtwork call adds another listener.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener () {
                @Override
                public boolean onPreDraw() {
                    // While the width is still 0, the listener stays registered and is tried again
                    // on the next pre-draw pass.
                    if (getWidth() > 0)
                    {
                        int width = getWidth();
                        int height = getHeight();
                        ImageSizer.applyBackground(GlideHelper.retrieveManager(TheChurchApp.getAppContext()), MediaAlbumView.this, width, height, ColorUtil.withAlpha(Color.WHITE, 0.2f), 0.6f, false);
                        Context context = getContext();
                        // Artwork corners are rounded by 3dp, converted to pixels for this
                        // display.
                        RoundedCornersTransformation cornerTransformation = new RoundedCornersTransformation(context, ViewUtil.dpToPixels(3.0), 0);
                        com.bumptech.glide.request.RequestOptions requestOptions = GlideImages.defaultOptions()
                                .transform(cornerTransformation);

                        GlideImages.loadWithOptions(
                                MediaPlaybackController.getInstance().getAlbumArtSource(), GlideHelper.retrieveManager(getContext()), requestOptions,
                                null)
                                .into(artwork);

                        // Removed only after one load has run, so the artwork is fetched once per
                        // loadArtwork call; isAlive avoids calling a dead observer, which would
                        // throw.
                        if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // Returning true lets the current frame draw whether or not the load ran.
                    return true;
                }
            });
        }
    }

    private void updateDownloadIndicator()
    {
        ImageView downloadIndicator = (ImageView) findViewById(R.id.download_indicator);
        if (downloadIndicator != null)
        {
            // No current item, or a null library lookup, becomes UNKNOWN, which hides the badge.
            PlaylistItem playlistItem = (MediaPlaybackController.getInstance().getCurrentItem() != null ? PlaylistLibrary.getItem(MediaPlaybackController.getInstance().getCurrentItem()) : null);
            PlaylistItem.DownloadState downloadState = (playlistItem != null) ? playlistItem.downloadState : PlaylistItem.DownloadState.UNKNOWN;
            boolean showDownloadIndicator = true;

            switch (downloadState)
            {
                case DOWNLOAD_COMPLETE:
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
                    break;
                // Pending and in-progress downloads share the downloading badge.
                case DOWNLOAD_PENDING:
                case DOWNLOAD_IN_PROGRESS:
                    downloadIndicator.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
                    break;
                // Any other state, including UNKNOWN, hides the badge.
                default:
                    showDownloadIndicator = false;
                    break;
            }

            ViewUtil.setVisible(downloadIndicator, showDownloadIndicator);
        }
    }

    /*
	 * Public methods.
	 */

    public void refreshState()
    {
        // Same gate as in MediaActivity: Idle to any state reloads, and so does entering
        // Preparing, while e.g. Preparing to another state does not.
        PlayerState previousState = this.playbackState;
        this.playbackState = MediaPlaybackController.getInstance().getState();

        if (previousState == PlayerState.Idle || this.playbackState == PlayerState.Preparing)
        {
            loadArtwork();
            updateDownloadIndicator();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (isInEditMode())
        {
            return;
        }
        // The listener is active only while the view is attached, paired with the removal in
        // onDetachedFromWindow, so a detached view gets no callbacks.
        PlaylistLibrary.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (isInEditMode())
        {
            return;
        }
        PlaylistLibrary.removeListener(this);
    }

    /*
     * Override methods.
     */

    @Override
    public void onItemUpdated(PlaylistItem item)
    {
        // Updates for other items are ignored, since the badge only reflects the current track.
        if (item.matches(MediaPlaybackController.getInstance().getCurrentItem()))
        {
            updateDownloadIndicator();
        }
    }

    @Override
    public void onLibraryChanged()
    {
        // A library-wide change may add or remove the current item, so the badge is always
        // recomputed.
        updateDownloadIndicator();
    }
}
