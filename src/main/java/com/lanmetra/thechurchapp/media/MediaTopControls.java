/*
 * Top bar for the media screen, with a cast route menu, a playlist button, a close button, and the
 * current item's title and subtitle when the controller is in video mode. initControls inflates
 * the layout, wires the buttons and calls refresh; callers call refresh again as playback changes.
 * refresh rebuilds the titles only on the first call after Idle or while Preparing, shows the
 * playlist button only when there is more than one item, and refreshes the playlist sheet if one
 * exists. The sheet is created on the first tap, reused afterwards, and dismissed when the view
 * detaches.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cast.CastUtil;

public class MediaTopControls extends ConstraintLayout {
    private PlayerState playerState = PlayerState.Idle;

    private PlaylistSheet playlistDialog;

    public MediaTopControls(Context context) {
        super(context);
        initControls();
    }

    public MediaTopControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public MediaTopControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControls();
    }

    private void initControls() {
        ViewUtil.inflateLayout(R.layout.media_top_controls, this, getContext());

        // The editor preview gets only the layout; the cast menu and controller calls are skipped.
        if (isInEditMode()) {
            return;
        }

        ActionMenuView routeActionMenu = findViewById(R.id.media_route_action_menu_view);
        if (routeActionMenu != null) {
            CastUtil.setupMediaRouteMenu(routeActionMenu.getMenu(), getContext());
        }

        ImageButton button = findViewById(R.id.media_playlist_button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showPlaylist either creates the sheet or resets the existing one, and it is
                    // then shown here.
                    showPlaylist();

                    if (playlistDialog != null) {
                        playlistDialog.show();
                    }
                }
            });
        }

        button = findViewById(R.id.media_close_button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishes whichever activity TheChurchApp reports as current, and does
                    // nothing if there is none.
                    if (TheChurchApp.getCurrentActivity() != null) {
                        TheChurchApp.getCurrentActivity().finish();
                    }
                }
            });
        }

        refresh();
    }

    private void showPlaylist()
    {
        View playlistButton = findViewById(R.id.media_playlist_button);
        if (playlistButton == null) {
            return;
        }

        // An existing sheet is dismissed and refreshed so the show that follows presents the
        // current playlist.
        if (playlistDialog != null) {
            playlistDialog.dismiss();
            playlistDialog.refresh();
        } else {
            playlistDialog = new PlaylistSheet(getContext());
        }
    }

    private void updateTitles() {
        PlaylistItem item = MediaPlaybackController.getInstance().getCurrentItem();

        String title = item != null ? item.title : null;
        String subtitle = item != null ? item.getSubtitle() : null;

        // Titles are only shown in video mode
        if (!MediaPlaybackController.getInstance().videoMode) {
            title = null;
            subtitle = null;
        }

        ViewUtil.setTextOrHide((TextView) findViewById(android.support.v4.R.id.title), title, true);
        ViewUtil.setTextOrHide((TextView) findViewById(R.id.subtitle), subtitle, true);
    }

    public void refresh() {
        PlayerState oldState = playerState;
        playerState = MediaPlaybackController.getInstance().getState();

        if (oldState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            updateTitles();
        }

        // The playlist button is visible only when the playlist has two or more items.
        ViewUtil.setVisible(findViewById(R.id.media_playlist_button), MediaPlaybackController.getInstance().getPlaylistSize() > 1);

        if (playlistDialog != null) {
            playlistDialog.refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) {
            return;
        }

        // An open sheet is dismissed when this bar leaves its window.
        if (playlistDialog != null) {
            playlistDialog.dismiss();
        }
    }
}
