/*
 * Converts dp and sp values to pixels for the current display.
 */
package com.velvonex.core.utils;

import android.content.Context;

public class DimensionUtil {

    public static int dip2px(int dp, Context context) {
        // Adding 0.5 before the cast rounds: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float sp2px(int sp, float scaledDensity) {
        return sp * scaledDensity;
    }
}
