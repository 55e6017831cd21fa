package de.quaneza.mobile.main.profile

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One row of the language list: the language's name, its flag and whether it is the current one.
 */
internal class LanguageOption(
    @StringRes val titleRes: Int,
    @DrawableRes val imageRes: Int,
    val checked: Boolean
)
