/*
 * Base for controllers that push a detail title and toolbar colour, tint or logo onto the toolbar
 * of their target controller, which must be a BaseScreenController. The title is kept in a field
 * and applied when set and again on each attach.
 */
package de.quaneza.mobile.main

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import de.quaneza.mobile.widget.OttoBaseController

abstract class TitledController(args: Bundle? = null) : OttoBaseController(args), ToolbarOptions {

  private var title: String? = null

  private fun refreshDetailTitle() {
    // The title is applied only under the state checks below and only when non-empty; onAttach reapplies
    // the stored value later.
    if (!isDestroyed() && isAttached() && !isBeingDestroyed()
        && !title.isNullOrEmpty()) {
      getOwnerScreen()?.getToolbar()?.setDetailTitle(title)
    }
  }

  protected fun setTitle(title: String) {
    // Kept before refreshing, so a title set while detached is applied later by onAttach.
    this.title = title
    refreshDetailTitle()
  }

  /**
   * Null when there is no target; a target of another type makes the cast throw.
   */
  protected fun getOwnerScreen(): BaseScreenController? = getTargetController() as BaseScreenController?
  protected fun setTitleRes(@StringRes titleRes: Int) = setTitle(activity!!.getString(titleRes))

  protected fun setToolbarBackground(context: Context, @ColorRes colorRes: Int) {
    // Each toolbar setter does nothing when there is no owner screen.
    getOwnerScreen()?.getToolbar()?.setBackgroundColor(ContextCompat.
    getColor(context, colorRes))
  }

  protected fun setToolbarForegroundTint(context: Context, @ColorRes colorRes: Int) {
    getOwnerScreen()?.getToolbar()?.setForegroundTint(context, colorRes)
  }

  protected fun setToolbarLogo(context: Context, @DrawableRes iconRes: Int) {
    getOwnerScreen()?.getToolbar()?.setLogoIcon(context, iconRes)
  }

  override fun isToolbarHidden() = false

  @CallSuper
  override fun onAttach(view: View) {
    refreshDetailTitle()
  }
}
