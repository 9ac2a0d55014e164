/*
 * A single tap on the favorites bar navigates to the current app instance from the menu's
 * activity, then closes the drawer.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.lanmetra.util.ApplicationInstance;

class FavoritesBarTouchListener extends AppMenu.DebugTapListener {
    final AppMenu menu;

    FavoritesBarTouchListener(AppMenu menu, Context context) {
        menu.super(context);
        this.menu = menu;
    }

    @Override
    public void onSingleTap(View v) {
        ApplicationInstance currentApp = ApplicationInstance.getCurrentInstance();
        currentApp.navigate(this.menu.activity);
        this.menu.drawerLayout.closeDrawer(Gravity.START);
    }
}
