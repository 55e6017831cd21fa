/*
 * Hosts the HealthX flow inside a Conductor router attached to the root container, seeding it on a
 * fresh start with a master controller that shows HealthXController as its detail. Back presses go
 * to the router first, and any login state other than logged in sends the user back to
 * MainActivity and closes this screen.
 */
package de.quaneza.mobile.healthx

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.main.MainActivity
import de.quaneza.mobile.main.SimpleMasterController
import io.reactivex.disposables.Disposable

class HealthXActivity : BaseActivity() {

    private lateinit var router: Router
    private lateinit var masterController: SimpleMasterController

    private var disposables: Disposable? = null

    override fun handleLoggedInState(loggedInState: AuthStore.LoginState) {
        // Any state other than LOGGED_IN counts as logged out; CLEAR_TOP reuses an existing
        // MainActivity lower in the task instead of stacking a new one, and finish removes this
        // screen.
        if (loggedInState != AuthStore.LoginState.LOGGED_IN) {
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    override fun onBackPressed() {
        // The router pops its own back stack first; the default handling, which finishes the
        // activity, runs only when the router has nothing left to pop.
        if (!router.handleBack()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.health_x_activity)

        // Passing savedInstanceState lets Conductor restore the previous controller stack after
        // recreation.
        router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.rootContainer), savedInstanceState)

        // After a restore the router already has a root, so the tree is built only on a fresh
        // start and masterController stays uninitialized in that case.
        if (!router.hasRootController()) {
            masterController = SimpleMasterController()
            router.setRoot(RouterTransaction.with(masterController))
            masterController.showDetail(HealthXController())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables?.dispose()
    }
}
