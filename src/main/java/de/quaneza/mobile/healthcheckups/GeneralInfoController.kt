package de.quaneza.mobile.healthcheckups

import android.content.Context
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.main.DetailHost
import de.quaneza.mobile.main.SimpleMasterController

/**
 *  Controller with Health Checkups general information, e.g. what is prevention exam
 *  and why it's important, etc.
 *
 *  @see [(CheckupDescription)]
 *  @see [(HealthCheckupInfoAdapter)]
 */
class GeneralInfoController : SimpleMasterController(), DetailHost {

    override fun setupViews() {

    }

    /**
     * getParentController()?.handleBack() runs only when detailRouter.handleBack() returns false, and it is skipped when getParentController() is
     * null.
     */
    override fun exitToMain() {
        if (!detailRouter.handleBack()) {
            getParentController()?.handleBack()
        }
    }

    override fun onViewReady(view: View, context: Context) {
        super.onViewReady(view, context)
        rootLayout.setBackgroundResource(R.color.background)
        // HealthCheckupsController is shown as the detail only when detailRouter.hasRootController() is false.
        if (!detailRouter.hasRootController()) {
            showDetail(HealthCheckupsController())
        }
    }

}
