package de.quaneza.mobile.main

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.a1
import androidx.annotation.i_2
import androidx.annotation.n_2
import androidx.annotation.u
import androidx.core.content.ContextCompat
import de.quaneza.mobile.widget.OttoBaseController

abstract class TitledController(args: Bundle? = null) : OttoBaseController(args), ToolbarOptions {

  private var title: String? = null

  private fun refreshDetailTitle() {
    // The title is applied only under the state checks below and only when non-empty; l1 reapplies
    // the stored value later.
    if (!e1() && c1() && !d1()
        && !title.isNullOrEmpty()) {
      getOwnerScreen()?.getToolbar()?.setDetailTitle(title)
    }
  }

  protected fun setTitle(title: String) {
    this.title = title
    refreshDetailTitle()
  }

  protected fun getOwnerScreen(): BaseScreenController? = Y0() as BaseScreenController?
  protected fun setTitleRes(@a1 titleRes: Int) = setTitle(activity!!.getString(titleRes))

  protected fun setToolbarBackground(context: Context, @n_2 colorRes: Int) {
    getOwnerScreen()?.getToolbar()?.setBackgroundColor(ContextCompat.
    getColor(context, colorRes))
  }

  protected fun setToolbarForegroundTint(context: Context, @n_2 colorRes: Int) {
    getOwnerScreen()?.getToolbar()?.setForegroundTint(context, colorRes)
  }

  protected fun setToolbarLogo(context: Context, @u iconRes: Int) {
    getOwnerScreen()?.getToolbar()?.setLogoIcon(context, iconRes)
  }

  /**
   * Kept so this class can be used wherever ToolbarOptions is expected.
   */
  override fun isToolbarHidden() = false

  @i_2
  override fun l1(view: View) {
    refreshDetailTitle()
  }
}
