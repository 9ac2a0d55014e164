package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.cast.CastUtil;

/**
 * Opens the handler provided by the cast session: starts the app with it when this is the task
 * root, otherwise navigates to it directly.
 */
public class CastActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null. The task-root branch then starts the app without a queued handler.
        NavigationHandler sap = (NavigationHandler) CastUtil.getCastHandler();
        if (isTaskRoot()) {
            if (sap != null) {
                // The handler is queued for AppUtilityActivity, which submits automatically when
                // this queue is not empty.
                TheChurchApp.pendingSapHandlers.add(sap);
            }

            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            NavigationHandler.navigateOrShowError(sap, this, R.string.error_content_is_unavailable, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // Finished in every case; this activity only forwards.
        finish();
    }

}
