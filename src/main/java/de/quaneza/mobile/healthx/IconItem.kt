/*
 * Pairs a drawable resource id with a string resource id.
 */
package de.quaneza.mobile.healthx

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal class IconItem(@param:DrawableRes val iconId: Int, @param:StringRes val label: Int)
