/*
 * Custom layout that shows the current playlist item's title and subtitle from the shared
 * MediaPlaybackController. While the controller is not ready and a cast device name is known, the
 * subtitle shows that device name with a connected icon instead. Construction inflates a
 * data-bound layout whose controller variable is the controller singleton, then calls refresh.
 * Callers call refresh again as playback changes; it records the last PlayerState it saw so the
 * titles are rebuilt only on the first refresh after Idle or while Preparing, and it also
 * refreshes the nested album view.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cast.CastUtil;

public class MediaInfoView extends ConstraintLayout {
    private ViewDataBinding binding;
    /**
     * Last state seen by refresh; it starts at Idle so the first refresh always fills in the
     * titles.
     */
    private PlayerState playerState = PlayerState.Idle;

    public MediaInfoView(Context context) {
        super(context);
        initViews();
    }

    public MediaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MediaInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // In the layout editor the controller singleton is not touched, so the layout is inflated
        // plainly and binding stays null.
        if (isInEditMode()) {
            ViewUtil.inflateLayout(R.layout.media_info_view, this, getContext());
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(inflater,  R.layout.media_info_view, this, true);
        binding.setVariable(BR.controller, MediaPlaybackController.getInstance());

        ViewUtil.setBindingScale(binding, R.dimen.sdw_margin_percent_default);

        // With clipping turned off, children may draw outside this layout's bounds and padding.
        setClipChildren(false);
        setClipToPadding(false);

        // Runs once at construction; because playerState starts at Idle, this fills the titles at
        // once.
        refresh();
    }

    private void updateTitles() {
        PlaylistItem item = MediaPlaybackController.getInstance().getCurrentItem();

        String title = null;
        String subtitle = null;

        subtitle = item != null ? item.getSubtitle() : null;

        title = item != null ? item.title : null;

        Drawable icon = null;

        // While casting, show the cast device name with the connected icon
        if (!MediaPlaybackController.getInstance().isReady() && CastUtil.getCurrentDeviceName() != null) {
            subtitle = CastUtil.getCurrentDeviceName();

            icon = ContextCompat.getDrawable(TheChurchApp.getAppContext(),
                    android.support.v7.mediarouter.R.drawable.ic_mr_button_connected_30_dark);
        }

        // The title view is looked up by the support library's title id, not by an app id.
        ViewUtil.setTextOrHide((TextView) findViewById(android.support.v4.R.id.title), title, true);

        Button view = findViewById(R.id.subtitle);
        if (view != null) {
            // The icon is set even when it is null, which clears a connected icon left over from
            // an earlier cast session.
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        ViewUtil.setTextOrHide(view, subtitle, true);
    }

    public void refresh() {
        MediaAlbumView albumView = findViewById(R.id.album_view);
        if (albumView != null) {
            albumView.refreshState();
        }

        PlayerState oldState = playerState;
        playerState = MediaPlaybackController.getInstance().getState();

        // Titles are rebuilt only after Idle, which includes the first call, or while Preparing; a
        // change from Started to Paused skips the update.
        if (oldState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            updateTitles();
        }
    }
}
