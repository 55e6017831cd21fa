package de.quaneza.mobile.main2

import androidx.annotation.DrawableRes

/**
 * One slot of the bottom bar. A disabled item takes its slot but can't be selected.
 */
interface BottomItem {
    val id: Int

    @get:DrawableRes
    val iconRes: Int

    val isEnabled: Boolean
        get() = true
}
