/*
 * Opens a deeplink inside a master-detail screen: on a fresh start it attaches a Conductor router,
 * sets a SimpleMasterController as root and shows the controller resolved from the launching
 * intent as its detail, finishing at once if nothing resolves. Any login state other than
 * LOGGED_IN sends the user to MainActivity with clear-top and closes this activity. Back presses
 * go to the router first.
 */
package de.quaneza.mobile.main

import android.content.Intent
import android.os.Bundle
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.main.profile.ProfileFeedbackController
import de.quaneza.mobile.main.profile.ProfileTariffBenefitsController
import de.quaneza.mobile.main.profile.ReferralController
import de.quaneza.mobile.deeplink.DeepLinks
import de.quaneza.mobile.deeplink.FeedbackDeepLink
import de.quaneza.mobile.deeplink.ReferralDeepLink
import de.quaneza.mobile.deeplink.TodoDeepLink
import de.quaneza.mobile.deeplink.UriLink
import de.quaneza.mobile.todo.TodoListController

class DeeplinkActivity : BaseActivity() {

    private lateinit var router: Router

    /**
     * Returns null when the intent carries no URI or the link is none of the four handled types.
     * The URI only gates the lookup; the link object is parsed from the intent separately.
     */
    private fun resolveDeeplinkController(): Controller? {
        val deeplinkUri = DeepLinks.extractUri(intent)
        deeplinkUri?.let { uri ->
            val deeplink = DeepLinks.fromIntent(intent)
            return when (deeplink) {
                is ReferralDeepLink -> {
                    ReferralController()
                }
                is UriLink -> {
                    ProfileTariffBenefitsController()
                }
                is FeedbackDeepLink -> {
                    // The "labr" type opens feedback without a rating; every other type passes the
                    // link's rating through.
                    return if (deeplink.type == "labr") {
                        // No args
                        ProfileFeedbackController.create()
                    } else {
                        ProfileFeedbackController.create(deeplink.rating)
                    }
                }
                is TodoDeepLink -> {
                    TodoListController(deeplink.profileId, deeplink.todoId)
                }
                else -> null
            }
        }

        return null
    }

    override fun handleLoggedInState(loggedInState: AuthStore.LoginState) {
        if (loggedInState != AuthStore.LoginState.LOGGED_IN) {
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    override fun onBackPressed() {
        // handleBack returns false when the router has nothing left to pop, so the activity then
        // closes normally.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.deeplink_activity)

        router = Conductor.attachRouter(this, findViewById(R.id.container), savedInstanceState)
        // A router restored from savedInstanceState already holds its stack, so the deeplink is
        // resolved only on a fresh start.
        if (!router.hasRootController()) {
            val controller = SimpleMasterController()
            router.setRoot(RouterTransaction.with(controller))

            // If no controller resolves, the activity finishes, leaving only the empty master
            // screen that was just set.
            resolveDeeplinkController()?.let {
                controller.showDetail(it)
            } ?: finish()
        }
    }
}
