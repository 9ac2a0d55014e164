/*
 * List-level display options that carry nested item options; validate forces them into consistent
 * values for the chosen style.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListDisplayOptions extends DisplayOptions {
    public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

    @Expose
    public float contentWidthRatio;

    @Expose
    @SerializedName("itemDisplayOptions")
    public ItemDisplayOptions itemOptions = new ItemDisplayOptions();

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o) ) { return false; }

        if (! (o instanceof ListDisplayOptions)) { return false; }

        ListDisplayOptions other = (ListDisplayOptions)o;

        // Item options are equal when both are null or the same object; otherwise
        // ItemDisplayOptions.equals decides.
        boolean itemOptionsEquals = (itemOptions == other.itemOptions) || (itemOptions != null && itemOptions.equals(other.itemOptions));
        return (contentWidthRatio == other.contentWidthRatio) &&
                itemOptionsEquals;
    }

    @Override
    public void validate() {
        super.validate();
        itemOptions.validate();

        switch (style) {
            case Rows:
                // Rows always span the full width and use a 640 item max width when none is set.
                contentWidthRatio = 1.0f;
                if (itemOptions.maxWidth <= 0) {
                    itemOptions.maxWidth = 640.0f;
                }
                break;
            case Grid:
            case Stacked:
                // Grid cannot overlay text, so it falls back to below; Stacked forces a widescreen
                // 1.78 ratio when the indicator is square or taller.
                if (style == Style.Grid && itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay) {
                    itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
                }

                if (style == Style.Stacked && itemOptions.indicatorAspectRatio <= 1) {
                    itemOptions.indicatorAspectRatio = 1.78f;
                }

                // An out-of-range ratio or an unset max width resets both together, e.g. Grid gets
                // 0.8 and 210, Stacked gets 0.9 and 450.
                if ((contentWidthRatio <= 0 || contentWidthRatio > 1) ||
                    itemOptions.maxWidth <= 0) {
                    contentWidthRatio = (style == Style.Grid) ? 0.8f : 0.9f;
                    itemOptions.maxWidth = (style == Style.Grid) ? 210.0f : 450.0f;
                }

                // After the range check only a ratio of exactly 1 reaches this branch, and
                // full-width content turns off the indicator shadow.
                if (contentWidthRatio >= 1.0f) {
                    itemOptions.indicatorShadowEnabled = false;
                }

                break;
        }
    }
}
