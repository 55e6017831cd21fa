/*
 * Hosts a Conductor router in rootContainer, with a root controller built from the appointment
 * parsed out of the launch intent.
 */
package de.quaneza.mobile.appointment

import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.AnalyticsTracker
import de.quaneza.mobile.analytics.events.DeeplinkEventFactory
import de.quaneza.mobile.data.appointment.AppointmentSummary
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.deeplink.AppointmentLinks

/**
 * Activity to deal with deeplinks related to the Appointment Booking feature.
 */
class AppointmentActivity : BaseActivity() {

    private lateinit var router: Router

    /**
     * The router's back stack is asked first, and the activity closes only when the router has
     * nothing to pop.
     */
    override fun onBackPressed() {
        if (!router.handleBack()) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.appointment_activity)

        val container: ViewGroup = findViewById(R.id.rootContainer)
        router = Conductor.attachRouter(this, container, savedInstanceState)
        // A restored router already has its root, so the controller and the deeplink analytics
        // event are set up only on a fresh launch, not after recreation.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(AppointmentController(getAppointmentFromIntent())))

            val evt = DeeplinkEventFactory.createValidAppOpenEvent(intent)
            AnalyticsTracker.getInstance(applicationContext).logEvent(evt)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including recreation after a configuration change, and drops the
        // interactor's cached data.
        ServiceLocator2.provideAppointmentInteractor().clearCache()
    }

    /**
     * Returns null when the intent has no appointment that can be parsed; the controller receives
     * that null unchanged.
     */
    private fun getAppointmentFromIntent(): AppointmentSummary? {
        return AppointmentLinks.parseAppointmentIntent(intent)
    }
}
