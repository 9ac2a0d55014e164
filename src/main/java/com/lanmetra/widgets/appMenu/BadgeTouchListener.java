/*
 * Handles taps on the menu's badge. A single tap opens the resolved pi_url base plus
 * "app-badge/vendor" in the external browser, but only if pi_url is non-empty. Multi-taps keep the
 * inherited DebugActivity behavior.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtil;

class BadgeTouchListener extends AppMenu.DebugTapListener {
    final AppMenu menu;

    BadgeTouchListener(AppMenu menu, Context context) {
        // DebugTapListener is an inner class of AppMenu, so its constructor must be invoked on an
        // enclosing AppMenu instance.
        menu.super(context);
        this.menu = menu;
    }

    @Override
    public void onSingleTap(View v) {
        Log.d("Touch", "onClick()");
        if (StringUtil.isNotEmpty(v.getContext().getString(R.string.pi_url))) {
            NavigationHandler.navigate("externalBrowser", ApiConfig.resolveUrl(v.getContext().getString(R.string.pi_url)) + "app-badge/vendor", this.menu.activity);
        }

    }
}
