/*
 * Shows the downloaded and downloading playlist items as list rows, with artwork, text, download
 * or listen progress, a now-playing marker and a per-row action menu. bindView fills each recycled
 * row and stores the item in the row's tag. toggleSelection, the long-click handler and the click
 * handler all read that tag later. Multi-selection is a boolean per position in
 * PlaylistLibrary.getItems(), not per adapter position. The flags drive the row highlight, a
 * support ActionMode with batch delete and single-item share, and deleteSelectedItems.
 * notifyDataSetChanged reallocates the flags when the item count changes and does nothing while a
 * row is pressed.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.table.ListAdapter2;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageSizer;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.GlideRequestManager;
import com.lanmetra.util.glide.transformations.BlurTransformation;
import com.lanmetra.widgets.ActionMenu;
import com.lanmetra.widgets.ActionMenuItem;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class DownloadsAdapter extends ListAdapter2<PlaylistItem> implements OnLongClickListener, OnTouchListener, ActionMenu.ActionMenuListener {
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on a row. While it is set,
     * notifyDataSetChanged does nothing, so rows are not rebound mid-gesture.
     */
    private boolean isTouching = false;
    /**
     * Row whose menu button was tapped last; showActionMenu builds its entries from it and
     * onMenuItemSelected acts on it.
     */
    private PlaylistItem selectedItem = null;
    /**
     * Created on first use and then reused; each time it is shown, the old entries are dismissed
     * and cleared.
     */
    private ActionMenu actionMenu;

    /**
     * The items list is used only to size the selection flags here, so their indices follow the
     * list's order.
     */
    public DownloadsAdapter(Context context, AbsListView listView, OnClickListener listener, ListDisplayOptions displayOptions, GlideRequestManager requestManager, List<PlaylistItem> items) {
        super(context, listView, listener, displayOptions, requestManager, items);

        selectedRows = new boolean[items.size()];
    }

    /**
     * Does nothing if the row has no view with resId. When loadArtwork is false or the URL is
     * null, the view is cleared instead of loaded.
     */
    private void loadImage(int resId, View parentView, String imageUrl, com.bumptech.glide.request.RequestListener<Drawable> listener, boolean loadArtwork, boolean blur) {
        ImageView imageView = parentView.findViewById(resId);
        if (imageView == null) {
            return;
        }

        if (loadArtwork && imageUrl != null) {
            // An existing local path is loaded as a File; anything else goes to Glide as the
            // string itself, e.g. a remote URL.
            Object image = new File(imageUrl).exists() ? new File(imageUrl) : imageUrl;
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();

            // With blur, the plain options are replaced by the default options plus the blur
            // transform; the unblurred view keeps plain RequestOptions.
            if (blur) {
                options = GlideImages.defaultOptions()
                        .transform(new BlurTransformation(getContext(), 8, 15));
            }

            GlideImages.loadWithOptions(image, requestManager, options, null).listener(listener).into(imageView);
        } else {
            // Without artwork to load (still downloading, or no URL), the view is handed to
            // requestManager.clear and kept visible.
            requestManager.clear(imageView);

            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes the artwork view and its background view once, when the row view is created, so
     * rebinding does not have to.
     */
    @Override
    protected View createView(int position) {
        View view = super.createView(position);

        int h = getImageHeight();
        int w = getImageWidth();
        setImageSize(view, R.id.item_albumart, w, h);
        setImageSize(view, R.id.item_albumart_background, w, h);

        return view;
    }

    /**
     * Rows with a null item are bound as hidden placeholders; their long-press and touch handlers
     * are removed so a recycled view does not keep acting on a stale item.
     */
    @Override
    protected void bindView(int position, View bindView, final PlaylistItem item) {
        // Find container
        View container = bindView.findViewById(R.id.row_container);

        // Do visibility
        ViewUtil.setVisible(container, item != null);

        // Save the item as the view tag
        bindView.setTag(item);

        if (item != null) {
            // Any state other than DOWNLOAD_COMPLETE, failed included, counts as still downloading
            // for artwork, progress and text.
            boolean downloading = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;

            // The adapter itself handles long-press, which toggles selection, and touch, which
            // tracks the press for notifyDataSetChanged.
            bindView.setOnLongClickListener(this);
            bindView.setOnTouchListener(this);

            setupMenuButton(bindView, item);

            bindArtwork(bindView, item, downloading);

            updateProgress(bindView, item, downloading);

            bindText(bindView, item, downloading);

            // Determine background color
            updateRowBackground(bindView, item);

            updatePlayingIndicator(bindView, item);
        } else {
            bindView.setOnLongClickListener(null);
            bindView.setOnTouchListener(null);
        }
    }

    /**
     * Wires the row's overflow button; rows without the button are skipped.
     */
    private void setupMenuButton(View bindView, final PlaylistItem item) {
        if (bindView == null || item == null) {
            return;
        }

        // Setup the action menu button
        View button = bindView.findViewById(R.id.item_action_menu_button);

        if (button == null) {
            return;
        }

        // The listener captures this row's item, so a recycled row gets a new listener on each
        // bind.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before showActionMenu, which builds the entries for selectedItem.
                selectedItem = item;

                showActionMenu();

                if (actionMenu != null) {
                    actionMenu.show();
                }
            }
        });
    }

    /**
     * Artwork is loaded only for completed downloads; while downloading, loadImage clears both
     * image views.
     */
    private void bindArtwork(View bindView, PlaylistItem item, boolean isDownloading) {
        ImageSizer.applySize(requestManager, bindView, getImageWidth(), getImageHeight());

        if (isDownloading) {
            ImageSizer.setViewVisibility(bindView, View.VISIBLE);
        }

        // The locally cached copy of the album art is preferred; if FileUtil gives no valid path,
        // the item's album art source is used.
        String localFilePath = FileUtil.getLocalPath(item.getAlbumArtUrl(), null);
        String imageFilePath = ImageLoader.isValidUrl(localFilePath) ? localFilePath : item.getAlbumArtSource();

        // The same image is loaded twice: blurred into the background view and unblurred into the
        // foreground view.
        loadImage(R.id.item_albumart_background, bindView, imageFilePath, createBackgroundListener(), !isDownloading, true);
        loadImage(R.id.item_albumart, bindView, imageFilePath, createAlbumArtListener(), !isDownloading, false);

        ViewUtil.setVisible(bindView.findViewById(R.id.item_newitem_indicator), item.isNew());
    }

    /**
     * Looks up the item by its position in the library, because the selection flags are indexed
     * that way.
     */
    private void updateRowBackground(View bindView, PlaylistItem item) {
        View container = bindView.findViewById(R.id.row_container);
        // An item that is not in the library (index -1), or past the flags (added while a row was
        // pressed), is shown unselected.
        int position = PlaylistLibrary.getItems().indexOf(item);
        boolean selected = position >= 0 && position < selectedRows.length && selectedRows[position];

        if (container != null) {
            container.setBackgroundColor(selected ? getSelectionColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Listen progress is shown once playback has moved past 0. Download progress is shown only
     * while downloading.
     */
    private void updateProgress(View bindView, PlaylistItem item, boolean isDownloading) {
        ProgressBar listenProgress = bindView.findViewById(R.id.item_listen_progress);
        ProgressBar loadedProgress = bindView.findViewById(R.id.item_loaded_progress);

        ViewUtil.setVisible(listenProgress, item.lastPlayedPosition > 0);
        ViewUtil.setVisible(loadedProgress, isDownloading);

        // The duration is in seconds and is turned into milliseconds to match lastPlayedPosition,
        // e.g. 95.5 s gives 95500. A missing media item gives 0.
        int duration = Math.max(item.getActiveMediaItem() != null ? (int) (item.getActiveMediaItem().duration * 1000.0) : 0, 0);

        listenProgress.setMax(duration);
        listenProgress.setProgress(Math.max(item.lastPlayedPosition, 0));

        loadedProgress.setMax((int) item.downloadTotalBytes);
        loadedProgress.setProgress((int) item.downloadBytesComplete);
    }

    /**
     * The marker is tinted with a fixed color and shown only when the playback controller's
     * current item matches this row.
     */
    private void updatePlayingIndicator(View bindView, PlaylistItem item) {
        View indicatorView = bindView.findViewById(R.id.item_playing_indicator);

        ViewUtil.setImageTint(indicatorView, ColorUtil.parseColorOrDefault("#7E7F82"));

        indicatorView.setVisibility(MediaPlaybackController.getInstance().matchesCurrent(item) ? View.VISIBLE : View.GONE);
    }

    /**
     * The candidate texts go into a queue that fills the title, subtitle and alternative views in
     * order. An empty title therefore lets the artist move up into the title view.
     */
    private void bindText(View bindView, PlaylistItem item, boolean isDownloading) {
        String title = item.title;
        String subtitle = null;
        String duration = null;
        int titleColor = R.color.media_downloads_item_title;
        // Holds at most three entries: the title, then the artist and the first alternative row,
        // the last two only for completed items.
        List<String> alts = new ArrayList<>();

        if (StringUtil.isNotEmpty(title)) {
            alts.add(title);
        }

        if (isDownloading) {
            if (item.downloadTotalBytes > 0) {
                // With a known total size the line shows the size and time left; e.g. 5242880
                // bytes gives "5.0 MB • <time> remaining".
                duration = String.format("%.1f MB • %s remaining", item.downloadTotalBytes / (1024 * 1024f), FormatUtil.formatDuration((int) item.downloadTimeRemaining, true));
            } else if (item.downloadTimeRemaining <= 0) {
                // When neither size nor time left is known, only a failed download shows a
                // message; otherwise the duration line stays empty.
                duration = item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED ? getContext().getResources().getString(R.string.download_failed) : null;
            } else {
                duration = String.format("%.1f MB", item.downloadBytesComplete / (1024 * 1024f));
            }

            titleColor = R.color.media_downloads_item_subtitle;
        } else {
            // The remaining time is shown only for a position inside the track. E.g. a 120.5 s
            // item played to 30500 ms passes 90000 ms to formatMeasure.
            int position = item.getActiveMediaItem() != null ? item.lastPlayedPosition : 0;
            int dur = item.getActiveMediaItem() != null ? (int) (item.getActiveMediaItem().duration * 1000.0) : 0;
            String progressStr = (dur > 0) && position >= 0 && position < dur ? FormatUtil.formatMeasure(dur - position, 50) : null;

            if (progressStr != null) {
                duration = progressStr;
            }

            if (item.date != null) {
                String dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date);

                // The date leads, and the remaining time is appended only when one was computed.
                duration = progressStr != null ? String.format("%s • %s", dateStr, duration) : dateStr;
            }

            // The now-playing label is used only when no date or remaining time filled the line.
            if (MediaPlaybackController.getInstance().matchesCurrent(item) && !StringUtil.isNotEmpty(duration)) {
                duration = TheChurchApp.getAppContext().getResources().getString(R.string.nowplaying_button);
            }

            subtitle = item.appTitle;

            String artist = item.artist;

            if (StringUtil.isNotEmpty(artist)) {
                alts.add(artist);
            }

            if (item.alternativeRows != null && item.alternativeRows.size() > 0) {
                alts.add(item.alternativeRows.get(0));
            }
        }

        // Each view takes the next queued text. Once the queue runs out, the later views get null.
        for (int id : new int[]{R.id.item_title, R.id.item_subtitle, R.id.item_alternative}) {
            ViewUtil.setChildText(bindView, id, alts.size() > 0 ? alts.remove(0) : null, true);
        }

        ViewUtil.setChildText(bindView, R.id.item_duration, duration, true);

        ((TextView) bindView.findViewById(R.id.item_title)).setTextColor(ContextCompat.getColor(TheChurchApp.getAppContext(), titleColor));
    }

    /**
     * Rebuilds the popup menu for selectedItem and does not show it; the caller calls show. A null
     * selectedItem leaves the menu empty.
     */
    private void showActionMenu() {
        if (actionMenu != null) {
            actionMenu.dismiss();
            actionMenu.clear();
        } else {
            actionMenu = new ActionMenu(getContext());
            actionMenu.setListener(this);
        }

        if (selectedItem == null) {
            return;
        }

        // Unfinished downloads offer only cancel. Completed ones offer delete, plus share when
        // saved sharing data for the item is available.
        if (selectedItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_cancel, R.string.nowplaying_download_cancel, R.drawable.icon_actionmenu_cancel, true));
        } else {
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_delete, R.string.button_delete, R.drawable.icon_actionmenu_delete, true));

            SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));

            // Only add the share button if the sharing data is available
            if (sharingData == null || !sharingData.isAvailable()) {
                return;
            }

            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_share, R.string.button_share, R.drawable.icon_actionmenu_share, true));
        }
    }

    /**
     * Both callbacks act only on ViewTarget targets and reach the view through getView(). On success the view's
     * parent is shown. On failure the view goes INVISIBLE, keeping its space, and the parent is
     * shown.
     */
    private com.bumptech.glide.request.RequestListener<Drawable> createAlbumArtListener() {
        return new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
                    View albumArt = (View) ((com.bumptech.glide.request.target.ViewTarget) target).getView().getParent();

                    ImageSizer.setViewVisibility(albumArt, View.VISIBLE);
                }
                // Returning false lets Glide still put the drawable into the target as usual.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
                    View imageView = ((com.bumptech.glide.request.target.ViewTarget) target).getView();

                    imageView.setVisibility(View.INVISIBLE);

                    View albumArt = (View) imageView.getParent();

                    ImageSizer.setViewVisibility(albumArt, View.VISIBLE);
                }

                return false;
            }
        };
    }

    /**
     * On success the placeholder background is removed; on failure the view gets a solid indicator
     * background color in place of the blurred artwork.
     */
    private com.bumptech.glide.request.RequestListener<Drawable> createBackgroundListener() {
        return new com.bumptech.glide.request.RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
                    View imageView = ((com.bumptech.glide.request.target.ViewTarget) target).getView();

                    imageView.setBackgroundResource(0);
                }
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
                    View imageView = ((com.bumptech.glide.request.target.ViewTarget) target).getView();

                    imageView.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.media_downloads_item_indicator_background));
                }

                return false;
            }
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.media_downloads_item;
    }

    /**
     * Uses the theme's brand primary color at alpha 0.2. If it is missing (parses to 0) or has too
     * little contrast against white, a fixed light color is used instead.
     */
    @Override
    protected int getSelectionColor() {
        String hex = theme != null ? theme.getPalette("brand").primary : null;
        int primary = ColorUtil.parseColorOrDefault(hex);

        if (primary == 0 || !ColorUtil.hasSufficientContrast(primary, Color.WHITE)) {
            return ColorUtil.parseColorOrDefault("#EDEEF0");
        }

        return ColorUtil.withAlpha(primary, 0.2f);
    }

    @Override
    public void clearSelection() {
        isTouching = false;

        super.clearSelection();
    }

    /**
     * Skipped entirely while a row is pressed, so a late call during a gesture is dropped, not
     * deferred.
     */
    @Override
    public void notifyDataSetChanged() {
        if (isTouching) {
            return;
        }

        // A change in item count drops every selection. E.g. with 3 flags and 2 items, a fresh
        // boolean[2] is made and clearSelection runs.
        if (selectedRows.length != getItemCount()) {
            selectedRows = new boolean[getItemCount()];

            clearSelection();
        }

        super.notifyDataSetChanged();
    }

    /**
     * Consumes the long-press so no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        toggleSelection(v);

        return true;
    }

    /**
     * Only records whether a press is in progress.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            isTouching = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isTouching = false;
        }

        // Returning false leaves the event to the view's normal click and long-click handling.
        return false;
    }

    /**
     * Uses the row's tagged item, so rows with no tag or items no longer in the library are
     * ignored.
     */
    @SuppressWarnings("unchecked")
    public void toggleSelection(View v) {
        if (v == null || v.getTag() == null) {
            return;
        }

        PlaylistItem item = (PlaylistItem) v.getTag();
        int position = PlaylistLibrary.getItems().indexOf(item);

        if (position < 0 || position >= selectedRows.length) {
            return;
        }

        selectedRows[position] = !selectedRows[position];

        updateRowBackground(v, item);

        // The first selection starts the action mode, but only when hosted by a
        // FragmentHostActivity. Later toggles invalidate it so the title and share button refresh.
        // Clearing the last selection ends selection through clearSelection.
        if (getSelectedCount() > 0) {
            if (actionMode == null && getContext() instanceof FragmentHostActivity) {
                actionMode = ((FragmentHostActivity) getContext()).startSupportActionMode(new EditModeCallback(this));
            } else if (actionMode != null) {
                actionMode.invalidate();
            }
        } else {
            clearSelection();
        }
    }

    /**
     * Action bar for multi-selection, backed by the adapter's selection flags.
     */
    private class EditModeCallback implements ActionMode.Callback {
        private DownloadsAdapter adapter;

        public EditModeCallback(DownloadsAdapter adapter) {
            this.adapter = adapter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Setup menu
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.nowplaying_downloads_editmode, menu);

            return true;
        }


        /**
         * Share is offered only when exactly one row is selected and that item's saved sharing
         * data is available; the title shows the count, e.g. "3 Selected".
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Prepare sharing provider
            MenuItem shareItem = menu.findItem(R.id.menuitem_share);
            int selectedCount = adapter.getSelectedCount();
            boolean shown;

            if (selectedCount == 1) {
                shown = false;

                for (int i = 0; i < selectedRows.length; i++) {
                    if (selectedRows[i]) {
                        // Get the sharing data
                        PlaylistItem item = PlaylistLibrary.getItems().get(i);
                        SharingData data = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));

                        shown = data != null && data.isAvailable();

                        if (shown) {
                            TCAShareActionProvider.setupMenuItem(getContext(), shareItem, data, null);
                        }
                    }
                }
            } else {
                shown = false;
            }

            shareItem.setVisible(shown);

            mode.setTitle(String.format("%d Selected", selectedCount));

            return true;
        }

        /**
         * Only delete is handled here; returning false for other ids leaves them to the menu
         * item's own provider or handler.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menuitem_delete:
                    adapter.deleteSelectedItems();
                    return true;
            }

            return false;
        }

        /**
         * Closing the action bar, by back or by the close button, drops all selections.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
        }
    }

    /**
     * Deletes every flagged item, saves the library and shows a toast with either the single
     * item's title or the count. The flags are not reset here.
     */
    public void deleteSelectedItems() {
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        ArrayList<PlaylistItem> toDelete = new ArrayList<>();
        String toast = null;
        PlaylistItem lastSelected = null;
        int deletedCount = 0;

        // Get the selected rows
        for (int i = 0; i < items.size() && i < selectedRows.length; i++) {
            if (selectedRows[i]) {
                lastSelected = items.get(i);

                toDelete.add(lastSelected);
                deletedCount++;
            }
        }

        // Delete the selected rows
        for (PlaylistItem item : toDelete) {
            // Items are collected before any deletion, so the scan by index over the library
            // finishes before this loop changes it.
            PlaylistLibrary.deleteItem(item, true);
        }

        PlaylistLibrary.notifyLibraryChanged();
        PlaylistLibrary.saveState();

        // Setup Toast
        Resources resources = getContext().getResources();
        if (deletedCount == 1) {
            toast = String.format(resources.getString(R.string.nowplaying_downloads_delete_one), lastSelected.title);
        } else if (deletedCount > 1) {
            toast = String.format(resources.getString(R.string.nowplaying_downloads_delete_multiple), deletedCount);
        }

        if (toast != null) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancel and delete both remove the item with the same call; share opens a system chooser when
     * sharing data is available. It always returns false.
     */
    @Override
    public boolean onMenuItemSelected(ActionMenu menu, ActionMenuItem item) {
        if (selectedItem == null) {
            return false;
        }

        switch (item.getId()) {
            case R.id.menuitem_cancel:
            case R.id.menuitem_delete:
                PlaylistLibrary.deleteItem(selectedItem, false);
                break;
            case R.id.menuitem_share:
                SharingData data = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));

                if (data != null && data.isAvailable()) {
                    Intent intent = Intent.createChooser(data.getShareIntent(), "Share via");

                    getContext().startActivity(intent);
                }

                break;
        }

        return false;
    }
}
