package de.quaneza.mobile.main.timeline

import android.content.Context
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.main.DetailHost
import de.quaneza.mobile.main.SimpleMasterController

/**
 * Holds both the main list ([TimelineFragment]) and the detail page.
 */
class TimelineController : SimpleMasterController(), DetailHost {

  override fun exitToMain() {
    // The call to getParentController() is made only when detailRouter.handleBack() returns false, and is skipped if getParentController()
    // returns null.
    if (!detailRouter.handleBack()) {
      getParentController()?.handleBack()
    }
  }

  override fun setupViews() = Unit

  override fun onViewReady(view: View, context: Context) {
    super.onViewReady(view, context)
    rootLayout.setBackgroundResource(R.color.background)

    // The fragment is added only once, so a recreated view keeps the existing detail stack.
    if (!detailRouter.hasRootController()) {
      showDetail(TimelineFragment())
    }
  }

}
