/*
 * Turns login states into ShortcutsResult values on getResults. observeLogout emits
 * REMOVE_ALL_SHORTCUTS for each logged-out state. observeFeatureSupport checks only the first
 * state and, if logged in, fetches features and emits UPDATE_SHORTCUTS with those on the allow
 * list. Errors are logged and emitted as ERROR, and refresh disposes both subscriptions.
 */
package de.quaneza.mobile.shortcut

import de.quaneza.mobile.pin2.ServiceLocator
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.data.profile.ProfileFeature
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * Handles results for internal features regarding app shortcuts.
 */
internal class ShortcutsPresenter(
    private val shortcutFeatureSupportUseCase: ShortcutFeatureSupportUseCase,
    private val interactorLocator: ServiceLocator
) : LegacyView {

    /**
     * Results are not replayed, so subscribe to getResults before calling the observe methods.
     */
    private val results: PublishSubject<ShortcutsResult> = PublishSubject.create<ShortcutsResult>()
    /**
     * refresh disposes this and never replaces it, and RxJava disposes anything added to a
     * disposed CompositeDisposable straight away.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()
    private val supportedFeatures = listOf(
        ProfileFeature.FEATURE_START_CHAT,
        ProfileFeature.FEATURE_UPLOAD_DOCUMENT,
        ProfileFeature.FEATURE_BOOK_APPOINTMENT
    )

    private fun emit(action: ShortcutAction, features: Array<ProfileFeature>) {
        results.onNext(ShortcutsResult(action, features))
    }

    private fun isRemovalRequested(state: AuthStore.LoginState): Boolean {
        return state.isLoggedOut
    }

    private fun onLogout(state: AuthStore.LoginState) {
        // The state is not used, and the result always carries an empty feature array.
        emit(ShortcutAction.REMOVE_ALL_SHORTCUTS, arrayOf())
    }

    private fun onLogoutError(e: Throwable) {
        DebugLog.logException(e)
        emit(ShortcutAction.ERROR, arrayOf())
    }

    private fun isFeatureSupportUpdated(state: AuthStore.LoginState): Boolean {
        return state.isLoggedIn
    }

    private fun fetchFeatures(state: AuthStore.LoginState): Single<Array<ProfileFeature>> {
        return shortcutFeatureSupportUseCase.fetchSupportedFeatures()
    }

    private fun onFeaturesUpdated(features: Array<ProfileFeature>) {
        // Input order is kept, so START_CHAT plus a feature outside supportedFeatures yields just
        // START_CHAT.
        val updated = features
            .filter { supportedFeatures.contains(it) }
            .toTypedArray()
        emit(ShortcutAction.UPDATE_SHORTCUTS, updated)
    }

    private fun onFeaturesError(e: Throwable) {
        DebugLog.logException(e)
        emit(ShortcutAction.ERROR, arrayOf())
    }

    override fun refresh() {
        disposables.dispose()
    }

    override fun getState(): Any? {
        return Unit
    }

    override fun setState(state: Any?) {}

    fun getResults(): Observable<ShortcutsResult> {
        return results
    }

    fun observeLogout() {
        interactorLocator.getAuthInteractor().loginStateStream()
            .filter(this::isRemovalRequested)
            .subscribe(this::onLogout, this::onLogoutError)
            .addTo(disposables)
    }

    fun observeFeatureSupport() {
        interactorLocator.getAuthInteractor().loginStateStream()
            .take(1)
            .filter(this::isFeatureSupportUpdated)
            .flatMapSingle(this::fetchFeatures)
            .subscribe(this::onFeaturesUpdated, this::onFeaturesError)
            .addTo(disposables)
    }

    class ShortcutsResult(
        val state: ShortcutAction,
        val supportedFeatures: Array<ProfileFeature>
    )

    enum class ShortcutAction {
        ERROR, UPDATE_SHORTCUTS, REMOVE_ALL_SHORTCUTS
    }
}
