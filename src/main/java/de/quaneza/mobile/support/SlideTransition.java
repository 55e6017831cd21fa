/*
 * Conductor change handler that slides controller views horizontally with a fast-out-slow-in
 * curve, lasting 400 ms by default. A push moves the old view off to the left and brings the new
 * one in from the right; a pop does the reverse. resetFromView clears the horizontal offset that
 * the animation left on the outgoing view.
 */
package de.quaneza.mobile.support;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler;

public class SlideTransition extends AnimatorChangeHandler {

    @Override
    protected void resetFromView(@NonNull View from) {
        from.setTranslationX(0);
    }

    public SlideTransition() {
        super(400);
    }

    public SlideTransition(long animationDuration, boolean removesFromViewOnPush) {
        super(animationDuration, removesFromViewOnPush);
    }

    @NonNull
    @Override
    public ControllerChangeHandler copy() {
        // A copy keeps the duration and passes removesFromViewOnPush() as removesFromViewOnPush.
        return new SlideTransition(getAnimationDuration(), removesFromViewOnPush());
    }

    @NonNull
    @Override
    protected Animator getAnimator(@NonNull ViewGroup container, @Nullable View from, @Nullable View to, boolean isPush, boolean toAddedToContainer) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());

        if (isPush) {
            if (from != null)
            animatorSet.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, -from.getWidth()));
            // The incoming view starts one full width to the right and ends at rest.
            if (to != null) animatorSet.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, to.getWidth(), 0));
        } else {
            if (from != null) animatorSet.play(ObjectAnimator.ofFloat(from, View.TRANSLATION_X, from.getWidth()));
            if (to != null) {
                float fromTranslation = 0;
                if (from != null) {
                    fromTranslation = from.getTranslationX();
                }
                // Starts one width to the left of wherever the outgoing view sits. Example: with a
                // width of 1080 and the outgoing view at 0, the incoming view slides from -1080 to
                // 0.
                animatorSet.play(ObjectAnimator.ofFloat(to, View.TRANSLATION_X, fromTranslation - to.getWidth(), 0));
            }
        }

        return animatorSet;
    }
}
