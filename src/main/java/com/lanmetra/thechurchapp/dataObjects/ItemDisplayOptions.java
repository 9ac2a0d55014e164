/*
 * Display options for a single list item, adding indicator shape, shadow, maximum width and text
 * placement to the base DisplayOptions, with value equality and range clamping.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemDisplayOptions extends DisplayOptions {
	@Expose
	public float indicatorAspectRatio = 1.0f;

	@Expose
	public boolean indicatorShadowEnabled = true;

	@Expose
	public float maxWidth;

	@Expose
	public TextPosition textPosition = TextPosition.Below;

    public enum TextPosition {
        @SerializedName("below") Below, @SerializedName("overlay") Overlay, @SerializedName("none") None
    }

    private static final float CLAMP_RATIO = 5.0f;

    /**
     * Equal only when the base options and all four fields here match; the float fields are
     * compared with exact ==.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o) ) { return false; }

        if (! (o instanceof ItemDisplayOptions)) { return false; }

        ItemDisplayOptions other = (ItemDisplayOptions)o;

        return (indicatorAspectRatio == other.indicatorAspectRatio) &&
                 indicatorShadowEnabled == other.indicatorShadowEnabled &&
                 (maxWidth == other.maxWidth) &&
                 (textPosition == other.textPosition);
    }

    @Override
    public void validate() {
        super.validate();
        if (indicatorAspectRatio > CLAMP_RATIO) {
            indicatorAspectRatio = CLAMP_RATIO;
        } else if (indicatorAspectRatio <= 1.f / CLAMP_RATIO) {
            indicatorAspectRatio = 1.f / CLAMP_RATIO;
        }
    }
}
