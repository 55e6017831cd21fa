/*
 * Mutable holder pairing a view with a color int and a float progress value.
 */
package de.quaneza.mobile.widget.bottomnavigation;

import android.view.View;

class TabViewState {
    View view;
    int color;
    float progress;

    TabViewState(View view, int color, float progress) {
        this.view = view;
        this.color = color;
        this.progress = progress;
    }
}
