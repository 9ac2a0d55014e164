/*
 * Checks ColorUtil: sanitizeColor passes a dark colour through unchanged but turns white, 0 and
 * the near-white rgb(FA, FA, F0) into opaque black, while parseColorOrDefault parses "#FF0000" and
 * returns 0 for non-colour text and for null.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilTest {

    @Test
    public void sanitizeColorKeepsReadableColorsAndBlackensPaleOnes() {
        int dark = Color.rgb(0x20, 0x40, 0x80);
        assertEquals(dark, ColorUtil.sanitizeColor(dark));
        assertEquals(Color.BLACK, ColorUtil.sanitizeColor(Color.WHITE));
        // 0 is fully transparent black, yet it is still replaced by opaque Color.BLACK.
        assertEquals(Color.BLACK, ColorUtil.sanitizeColor(0));
        assertEquals(Color.BLACK, ColorUtil.sanitizeColor(Color.rgb(0xFA, 0xFA, 0xF0)));
    }

    @Test
    public void parseColorOrDefaultGivesTransparentForBadInput() {
        assertEquals(Color.RED, ColorUtil.parseColorOrDefault("#FF0000"));
        assertEquals(0, ColorUtil.parseColorOrDefault("not a colour"));
        assertEquals(0, ColorUtil.parseColorOrDefault(null));
    }
}
