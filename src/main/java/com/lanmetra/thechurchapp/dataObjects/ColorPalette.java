/*
 * Holds five palette colors as strings, which are the fields Gson reads and writes. Each getter
 * parses its string into an int color through ColorUtil.parseColorOrDefault every time it is
 * called. equals and hashCode use only the five strings, so palettes with identical strings count
 * as equal. ColorPaletteMap groups palettes by that hash.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;

public final class ColorPalette {

    @Expose 
    public String primary;

    @Expose 
    public String block;

    @Expose 
    public String blockAccent;

    @Expose 
    public String secondaryAccent;

    @Expose 
    public String primaryAccent;

    private int blockColor;
    private int blockAccentColor;
    private int primaryColor;
    private int primaryAccentColor;
    private int secondaryAccentColor;

    /**
     * Nothing is cached. A null or unparseable string yields whatever parseColorOrDefault returns
     * as its default.
     */
    public final int getPrimaryColor() {
        return ColorUtil.parseColorOrDefault(primary);
    }

    public final void setPrimaryColor(int value) {
        this.primaryColor = value;
    }

    public final int getBlockColor() {
        return ColorUtil.parseColorOrDefault(block);
    }

    public final void setBlockColor(int value) {
        this.blockColor = value;
    }

    public final int getBlockAccentColor() {
        return ColorUtil.parseColorOrDefault(blockAccent);
    }

    public final void setBlockAccentColor(int value) {
        this.blockAccentColor = value;
    }

    public final int getPrimaryAccentColor() {
        return ColorUtil.parseColorOrDefault(primaryAccent);
    }

    public final void setPrimaryAccentColor(int value) {
        this.primaryAccentColor = value;
    }

    public final int getSecondaryAccentColor() {
        return ColorUtil.parseColorOrDefault(secondaryAccent);
    }

    public final void setSecondaryAccentColor(int value) {
        this.secondaryAccentColor = value;
    }

    @Override
    public int hashCode() {
        // The hash starts at 31 plus the hash of primary, then folds in each later string as
        // 31*result+hash, with null counting as 0. For example, all five null gives 31^5 =
        // 28629151. It hashes the strings themselves, so "#fff" and "#FFFFFF" usually hash
        // differently even though they name the same color.
        int result = 31 + ((this.primary == null) ? 0 : this.primary.hashCode());
        result = 31 * result + ((this.block == null) ? 0 : this.block.hashCode());
        result = 31 * result + ((this.blockAccent == null) ? 0 : this.blockAccent.hashCode());
        result = 31 * result + ((this.secondaryAccent == null) ? 0 : this.secondaryAccent.hashCode());
        result = 31 * result + ((this.primaryAccent == null) ? 0 : this.primaryAccent.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof ColorPalette)) {
            return false;
        }
        ColorPalette that = (ColorPalette) other;

        // Compares the same five strings that hashCode uses, one by one with
        // FormatUtil.equalsSafe.
        return FormatUtil.equalsSafe(this.primary, that.primary) &&
                FormatUtil.equalsSafe(this.block, that.block) &&
                FormatUtil.equalsSafe(this.blockAccent, that.blockAccent) &&
                FormatUtil.equalsSafe(this.secondaryAccent, that.secondaryAccent) &&
                FormatUtil.equalsSafe(this.primaryAccent, that.primaryAccent);
    }
}
