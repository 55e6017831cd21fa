/*
 * Layout-based counterpart of TitledController: a ViewModelController that forwards a detail title
 * and toolbar background, tint or logo to the toolbar of its target BaseScreenController. The
 * title is kept in a field, pushed when set and pushed again on each attach.
 */
package de.quaneza.mobile.main

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.annotation.LayoutRes
import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import de.quaneza.mobile.widget.ViewModelController

abstract class TitledLayoutController(args: Bundle? = null, @LayoutRes layoutRes: Int) : ViewModelController(args, layoutRes), ToolbarOptions {

  private var title: String? = null

  private fun refreshDetailTitle() {
    // The title is applied only under the state checks below and only when non-empty; onAttach reapplies
    // it later.
    if (!isDestroyed() && isAttached() && !isBeingDestroyed()
        && !title.isNullOrEmpty()) {
      getOwnerScreen()?.getToolbar()?.setDetailTitle(title)
    }
  }

  /**
   * Null when there is no target; a target that is not a BaseScreenController makes the cast
   * throw.
   */
  protected fun getOwnerScreen(): BaseScreenController? = getTargetController() as BaseScreenController?
  protected fun setTitleRes(@StringRes titleRes: Int) {
      // Returns without changing the title when there is no activity, where TitledController would
      // throw instead.
      setTitle((activity ?: return).getString(titleRes))
  }

  protected fun setToolbarBackground(context: Context, @ColorRes colorRes: Int) {
    // Each toolbar setter does nothing while no owner screen is set.
    getOwnerScreen()?.getToolbar()?.setBackgroundColor(ContextCompat.
    getColor(context, colorRes))
  }

  protected fun setToolbarForegroundTint(context: Context, @ColorRes colorRes: Int) {
    getOwnerScreen()?.getToolbar()?.setForegroundTint(context, colorRes)
  }
  protected fun setToolbarLogo(context: Context, @DrawableRes iconRes: Int) {
    getOwnerScreen()?.getToolbar()?.setLogoIcon(context, iconRes)
  }

  protected fun setTitle(title: String) {
    // Stored first, so a title set while the check fails still shows when onAttach runs.
    this.title = title
    refreshDetailTitle()
  }

  @CallSuper
  override fun onAttach(view: View) {
    refreshDetailTitle()
  }

  override fun isToolbarHidden() = false
}
