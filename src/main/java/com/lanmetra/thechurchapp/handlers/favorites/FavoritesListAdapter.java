/*
 * Builds the favorites list from the table rows of the APPS favorites handler, optionally topped
 * with a "FAVORITES" header row, and styles each row for display. The constructor loads items at
 * once; after that a local broadcast receiver reloads them when a REFRESHED favorites event
 * arrives while the hosting activity is active. register and unregister attach and detach that
 * receiver on the app-wide LocalBroadcastManager, so the owner pairs them across its lifecycle. A
 * header is a TableRow without a handler, and bindView uses that missing handler to pick height,
 * text style and letter spacing, hide the indicator and keep the row from being checked.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.table.ListAdapter2;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideRequestManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavoritesListAdapter<T> extends ListAdapter2<T> {
    public FavoritesListAdapter(Context context, GlideRequestManager requestManager) {
        // Starts from an empty list; loadItems fills it through setItems before the constructor
        // returns.
        super(context, requestManager, R.layout.favorites_item, new ArrayList<T>());
        loadItems();
    }

    /**
     * Receives events only between register and unregister, and hands every one to handleEvent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleEvent(intent);
        }
    };

    /**
     * Returns the event type read from the intent; only REFRESHED does work, and the reload is
     * skipped unless the context is an active BaseActivity, so a screen in the background keeps
     * its current rows.
     */
    private FavoritesHandler.FavoritesEvent handleEvent(Intent intent) {
        FavoritesHandler.FavoritesEvent eventType = (FavoritesHandler.FavoritesEvent) intent.getSerializableExtra(FavoritesHandler.EVENT_TYPE);
        switch (eventType) {
            case REFRESHED:
                Context c = getContext();
                if (c instanceof BaseActivity && ((BaseActivity) c).isActive()) {
                    loadItems();
                }
                break;
        }
        return eventType;
    }

    private void loadItems() {
        List<T> allTableRows = new ArrayList<T>();
        // The APPS handler is the only source of rows here; the unchecked cast assumes T can hold
        // its table rows.
        FavoritesHandler apps = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
        if (apps.tableRows != null) {
            allTableRows.addAll((Collection<? extends T>) apps.tableRows);
        }
        // header row shown when search is disabled
        if (!ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
            // The header gets no handler, which is how bindView tells it apart, and goes in at
            // index 0 so it sits above every app row.
            TableRow header = new TableRow();
            header.setName("FAVORITES");
            allTableRows.add(0, (T)header);
        }
        setItems(allTableRows);
    }

    @Override
    protected void bindView(int position, View view, T object) {
        // Objects that are not TableRows leave the recycled view exactly as it was bound before.
        if (!(object instanceof TableRow)) return;
        TableRow tableRow = (TableRow) object;
        if (tableRow == null) tableRow = new TableRow();

        BaseHandler h = tableRow.getHandler();
        // A null handler marks the header row; every later styling choice in this method branches
        // on this flag.
        boolean isHeader = h == null;

        View rowContainer = view.findViewById(R.id.row_container);
        if (rowContainer != null) {
            // Chooses a dimension resource id, which getPixelSize turns into pixels for the
            // container height.
            int height = isHeader ? R.dimen.favorites_item_header_height : R.dimen.favorites_item_height;
            ViewGroup.LayoutParams layoutParams = rowContainer.getLayoutParams();
            layoutParams.height = getPixelSize(height);
            rowContainer.setLayoutParams(layoutParams);
        }

        ImageView indicator = (ImageView) view.findViewById(R.id.row_indicator);
        ViewUtil.setVisible(indicator, !isHeader);

        Resources resources = TheChurchApp.getAppContext().getResources();
        int iconSize = resources.getDimensionPixelSize(R.dimen.favorites_icon_size);

        // Asks for the image best matching a square of favorites_icon_size pixels; when none
        // matches, a null icon is still handed to loadImage.
        URL url = tableRow.getOptimalUrl(iconSize, iconSize,null);
        String icon = url != null ? url.toString() : null;
        loadImage(position, indicator, icon);

        // The home badge and its shadow appear only for rows with an icon whose handler is an
        // AppHandler flagged isHome.
        boolean showHome = false;
        if (icon != null && (tableRow.getHandler() instanceof AppHandler)) {
            AppHandler appHandler = (AppHandler) tableRow.getHandler();
            showHome = appHandler.isHome;
        }
        ViewUtil.setVisible(view.findViewById(R.id.home_indicator), showHome);
        ViewUtil.setVisible(view.findViewById(R.id.home_indicator_shadow), showHome);

        ViewUtil.setChildText(view, R.id.row_name, tableRow.getName(), false);

        boolean selectedItem = position == selectedPosition;
        boolean selectable = !isHeader;
        // Checked needs both the selected position and a non-header row, so a header at
        // selectedPosition 0 is never drawn checked.
        boolean checked = selectedItem && selectable;

        TextView textView = (TextView) view.findViewById(R.id.row_name);
        if (textView != null) {
            int style = isHeader ? R.style.FavoritesItemTitle_Header : (checked ? R.style.FavoritesItemTitle_Checked : R.style.FavoritesItemTitle);
            TextViewCompat.setTextAppearance(textView, style);

            ColorPalette palette = ApplicationInstance.getRootInstance().displayOptions.getPalette("theme");
            // Checked rows take the theme palette's primary accent, all others its secondary
            // accent, parsed with parseColorOrDefault.
            textView.setTextColor(ColorUtil.parseColorOrDefault(checked ? palette.primaryAccent : palette.secondaryAccent));
            // setLetterSpacing exists only from Lollipop, so older devices keep the style's
            // default spacing for headers too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.setLetterSpacing(isHeader ? 0.1f : 0.0f);
            }
        }
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(receiver);
    }

    public void register() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(receiver, new IntentFilter(FavoritesHandler.EVENT_TAG));
    }
}
