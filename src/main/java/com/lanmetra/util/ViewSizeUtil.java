/*
 * Adjusts a view's layout params and applies them again: percent or absolute height, positive-only
 * margins, and tint forwarding to ViewUtil.
 */
package com.lanmetra.util;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;

public class ViewSizeUtil
{
    public static void setHeightRatio(View view, float ratio)
    {
        // A ratio strictly between 0 and 1 inside a ConstraintLayout becomes a percent of the
        // parent's height. Anything else is truncated to whole pixels, so 0.5 outside a
        // ConstraintLayout gives height 0, and 1.0 inside one gives 1 pixel.
        if(view.getLayoutParams() instanceof ConstraintLayout.LayoutParams && ratio > 0 && ratio < 1)
        {
            ConstraintLayout.LayoutParams currentParams = (ConstraintLayout.LayoutParams)view.getLayoutParams();
            currentParams.height = 0;
            currentParams.matchConstraintPercentHeight = ratio;
            currentParams.matchConstraintDefaultHeight = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT;
            view.setLayoutParams(currentParams);
        }
        else
        {
            // The view must already have layout params here.
            ViewGroup.LayoutParams currentParams = view.getLayoutParams();
            // treat ratio as absolute size instead
            currentParams.height = (int)ratio;
            view.setLayoutParams(currentParams);
        }
    }

    public static void setBackgroundTint(View v, int color)
    {
        ViewUtil.setBackgroundTint(v, color);
    }

    public static void setMargins(View view, int marginAll, int marginTop, int marginBottom, int marginLeft, int marginRight)
    {
        final ViewGroup.LayoutParams currentParams = view.getLayoutParams();
        if(!(currentParams instanceof ViewGroup.MarginLayoutParams)) return;
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) currentParams;
        // A positive marginAll sets all four sides. Otherwise each positive side is set, and zero
        // or negative values leave that side unchanged, so (0, 8, 0, 0, 0) changes only the top.
        if(marginAll > 0)
            params.setMargins(marginAll, marginAll, marginAll, marginAll);
        else
        {
            if(marginTop > 0)
                params.topMargin = marginTop;
            if(marginBottom > 0)
                params.bottomMargin = marginBottom;
            if(marginLeft > 0)
                params.leftMargin = marginLeft;
            if(marginRight > 0)
                params.rightMargin = marginRight;
        }

        view.setLayoutParams(params);
    }

    public static void setImageTint(View view, int color)
    {
        ViewUtil.setImageTint(view, color);
    }
}
