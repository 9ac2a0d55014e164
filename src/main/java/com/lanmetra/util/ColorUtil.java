/*
 * Converts colors between 0-1 channel doubles, packed ARGB ints and hex strings, and tests
 * contrast against white. parseColorOrDefault returns 0 on null or bad input, and sanitizeColor
 * maps 0, white and low-contrast colors to black. Chained, the two turn any such input into black.
 */
package com.lanmetra.util;

import android.graphics.Color;
import android.util.Log;

import java.util.Locale;

public abstract class ColorUtil
{
    private static String tag= "ColorUtil";

    /**
     * Each channel is scaled and rounded, so 0.5 becomes 128; the alpha is fully opaque.
     */
    public static int rgbToColor(double r, double g, double b)
    {
        // convert from 0-1 double scale to 0-255 int scale
        return Color.rgb((int)Math.round(r * 255), (int)Math.round(g * 255), (int)Math.round(b * 255));
    }

    public static int sanitizeColor(int color)
    {
        // if argb is white or 0 (transparent) or the argb is insufficient contrast against white
        // return black
        if (color == Color.WHITE ||
            color == 0 ||
            hasSufficientContrast(color, Color.WHITE) == false)
        {
            return(Color.BLACK);
        }

        // otherwise, return this argb value
        return(color);

    }

    /**
     * Expects alpha from 0 to 1 and truncates it, so 0.5 gives 127.
     */
    public static int withAlpha(int argb, float alpha)
    {
        return Color.argb((int)(alpha * 255), Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    @SuppressWarnings("JavaDoc")
    public static int parseColorOrDefault(String input)
    {
        int color = 0;
        try
        {
            if (input != null)
            {
                color = Color.parseColor(input);
            }
        }
        catch(IllegalArgumentException e)
        {
            Log.e(tag, String.format("%s: %s", input, e.getMessage()));
        }
        return(color);
    }

    /**
     * Both tests must pass. Against white, 0xFFDDDDDD has a luminance difference of 0.133 but a
     * channel difference of only 102/255 = 0.4, so it fails.
     */
    @SuppressWarnings("JavaDoc")
    public static boolean hasSufficientContrast(int color1, int color2)
    {
        // check luminance difference
        float luminanceDifference = Math.abs(luminance(color1) - luminance(color2));

        // check color difference
        int colorDifference = Math.abs(Color.red(color1) - Color.red(color2)) +
                              Math.abs(Color.green(color1) - Color.green(color2)) +
                              Math.abs(Color.blue(color1) - Color.blue(color2));
        float colorRatio = colorDifference / 255.0f;

        // determine sufficiency
        boolean isSufficient = (luminanceDifference > 0.125f && colorRatio > 0.5f);
        return(isSufficient);
    }

    @SuppressWarnings("JavaDoc")
    private static float luminance(int color)
    {
        float rDenominator = 0.299f;
        float gDenominator = 0.587f;
        float bDenominator = 0.114f;
        float rgbDenominator = 255f;
        // The weights sum to 1, so the result runs from 0 for black to 1 for white.
        return((Color.red(color) * rDenominator + Color.green(color) * gDenominator + Color.blue(color) * bDenominator) / rgbDenominator);
    }

    public static String rgbToHex(double r, double g, double b)
    {
        // convert from double to argb
        int argb = rgbToColor(r, g, b);

        // return including alpha
        int rgb = argb & 0xFFFFFFFF;
        // Eight hex digits including the opaque alpha, so (1, 0, 0) gives "#FFFF0000".
        return String.format(Locale.US, "#%08X", rgb);
    }
}
