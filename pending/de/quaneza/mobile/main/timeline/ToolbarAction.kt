package de.quaneza.mobile.main.timeline

import androidx.annotation.u

/**
 * subtitle is the only field with a default, which is null.
 */
class ToolbarAction(
  val title: String,
  val subtitle: String? = null,
  @u val iconRes: Int,
  val action: () -> Unit
)
