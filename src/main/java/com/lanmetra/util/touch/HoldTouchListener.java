/*
 * Turns a view's raw touch events into tap or hold callbacks. ACTION_DOWN schedules a Runnable
 * after the long-press timeout; if it runs, it marks holding, calls onHoldStart and reposts itself
 * every HOLD_REPEAT_MS. ACTION_UP removes it and calls onHoldEnd if it ran, or onTap if not.
 * Moving past the touch slop, or ACTION_CANCEL, removes it and calls onHoldCancel only if the hold
 * had begun. All of this state lives on the main thread.
 */
package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells a tap from a press-and-hold. A hold starts after the long-press timeout, repeats
 * onHoldStart every HOLD_REPEAT_MS while held (each call is one step, e.g. of a scan) and ends
 * when the finger lifts; moving off the view or a cancelled gesture cancels it.
 */
public abstract class HoldTouchListener implements View.OnTouchListener {
    private static final int HOLD_REPEAT_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    /**
     * Non-null from down until up or cancel. Null means the gesture is over, so a later UP fires
     * nothing.
     */
    private Runnable holdStart;
    private boolean holding;
    private float downX, downY;

    public HoldTouchListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onTap(View v);

    public abstract void onHoldStart(View v);

    public abstract void onHoldCancel(View v);

    public abstract void onHoldEnd(View v);

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                holding = false;
                v.setPressed(true);
                holdStart = new Runnable() {
                    @Override
                    public void run() {
                        holding = true;
                        onHoldStart(v);
                        // Reposting the same Runnable is what makes the step repeat.
                        // removeCallbacks with the same object stops it.
                        handler.postDelayed(this, HOLD_REPEAT_MS);
                    }
                };
                handler.postDelayed(holdStart, ViewConfiguration.getLongPressTimeout());
                return true;

            case MotionEvent.ACTION_MOVE:
                // Example: with a touch slop of 16 px, a finger drifting 20 px along x cancels the
                // gesture, even in the middle of a hold.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    cancel(v);
                }
                return true;

            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // After a move has cancelled the gesture, holdStart is null, so lifting the finger
                // gives neither a tap nor a hold end.
                if (holdStart != null) {
                    handler.removeCallbacks(holdStart);
                    holdStart = null;
                    if (holding) {
                        holding = false;
                        onHoldEnd(v);
                    } else {
                        onTap(v);
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                cancel(v);
                return true;

            default:
                return false;
        }
    }

    private void cancel(View v) {
        v.setPressed(false);
        if (holdStart != null) {
            handler.removeCallbacks(holdStart);
            holdStart = null;
        }
        if (holding) {
            holding = false;
            onHoldCancel(v);
        }
    }
}
