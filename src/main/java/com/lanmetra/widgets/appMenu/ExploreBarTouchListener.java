/*
 * Handles a single tap on the explore bar. With favorites enabled it animates the favorites list
 * into view. Otherwise it navigates to the root app's first item and closes the drawer.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtil;

class ExploreBarTouchListener extends AppMenu.DebugTapListener {
    final AppMenu menu;

    ExploreBarTouchListener(AppMenu menu, Context context) {
        // The qualified super call supplies the enclosing AppMenu that the inner DebugTapListener
        // requires.
        menu.super(context);
        this.menu = menu;
    }

    @Override
    public void onSingleTap(View v) {
        if (ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            ViewUtil.animateVisibility(this.menu.activity.findViewById(R.id.favorites_list), true, this.menu.activity);
        } else {
            this.menu.navigateToHome();
            this.menu.drawerLayout.closeDrawer(Gravity.START);
        }

    }
}
