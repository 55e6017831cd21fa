/*
 * Converts between dp and pixels using the display density factor; at density 2, 100dp becomes
 * 200px.
 */
package de.quaneza.mobile.widget.bottomnavigation;

import android.content.Context;

public class DensityUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
