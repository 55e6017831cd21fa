package de.quaneza.mobile.healthx

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Reward entry with icon, title, subtitle and link resources.
 */
internal data class Reward(
    @DrawableRes val iconRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val subTitleRes: Int,
    @StringRes val linkRes: Int)
