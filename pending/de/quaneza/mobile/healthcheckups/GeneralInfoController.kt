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
     * U0()?.a1() runs only when detailRouter.r() returns false, and it is skipped when U0() is
     * null.
     */
    override fun exitToMain() {
        if (!detailRouter.r()) {
            U0()?.a1()
        }
    }

    override fun onViewReady(view: View, context: Context) {
        super.onViewReady(view, context)
        rootLayout.setBackgroundResource(R.color.background)
        // HealthCheckupsController is shown as the detail only when detailRouter.u() is false.
        if (!detailRouter.u()) {
            showDetail(HealthCheckupsController())
        }
    }

}
