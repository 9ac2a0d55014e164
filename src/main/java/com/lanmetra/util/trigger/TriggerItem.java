package com.lanmetra.util.trigger;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

/**
 * One showcase: what it says (its handler) and the view it points at (by id), whose on-screen
 * rectangle is measured once the view is laid out.
 */
public class TriggerItem {

    public interface PreparedCallback {
        void onTargetViewPrepared();
    }

    public final TriggerKey key;
    public int viewId;
    public Rect targetViewRect = null;
    private final ShowcaseContentHandler handler;

    public TriggerItem(TriggerKey key, int viewId, ShowcaseContentHandler handler) {
        this.key = key;
        this.viewId = viewId;
        this.handler = handler;
    }

    public ShowcaseContentHandler getHandler() {
        return handler;
    }

    /**
     * Measures the target view's rectangle into targetViewRect, then runs the callback: at once
     * when the view is laid out, otherwise after its next layout. Nothing runs when the activity
     * has no such view.
     */
    public void setActionForOnPreparedTargetView(Activity activity, final PreparedCallback callback) {
        final View view = activity != null ? activity.findViewById(viewId) : null;
        if (view == null)
            return;

        if (view.getWidth() > 0 && view.getHeight() > 0) {
            measure(view);
            callback.onTargetViewPrepared();
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() == 0 || view.getHeight() == 0)
                    return;
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                measure(view);
                callback.onTargetViewPrepared();
            }
        });
    }

    private void measure(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        targetViewRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
