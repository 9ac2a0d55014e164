package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseDialog;

import java.util.LinkedHashMap;

/**
 * First-use showcases: each registered trigger is shown once, as a ShowcaseDialog pointing at its
 * view, and its dismissal is kept in the preferences so it never shows again.
 */
public class TriggerManager {
    private static final String PREF_DISMISSED = "showcase_dismissed_";

    private final LinkedHashMap<TriggerKey, TriggerItem> pending = new LinkedHashMap<>();
    private TriggerItem activeItem = null;

    public TriggerManager() {
    }

    /**
     * Queues the showcase of a feature whose view now exists. A dismissed one is not queued again;
     * a queued one takes the new view id.
     */
    public void register(TriggerKey key, int viewId) {
        if (isDismissed(key))
            return;

        TriggerItem item = pending.get(key);
        if (item != null)
            item.viewId = viewId;
        else
            pending.put(key, new TriggerItem(key, viewId, createContent(key)));
    }

    /**
     * A trigger fired by an event (e.g. a cast device was found) is queued like a registered one;
     * it shows on the next evaluateTriggers.
     */
    public void trigger(TriggerKey key, int viewId) {
        register(key, viewId);
    }

    /**
     * Shows the first queued showcase whose view is visible in the activity, once the view is laid
     * out. Only one showcase shows at a time.
     */
    public void evaluateTriggers(final Activity activity) {
        if (activity == null || activeItem != null || ApplicationInstance.getRootInstance().activeShowcaseHandler != null)
            return;

        for (final TriggerItem item : pending.values()) {
            View view = activity.findViewById(item.viewId);
            if (view == null || !view.isShown())
                continue;

            activeItem = item;
            ApplicationInstance.getRootInstance().activeShowcaseHandler = item.getHandler();
            item.setActionForOnPreparedTargetView(activity, new TriggerItem.PreparedCallback() {
                @Override
                public void onTargetViewPrepared() {
                    if (activity.isFinishing()) {
                        activeItem = null;
                        ApplicationInstance.getRootInstance().activeShowcaseHandler = null;
                        return;
                    }
                    new ShowcaseDialog(activity, item).show();
                }
            });
            return;
        }
    }

    public void onTriggerDismissed(TriggerItem item) {
        TheChurchApp.getPreferences().edit().putBoolean(PREF_DISMISSED + item.key.name(), true).apply();
        pending.remove(item.key);
        if (activeItem != null && activeItem.key == item.key)
            activeItem = null;
    }

    private boolean isDismissed(TriggerKey key) {
        return TheChurchApp.getPreferences().getBoolean(PREF_DISMISSED + key.name(), false);
    }

    private ShowcaseContentHandler createContent(TriggerKey key) {
        Resources res = TheChurchApp.getAppContext().getResources();
        ShowcaseContentHandler content = new ShowcaseContentHandler();
        switch (key) {
            case GOOGLECAST:
                content.title = res.getString(R.string.showcase_googlecast_title);
                content.body = res.getString(R.string.showcase_googlecast_body);
                break;
            case SIDEMENU:
                content.title = res.getString(R.string.showcase_sidemenu_title);
                content.body = res.getString(R.string.showcase_sidemenu_body);
                break;
        }
        return content;
    }
}
