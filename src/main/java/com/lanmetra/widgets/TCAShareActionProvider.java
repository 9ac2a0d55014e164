package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.SharingData;

/**
 * Action provider of a share menu item: choosing the item opens the system share chooser with the
 * item's SharingData and tells the OnShareListener.
 */
public class TCAShareActionProvider extends ActionProvider {
    public interface OnShareListener {
        void onShare();
    }

    private final Context context;
    private SharingData sharingData;
    private OnShareListener listener;

    public TCAShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Makes item share data: it gets (or keeps) a TCAShareActionProvider holding data and listener.
     */
    public static void setupMenuItem(Context context, MenuItem item, SharingData data, OnShareListener listener) {
        ActionProvider current = MenuItemCompat.getActionProvider(item);
        final TCAShareActionProvider provider = current instanceof TCAShareActionProvider ? (TCAShareActionProvider) current : new TCAShareActionProvider(context);
        provider.sharingData = data;
        provider.listener = listener;
        MenuItemCompat.setActionProvider(item, provider);
        // Menus that take no support action provider still share on a tap.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return provider.onPerformDefaultAction();
            }
        });
    }

    /**
     * Adds a share item to the menu (once) when there is data to share, else removes it.
     */
    public static void setup(Activity activity, Menu menu, SharingData data, OnShareListener listener) {
        if (activity == null || menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.menuitem_share_content);
        if (data == null || !data.isAvailable()) {
            if (item != null) {
                menu.removeItem(R.id.menuitem_share_content);
            }
            return;
        }
        if (item == null) {
            item = menu.add(Menu.NONE, R.id.menuitem_share_content, Menu.NONE, R.string.share_content);
            item.setIcon(R.drawable.icon_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        setupMenuItem(activity, item, data, listener);
    }

    @Override
    public View onCreateActionView() {
        // Shown as a plain menu item; the share happens in onPerformDefaultAction.
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        if (sharingData == null || !sharingData.isAvailable()) {
            return false;
        }
        Intent chooser = Intent.createChooser(sharingData.getShareIntent(), context.getString(R.string.share_content));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
        if (listener != null) {
            listener.onShare();
        }
        return true;
    }
}
