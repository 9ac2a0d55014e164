/*
 * Rebuilds a notification handler from the tapped notification's extras, with its actions parsed
 * by that handler's own Gson builder. The opened metric is queued first, and then the first
 * navigation action runs.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.StringUtil;

import java.util.List;

/**
 * Receives the tap on a push notification (see NotificationHandler): rebuilds the notification's
 * handler from the intent extras, reports it opened to its metrics URL and runs its action (the
 * first navigation handler among its actions).
 */
public class PushActivationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHandler handler = new NotificationHandler();
        handler.identifier = intent.getStringExtra("id");
        handler.metricsUrl = intent.getStringExtra("metrics_url");
        handler.subtype = intent.getStringExtra("subtype");
        String actions = intent.getStringExtra("actions");
        if (actions != null) {
            // The actions extra is a JSON list read as BaseHandler objects using the handler's
            // base Gson builder.
            handler.actions = handler.createBaseGsonBuilder().create()
                    .fromJson(actions, new TypeToken<List<BaseHandler>>() {}.getType());
        }

        // The opened metric is sent only when there is an id; with no metrics_url, uploadMetric
        // drops it.
        if (StringUtil.isNotEmpty(handler.identifier)) {
            MetricData metricData = new MetricData();
            metricData.type = "notification_event";
            metricData.subtype = handler.subtype;
            metricData.action = "opened";
            metricData.id = handler.identifier;
            AsyncDataUploader.getInstance().uploadMetric(metricData, handler.metricsUrl);
        }

        if (handler.actions != null) {
            // Only the first NavigationHandler runs, using the receiver's context; other actions
            // are skipped.
            for (BaseHandler action : handler.actions) {
                if (action instanceof NavigationHandler) {
                    ((NavigationHandler) action).navigate(context);
                    break;
                }
            }
        }
    }
}
