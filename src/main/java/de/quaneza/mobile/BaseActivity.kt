/*
 * Base activity that localizes its context, keeps the in-app update presenter and upload status
 * controller in step with the lifecycle, and reacts to auth and maintenance streams.
 * attachBaseContext wraps the incoming context with language settings before anything else runs.
 * Between onStart and onStop two subscriptions are live: login-state changes go to
 * handleLoggedInState, and maintenance-state changes open at most one bottom sheet at a time.
 * Subclasses change this behaviour through the open hooks.
 */
package de.quaneza.mobile

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import de.quaneza.mobile.appupdate2.InAppUpdatePresenter
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.maintenance.MaintenanceState
import de.quaneza.mobile.core.maintenance.observeMaintenanceState
import de.quaneza.mobile.data.auth.AuthStore.LoginState
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.documents.upload.UploadStatusController
import de.quaneza.mobile.widget.AlertBottomSheet
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Live from onStart to onStop and replaced on every onStart.
     */
    private var authSubscription: Disposable? = null

    private var maintenanceSubscription: Disposable? = null

    /**
     * Non-null only while a maintenance sheet is showing, which stops a second one from stacking
     * on top.
     */
    private var maintenanceDialog: AlertBottomSheet? = null

    private val presenter: InAppUpdatePresenter by lazy { InAppUpdatePresenter(this) }

    private val uploadViewModel: UploadStatusController by lazy { UploadStatusController(this, ServiceLocator()) }

    /**
     * Set in attachBaseContext, which Android runs before onCreate, so reading it earlier throws
     * because it is lateinit; get() returns null once the original context has been collected.
     */
    private lateinit var unlocalizedContextRef: WeakReference<Context>

    /**
     * By default the activity closes when the user is logged out; subclasses override this to
     * handle other states.
     */
    open fun handleLoggedInState(loggedInState: LoginState) {
        if (loggedInState.isLoggedOut()) {
            finish()
        }
    }

    /**
     * Called before super.onCreate, so the layout flags are already set when subclasses call
     * setContentView.
     */
    protected open fun enableImmersiveMode() {
        window.decorView.apply {
            systemUiVisibility += View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    /**
     * When this returns false, the filter in onStart drops every login state and
     * handleLoggedInState is never called.
     */
    protected open fun isAuthenticationRequired(): Boolean = true

    fun getUnlocalizedContext(): Context? = unlocalizedContextRef.get()

    override fun attachBaseContext(newBase: Context) {
        val languageSettings = ServiceLocator2.provideLanguageSettings(newBase)
        val localizedContext = languageSettings.createLocalizedContext(newBase)

        // Keeps the context from before the language settings were applied, for callers of
        // getUnlocalizedContext.
        unlocalizedContextRef = WeakReference(newBase)
        super.attachBaseContext(localizedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableImmersiveMode()
        super.onCreate(savedInstanceState)

        presenter.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        maintenanceDialog?.dismiss()
        presenter.stop()
        // The upload status controller is subscribed in onResume and disposed here, both under the
        // same isMaintenanceCheckEnabled condition.
        if (isMaintenanceCheckEnabled()) {
            uploadViewModel.dispose()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()

        if (isMaintenanceCheckEnabled()) {
            uploadViewModel.subscribe()
        }
    }

    @CallSuper
    override fun onStart() {
        super.onStart()

        // Old subscriptions are disposed before new ones are made, so a restart does not leave two
        // streams delivering to this activity.
        authSubscription?.dispose()
        maintenanceSubscription?.dispose()

        authSubscription = ServiceLocator2.getAuthManager()
            .loginStateStream()
            .filter { isAuthenticationRequired() }
            .subscribe(
                { handleLoggedInState(it) },
                { DebugLog.logException(it) }
            )

        maintenanceSubscription = ServiceLocator2.getAuthManager()
            .observeMaintenanceState()
            .compose(DefaultSchedulers().singleScheduler())
            .subscribe(
                { state ->
                    val dialog = maintenanceDialog
                    // A sheet is shown only for Active and only when none is open; other states
                    // leave an open sheet in place.
                    if (state is MaintenanceState.Active && dialog == null) {
                        maintenanceDialog = AlertBottomSheet.Builder(this)
                            .setIconRes(R.drawable.ic_maintenance)
                            .setTitleRes(R.string.Maintenance_Title)
                            .setMessageRes(R.string.Maintenance_Message)
                            .build()
                            ?.apply {
                                // Clearing the field on dismiss lets a later Active state show a
                                // new sheet.
                                setOnDismissListener { maintenanceDialog = null }
                            }

                        maintenanceDialog?.show()
                    }
                },
                { DebugLog.logException(it) }
            )
    }

    override fun onStop() {
        super.onStop()

        // Both streams stop while the activity is not visible, and onStart creates them again.
        authSubscription?.dispose()
        maintenanceSubscription?.dispose()
    }

    open fun isMaintenanceCheckEnabled(): Boolean = true
}
