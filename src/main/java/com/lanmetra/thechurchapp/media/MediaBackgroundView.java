/*
 * Full-size backdrop that shows the current album art blurred, overlaid with a color view tinted
 * from the controller's color. As with MediaAlbumView, construction inflates the bound layout and
 * calls refreshState. refreshState reloads both layers only when playback leaves Idle or enters
 * Preparing. The view registers no listeners, so later changes reach it only through calls to
 * refreshState.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.transformations.BlurTransformation;

public class MediaBackgroundView extends RelativeLayout
{
    private ViewDataBinding binding;
    /**
     * The Idle start value makes the refreshState call during construction always load.
     */
    private PlayerState playbackState = PlayerState.Idle;

    public MediaBackgroundView(Context context)
    {
        super(context);
        initView();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        // The editor preview inflates the plain layout and skips binding and controller access.
        if (isInEditMode())
        {
            ViewUtil.inflateLayout(R.layout.media_background_view, this, getContext());
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.media_background_view, this, true);
        refreshState();
    }

    private void loadBackgroundImage()
    {
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null)
        {
            // Glide applies the blur as a transformation before the image reaches backgroundImage.
            BlurTransformation blurTransformation = new BlurTransformation(getContext(), 20, 128);
            com.bumptech.glide.request.RequestOptions requestOptions = GlideImages.defaultOptions().transform(blurTransformation);

            GlideImages.loadWithOptions(
                    MediaPlaybackController.getInstance().getAlbumArtSource(),
                    GlideHelper.retrieveManager(getContext()), requestOptions,
                    null)
                    .into(backgroundImage);
        }
    }

    private void updateColorView()
    {
        View colorView = findViewById(R.id.color_view);
        if (colorView != null)
        {
            String colorHex = MediaPlaybackController.getInstance().getColorHex();
            // A missing hex gives a transparent overlay rather than a parsed default.
            int color = (colorHex != null) ? ColorUtil.parseColorOrDefault(colorHex) : Color.TRANSPARENT;
            // With album art present, the overlay drops to 70% alpha so the blurred image shows
            // through; without art the color keeps its parsed alpha.
            color = (MediaPlaybackController.getInstance().getAlbumArtSource() != null) ? ColorUtil.withAlpha(color, 0.7f) : color;
            colorView.setBackgroundColor(color);
        }
    }

    /*
	 * Public methods.
	 */

    public void refreshState()
    {
        PlayerState previousState = this.playbackState;
        this.playbackState = MediaPlaybackController.getInstance().getState();

        // A first refresh after Idle reloads, and so does entering Preparing; other transitions
        // keep the current images.
        if (previousState == PlayerState.Idle || this.playbackState == PlayerState.Preparing)
        {
            loadBackgroundImage();
            updateColorView();
        }
    }
}
