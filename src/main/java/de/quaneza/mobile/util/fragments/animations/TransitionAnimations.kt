package de.quaneza.mobile.util.fragments.animations

import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes

/**
 * The four animations of a fragment transaction: the entering and exiting fragment, and the same two when
 * the entry is popped.
 */
data class TransitionAnimations(
    @AnimatorRes @AnimRes val enter: Int,
    @AnimatorRes @AnimRes val exit: Int,
    @AnimatorRes @AnimRes val popEnter: Int = 0,
    @AnimatorRes @AnimRes val popExit: Int = 0
)
