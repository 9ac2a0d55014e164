/*
 * Generic BaseAdapter over a list of items. getView reuses convertView or inflates a new row
 * through createView, then always rebinds through bindView, which subclasses extend. By default
 * only TableRow items are bound: their texts through ViewUtil, and a thumbnail picked by ImageSet
 * at 72 dp square and loaded with Glide. A boolean array tracks rows picked for multi-selection
 * alongside an action mode, and clearSelection ends both. The parent from the latest getView call
 * is kept so that createView inflates against it.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.GlideRequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of the table screens. Each row is made by createView from getLayoutResId() and
 * bound by bindView; for TableRows that binds row_name, row_alt and, where showThumbnail(), the
 * image in row_thumbnail. Rows can be selected (selectedPosition, or several in selectedRows).
 */
public class ListAdapter2<T> extends BaseAdapter {
    /**
     * Used for both thumbnail sides and for the artwork height; converted to pixels at each call.
     */
    private static final int ROW_IMAGE_HEIGHT_DP = 72;

    private final Context context;
    protected GlideRequestManager requestManager;
    protected List<T> items;
    /**
     * 0 when built by the second constructor.
     */
    private int layoutResId;

    protected AbsListView listView;
    protected View.OnClickListener listener;
    /**
     * Set only by the second constructor; getImageWidth reads its aspect ratio only when it is a
     * ListDisplayOptions.
     */
    protected DisplayOptions theme;

    /**
     * The row drawn as the current one; -1 for none.
     */
    public int selectedPosition = -1;

    /**
     * Rows picked in selection mode, by position.
     */
    protected boolean[] selectedRows;
    /**
     * Finished and cleared by clearSelection.
     */
    protected ActionMode actionMode;

    /**
     * The latest parent passed to getView. createView inflates against it so the layout root's
     * params apply; it is null if createView runs before any getView.
     */
    private ViewGroup parent;

    public ListAdapter2(Context context, GlideRequestManager requestManager, int layoutResId, List<T> items) {
        this.context = context;
        this.requestManager = requestManager;
        this.layoutResId = layoutResId;
        // A null list becomes an empty one, so getCount never fails.
        this.items = items != null ? items : new ArrayList<T>();
        // Its length is the item count at construction; setItems leaves it unchanged.
        this.selectedRows = new boolean[this.items.size()];
    }

    /**
     * Rows click through listener; their look follows displayOptions.
     */
    public ListAdapter2(Context context, AbsListView listView, View.OnClickListener listener, ListDisplayOptions displayOptions, GlideRequestManager requestManager, List<T> items) {
        // With layout 0, createView can inflate only if a subclass overrides getLayoutResId.
        this(context, requestManager, 0, items);
        this.listView = listView;
        this.listener = listener;
        this.theme = displayOptions;
    }

    public Context getContext() {
        return context;
    }

    public void setItems(List<T> items) {
        setItems(items, true);
    }

    public void setItems(List<T> items, boolean notifyChange) {
        // A null list becomes empty; notifyChange false swaps the items without redrawing.
        this.items = items != null ? items : new ArrayList<T>();
        if (notifyChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public int getItemCount() {
        return getCount();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.parent = parent;
        View view = convertView != null ? convertView : createView(position);
        // New and recycled rows are both bound, so bindView must reset every view it sets.
        bindView(position, view, getItem(position));
        return view;
    }

    protected int getLayoutResId() {
        return layoutResId;
    }

    /**
     * A new row, clicking through the listener when one was given.
     */
    protected View createView(int position) {
        // attachToRoot is false because the list view adds the row itself.
        View view = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
        if (listener != null) {
            // The click listener is set only on newly inflated rows; recycled rows keep theirs.
            view.setOnClickListener(listener);
        }
        return view;
    }

    /**
     * Binds item into the row view.
     */
    protected void bindView(int position, View view, T item) {
        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        ViewUtil.setChildText(view, R.id.row_name, row.getName(), false);
        ViewUtil.setChildText(view, R.id.row_alt, row.getAlternative(), true);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.row_thumbnail);
        if (thumbnail != null) {
            // Example: a row with images asks ImageSet for the best spec at 72 dp both ways. No
            // images, or showThumbnail false, gives null, and the thumbnail is then hidden.
            ImageSet.ImageSpec spec = showThumbnail() && row.images != null ? row.images.getOptimalImageSpec(getThumbnailWidth(), getThumbnailHeight(), null) : null;
            // scale is true only when there is both a spec and a URL.
            bindThumbnail(position, view, thumbnail, spec, spec != null && spec.url != null);
        }
    }

    protected boolean showThumbnail() {
        return true;
    }

    protected int getThumbnailWidth() {
        return ViewUtil.dpToPixels(ROW_IMAGE_HEIGHT_DP);
    }

    protected int getThumbnailHeight() {
        return ViewUtil.dpToPixels(ROW_IMAGE_HEIGHT_DP);
    }

    /**
     * Loads the image of spec into thumbnail; scale is true when there is one to show.
     */
    protected void bindThumbnail(int position, View view, ImageView thumbnail, ImageSet.ImageSpec spec, boolean scale) {
        // Visibility is set on every bind, so a recycled row that had an image is hidden when the
        // new row has none.
        ViewUtil.setVisible(thumbnail, scale);
        if (scale) {
            loadImage(position, thumbnail, spec.url.toString());
        }
    }

    protected void loadImage(int position, ImageView imageView, String url) {
        if (imageView != null && url != null) {
            // A missing view or URL loads nothing.
            GlideImages.load(url, requestManager).into(imageView);
        }
    }

    protected int getPixelSize(int dimenResId) {
        return context.getResources().getDimensionPixelSize(dimenResId);
    }

    /*************************************/
    /*************** IMAGES **************/
    /*************************************/

    /**
     * Row artwork height; its width follows the aspect ratio of the display options.
     */
    public int getImageHeight() {
        return ViewUtil.dpToPixels(ROW_IMAGE_HEIGHT_DP);
    }

    public int getImageWidth() {
        // Example: if dpToPixels gives 144 px for the height, an aspect ratio of 1.5 gives 216 px.
        // Any other theme type uses 1, which makes the image square.
        float aspectRatio = theme instanceof ListDisplayOptions ? ((ListDisplayOptions) theme).itemOptions.indicatorAspectRatio : 1f;
        // The int cast drops the fraction.
        return (int) (getImageHeight() * aspectRatio);
    }

    public void setImageSize(View row, int viewId, int width, int height) {
        View view = row.findViewById(viewId);
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /*************************************/
    /************* SELECTION *************/
    /*************************************/

    protected int getSelectionColor() {
        return Color.LTGRAY;
    }

    public int getSelectedCount() {
        int count = 0;
        // Counts by a full pass over the array on every call.
        for (boolean selected : selectedRows) {
            if (selected) {
                count++;
            }
        }
        return count;
    }

    public boolean isSelectionMode() {
        // Selection mode lasts while at least one row is picked.
        return getSelectedCount() > 0;
    }

    /**
     * Unselects every row and ends the selection's action mode.
     */
    public void clearSelection() {
        for (int i = 0; i < selectedRows.length; i++) {
            selectedRows[i] = false;
        }

        if (actionMode != null) {
            // The field is cleared before finish, so a call back into clearSelection during finish
            // finds no mode and does not finish it twice.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }

        // Redraws the rows so none still shows as selected.
        notifyDataSetChanged();
    }
}
