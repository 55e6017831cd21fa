/*
 * Image view that exposes a uniform scale and a tint color as getter and setter pairs. The tint is
 * applied as a color filter over the drawable and kept in a field, so getTint returns the last
 * value set. The resource-based setters resolve a color from resources through ContextCompat
 * before applying it. getScale reports only the X scale, while setScale writes both axes.
 */
package de.quaneza.mobile.widget.bottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

@Keep
public class TintImageView extends AppCompatImageView {

    @ColorInt
    private int tint;

    @SuppressWarnings("unused")
    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getScale() {
        return getScaleX();
    }

    public int getTint() {
        return tint;
    }

    public void setBackgroundTintRes(@ColorRes int colorRes) {
        int color = ContextCompat.getColor(getContext(), colorRes);
        // A single entry with an empty state set matches every view state, so the background gets
        // one fixed tint.
        ColorStateList csl = new ColorStateList(new int[][]{new int[]{}}, new int[]{color});
        ViewCompat.setBackgroundTintList(this, csl);
    }

    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setTint(@ColorInt int tint) {
        this.tint = tint;
        setColorFilter(tint);
    }

    public void setTintRes(@ColorRes int res) {
        setTint(ContextCompat.getColor(getContext(), res));
    }
}
