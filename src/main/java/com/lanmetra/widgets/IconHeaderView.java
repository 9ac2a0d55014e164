/*
 * Header view made through its builder: build() creates the view and binds it once, inflating the
 * given layout as a data-binding layout with the header as its variable. Binding also works out
 * two colours from the header's tint hex, a scrim colour and a background colour that falls back
 * to the theme's primary colour, and paints the background colour onto the layout's container view
 * when one is named. Callers read both colours through the getters after build().
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;

/**
 * Header of icon style (Header.HeaderStyle.ICON): a bound layout showing the header's first item.
 * The header's colour fills the container view and is the scrim colour of a collapsing bar.
 */
public class IconHeaderView extends FrameLayout {
    private ViewDataBinding binding;
    /**
     * Both colours stay transparent until bind() runs.
     */
    private int scrimColor = Color.TRANSPARENT;
    private int backgroundColor = Color.TRANSPARENT;

    public IconHeaderView(Context context) {
        super(context);
    }

    public IconHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The header's colour; transparent when it has none.
     */
    public int getScrimColor() {
        return scrimColor;
    }

    /**
     * The header's colour, else the theme's primary colour.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    private void bind(Header header, int layoutId, int containerId) {
        // The inflated layout is attached to this view; executePendingBindings applies the header
        // at once rather than at the next frame.
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), layoutId, this, true);
        if (binding != null) {
            binding.setVariable(BR.header, header);
            binding.executePendingBindings();
        }

        scrimColor = header != null ? ColorUtil.parseColorOrDefault(header.tintColorHex) : Color.TRANSPARENT;
        // Any result equal to Color.TRANSPARENT, a missing header included, falls back to the
        // theme palette's primary colour.
        backgroundColor = scrimColor != Color.TRANSPARENT ? scrimColor
                : ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary);

        // A container id of 0 means none was set on the builder, and the colour then reaches no
        // view.
        View container = containerId != 0 ? findViewById(containerId) : null;
        if (container != null) {
            container.setBackgroundColor(backgroundColor);
        }
    }

    public static class IconHeaderViewBuilder {
        private final Context context;
        private Header header;
        private int layoutId;
        private int containerId;

        public IconHeaderViewBuilder(Context context) {
            this.context = context;
        }

        public IconHeaderViewBuilder setHeader(Header header) {
            this.header = header;
            return this;
        }

        public IconHeaderViewBuilder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * The view of the layout that the header's colour fills.
         */
        public IconHeaderViewBuilder setContainerId(int containerId) {
            this.containerId = containerId;
            return this;
        }

        /**
         * Each call builds and binds a new view from the builder's current values.
         */
        public IconHeaderView build() {
            IconHeaderView view = new IconHeaderView(context);
            view.bind(header, layoutId, containerId);
            return view;
        }
    }
}
