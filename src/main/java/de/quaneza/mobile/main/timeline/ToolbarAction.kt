/*
 * Holds a toolbar entry's title, optional subtitle, icon resource and click callback.
 */
package de.quaneza.mobile.main.timeline

import androidx.annotation.DrawableRes

class ToolbarAction(
  val title: String,
  val subtitle: String? = null,
  @DrawableRes val iconRes: Int,
  val action: () -> Unit
)
