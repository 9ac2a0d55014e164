/*
 * Counts completed taps on a view and decides between a delayed single tap and a multi-tap. A tap
 * is a down and up that stays within the touch slop, and onTapStart and onTapEnd bracket each
 * press. onTap counts taps within timeout ms of the first tap of a series and fires onMultiTap
 * when the count reaches MULTI_TAP_COUNT. Otherwise it schedules onSingleTap after interval ms,
 * replacing any single tap still pending.
 */
package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Counts taps on a view. MULTI_TAP_COUNT taps within timeout ms make a multi-tap. Any other tap
 * is reported as a single tap interval ms after it (interval 0: the system's double-tap timeout),
 * unless another tap follows first.
 */
public abstract class TapListener implements View.OnTouchListener {
    public static final int MULTI_TAP_COUNT = 5;

    /**
     * Subclasses may change both: timeout limits how long a multi-tap series may last, and
     * interval delays the single tap.
     */
    protected long timeout = 2000L;
    protected long interval = 300L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private Runnable pendingSingleTap;
    private int tapCount;
    private long firstTapTime;
    private boolean tapping;
    private float downX, downY;

    public TapListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onSingleTap(View v);

    public abstract void onMultiTap(View v);

    public abstract void onTapStart(View v);

    public abstract void onTapEnd(View v);

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                v.setPressed(true);
                onTapStart(v);
                return true;

            case MotionEvent.ACTION_MOVE:
                // Leaving the slop ends the press without a tap, and the following moves and the
                // UP then do nothing.
                if (tapping && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)) {
                    tapping = false;
                    v.setPressed(false);
                    onTapEnd(v);
                }
                return true;

            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (tapping) {
                    tapping = false;
                    onTapEnd(v);
                    onTap(v);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                if (tapping) {
                    tapping = false;
                    onTapEnd(v);
                }
                return true;

            default:
                return false;
        }
    }

    private void onTap(final View v) {
        long now = System.currentTimeMillis();
        // A series restarts when it is empty or older than timeout. Example with timeout 2000:
        // taps at 0, 400, 800, 1200 and 1600 ms make five and fire onMultiTap. A fifth tap at 2100
        // ms would instead start a new series at count 1.
        if (tapCount == 0 || now - firstTapTime > timeout) {
            tapCount = 0;
            firstTapTime = now;
        }
        tapCount++;

        if (pendingSingleTap != null) {
            // Each new tap cancels the single tap still waiting from the tap before it, so a quick
            // burst yields at most one single tap, for its last tap.
            handler.removeCallbacks(pendingSingleTap);
            pendingSingleTap = null;
        }

        if (tapCount >= MULTI_TAP_COUNT) {
            // Reset so the next tap starts a new series.
            tapCount = 0;
            onMultiTap(v);
        } else {
            pendingSingleTap = new Runnable() {
                @Override
                public void run() {
                    pendingSingleTap = null;
                    onSingleTap(v);
                }
            };
            // Example: interval 300 fires the single tap 300 ms later, and an interval of 0 or
            // less uses the system double-tap timeout.
            handler.postDelayed(pendingSingleTap, interval > 0 ? interval : ViewConfiguration.getDoubleTapTimeout());
        }
    }
}
