package com.lanmetra.widgets.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of location pins without tiles: it keeps the pins, the selected pin and a camera (the map
 * point at the view centre and a scale), draws the pins as dots and reports taps on them. The
 * selection follows its location when the pins are set again in another order.
 */
public class LocationsMapView extends View {
    public interface OnSelectionChangedListener {
        /**
         * A pin was tapped (its index), or the map away from the pins (-1).
         */
        void onSelectionChanged(int index);
    }

    private static final int PIN_RADIUS_DP = 8;
    private static final int ZOOM_PADDING_DP = 48;
    /**
     * Smallest span shown, in degrees (about a kilometre), so a single pin does not zoom in
     * without end.
     */
    private static final double MIN_SPAN_DEGREES = 0.01;

    private List<Location> pins = new ArrayList<>();
    private Location selectedPin = null;
    private OnSelectionChangedListener listener;

    private double centerLatitude;
    private double centerLongitude;
    /**
     * 0 until the camera is set.
     */
    private double pixelsPerDegree = 0;
    private boolean zoomPending = false;

    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int pinRadius = ViewUtil.dpToPixels(PIN_RADIUS_DP);

    public LocationsMapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE1));
        pinPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        selectedPinPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows these pins. A selected location stays selected; when its index changes the listener
     * hears of the new one.
     */
    public void setLocationPins(List<Location> locations) {
        int oldIndex = getSelectedIndex();
        pins = new ArrayList<>(locations);
        invalidate();

        if (selectedPin != null) {
            int index = pins.indexOf(selectedPin);
            if (index < 0) {
                selectedPin = null;
            }
            if (index != oldIndex && listener != null) {
                listener.onSelectionChanged(index);
            }
        }
    }

    /**
     * Marks the pin as selected without telling the listener; -1 clears the selection.
     */
    public void selectPin(int index) {
        selectedPin = index >= 0 && index < pins.size() ? pins.get(index) : null;
        invalidate();
    }

    private int getSelectedIndex() {
        return selectedPin != null ? pins.indexOf(selectedPin) : -1;
    }

    /**
     * Fits the camera to all pins, once the view has a size.
     */
    public void zoomToPins() {
        if (pins.isEmpty()) {
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            zoomPending = true;
            return;
        }
        zoomPending = false;

        double minLatitude = Double.MAX_VALUE, maxLatitude = -Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE, maxLongitude = -Double.MAX_VALUE;
        for (Location pin : pins) {
            minLatitude = Math.min(minLatitude, pin.latitude);
            maxLatitude = Math.max(maxLatitude, pin.latitude);
            minLongitude = Math.min(minLongitude, pin.longitude);
            maxLongitude = Math.max(maxLongitude, pin.longitude);
        }

        centerLatitude = (minLatitude + maxLatitude) / 2;
        centerLongitude = (minLongitude + maxLongitude) / 2;
        int padding = ViewUtil.dpToPixels(ZOOM_PADDING_DP);
        double width = Math.max(1, getWidth() - 2 * padding);
        double height = Math.max(1, getHeight() - 2 * padding);
        pixelsPerDegree = Math.min(width / Math.max(maxLongitude - minLongitude, MIN_SPAN_DEGREES),
                height / Math.max(maxLatitude - minLatitude, MIN_SPAN_DEGREES));
        invalidate();
    }

    /**
     * Moves the camera so the pin sits in the middle of the part of the map the popup leaves
     * clear: the area all the given rects share (the popup covers what lies outside them). No
     * rects, or rects that share nothing, centre the pin in the whole view.
     */
    public void focusPin(int index, List<Rect> exclusions) {
        if (index < 0 || index >= pins.size()) {
            return;
        }
        if (pixelsPerDegree == 0) {
            zoomToPins();
        }
        if (pixelsPerDegree == 0) {
            return;
        }

        Rect clear = new Rect(0, 0, getWidth(), getHeight());
        if (exclusions != null) {
            Rect shared = new Rect(clear);
            boolean overlap = true;
            for (Rect rect : exclusions) {
                overlap = overlap && shared.intersect(rect);
            }
            if (overlap && !shared.isEmpty()) {
                clear = shared;
            }
        }

        Location pin = pins.get(index);
        centerLongitude = pin.longitude - (clear.exactCenterX() - getWidth() / 2f) / pixelsPerDegree;
        centerLatitude = pin.latitude + (clear.exactCenterY() - getHeight() / 2f) / pixelsPerDegree;
        invalidate();
    }

    private float toX(Location pin) {
        return (float) (getWidth() / 2f + (pin.longitude - centerLongitude) * pixelsPerDegree);
    }

    private float toY(Location pin) {
        return (float) (getHeight() / 2f - (pin.latitude - centerLatitude) * pixelsPerDegree);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (zoomPending) {
            zoomToPins();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pixelsPerDegree == 0) {
            return;
        }

        for (Location pin : pins) {
            if (pin != selectedPin) {
                canvas.drawCircle(toX(pin), toY(pin), pinRadius, pinPaint);
            }
        }
        if (selectedPin != null) {
            canvas.drawCircle(toX(selectedPin), toY(selectedPin), pinRadius * 1.5f, selectedPinPaint);
        }
    }

    /**
     * A tap selects the nearest pin within reach, or clears the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && pixelsPerDegree != 0) {
            int index = -1;
            float bestDistance = pinRadius * 3;
            for (int i = 0; i < pins.size(); i++) {
                float distance = (float) Math.hypot(toX(pins.get(i)) - event.getX(), toY(pins.get(i)) - event.getY());
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    index = i;
                }
            }

            selectPin(index);
            if (listener != null) {
                listener.onSelectionChanged(index);
            }
        }
        return true;
    }
}
