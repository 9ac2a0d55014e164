/*
 * Screen listing the playlist library's downloads through DownloadsAdapter, rebuilt on library,
 * item and playback events. onCreateView runs setup, which adds a header and builds the adapter,
 * then registers for library events. Playback events are registered in onResume, and both
 * listeners are removed in onDestroyView. A row tap toggles selection while the adapter is in
 * selection mode; otherwise it plays a completed download and opens the playlist screen.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.base.ListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;

import java.util.List;

public class DownloadsFragment extends ListFragment implements PlaylistLibrary.Listener, MediaPlaybackController.PlaybackListener {
    private DownloadsAdapter adapter;

    /**
     * Empty constructor for recreation by the system; the other one also takes a navigation
     * handler.
     */
    public DownloadsFragment() {
    }

    @SuppressLint("ValidFragment")
    public DownloadsFragment(NavigationHandler navHandler) {
        super(navHandler);
    }

    @Override
    protected void addSpacerHeader() {
        // Keeps repeated setup calls from stacking spacer headers.
        if (getListView().getHeaderViewsCount() > 0) {
            return;
        }

        // Add spacer header
        View spacerHeader = new View(getActivity());

        // The spacer is added as a non-selectable header, so it takes no taps.
        getListView().addHeaderView(spacerHeader, null, false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.now_playing_downloads_grid;
    }

    @Override
    public void setup() {
        addSpacerHeader();

        setupAdapter();

        // Refresh content
        refreshContent();
    }

    @Override
    protected void setupAdapter() {
        List<PlaylistItem> items = PlaylistLibrary.getItems();

        Log.d("MediaDownloadsFragment", "Setting up adapter with " + items.size() + "items");

        ListDisplayOptions displayOptions = new ListDisplayOptions();
        displayOptions.style = DisplayOptions.Style.Rows;
        // Rows are laid out with a 16:9 artwork indicator; validate is called after the fields are
        // set.
        displayOptions.itemOptions.indicatorAspectRatio = 16f / 9f;
        displayOptions.validate();

        // Create adapter
        adapter = new DownloadsAdapter(getActivity(), getListView(), this, displayOptions, GlideHelper.with(this), items);
        setAdapter(adapter);

        // Show the background if needed
        ViewUtil.setVisible(findContentView(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0);
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.transparent;
    }

    @Override
    public void onBufferedChanged(int percent) {
    }

    /**
     * The row's tag holds the item set by the adapter's bindView.
     */
    @Override
    public void onClick(View v) {
        if (adapter.isSelectionMode()) {
            adapter.toggleSelection(v);
        } else if (shouldHandleClick(v)) {
            PlaylistItem item = (PlaylistItem) v.getTag();

            // Rows still downloading or failed do nothing on a tap.
            if (item != null && item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                String currentUrl = MediaPlaybackController.getInstance().getCurrentItem() != null ? MediaPlaybackController.getInstance().getCurrentItem().getAudioUrlString() : null;

                // Check if the item is the current one
                if (currentUrl != null && currentUrl.equals(item.getAudioUrlString())) {
                    // Matching by audio URL means re-tapping the current item resumes it, not
                    // reloading it.
                    MediaPlaybackController.getInstance().playCurrent();
                } else {
                    // The play flags are set before playItem so the new item starts at once, in
                    // audio mode.
                    MediaPlaybackController.getInstance().playWhenReady = true;
                    MediaPlaybackController.getInstance().videoMode = false;
                    MediaPlaybackController.getInstance().playItem(item, PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item)));
                }

                // Navigate to playlist
                MediaPlaybackController.getInstance().navigateToPlaylist(getContext());
            }
        }
    }

    /**
     * The list must exist before setup, so the inherited view is created first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setup();

        // Register as listener
        PlaylistLibrary.addListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        PlaylistLibrary.removeListener(this);
        // The playback listener is added in onResume but removed only here.
        MediaPlaybackController.removeListener(this);

        super.onDestroyView();
    }

    /**
     * The adapter's notifyDataSetChanged ignores calls while a row is pressed.
     */
    @Override
    public void onItemUpdated(PlaylistItem item) {
        if (adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLibraryChanged() {
        ViewUtil.animateVisibility(findContentView(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0, getActivity());

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlaybackController controller) {
    }

    /**
     * Other player states do not rebind the rows.
     */
    @Override
    public void onPlayerStateChanged(PlayerState newState) {
        if (newState == PlayerState.Prepared || newState == PlayerState.Idle) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Position ticks rebind rows only for completed downloads, which show listen progress.
     */
    @Override
    public void onPositionChanged(PlaylistItem item, int position, int duration) {
        if (item != null && item.isDownloadComplete()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each resume re-registers for playback and asks the library to restart its downloads.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register listener
        MediaPlaybackController.addListener(this);

        // Restart downloads
        PlaylistLibrary.restartDownloads();
    }

    @Override
    public void onScan(MediaPlaybackController controller) {

    }

    @Override
    public void onSeekComplete(MediaPlaybackController controller) {
    }

    @Override
    protected boolean usesSearchBar() {
        return false;
    }

    @Override
    protected boolean usesFab() {
        return false;
    }
}
