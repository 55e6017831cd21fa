/*
 * Publishes the settings menu as states. load first emits the fallback menu synchronously, then
 * each menu that the provider's getMenu stream delivers. Subscriptions live in one composite that
 * both load and refresh clear, so a new load drops the earlier stream. Failures are only logged
 * and emit no state.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.CompositeDisposable

class ProfileSettingsViewModel(private val profileSettingsUseCase: MenuProvider) : LegacyView {

    private val disposables = CompositeDisposable()
    /**
     * This subject does not replay, so the fallback state is lost unless the view subscribes
     * before load.
     */
    private val stateSubject = PublishSubject.create<ProfileSettingsState>()

    override fun getState(): Observable<ProfileSettingsState> = stateSubject

    private fun publishState(menu: MenuProvider.MenuState) {
        stateSubject.onNext(ProfileSettingsState(menu.isPrimary, menu.items))
    }

    private fun loadSettings() {
        profileSettingsUseCase.getMenu()
            .subscribe(this::publishState, { logException(it) })
            .addTo(disposables)
    }

    fun load() {
        disposables.clear()
        publishState(profileSettingsUseCase.getFallbackMenu())
        loadSettings()
    }

    override fun refresh() {
        disposables.clear()
    }

    override fun setState(value: Any?) {}

    /**
     * canHandleAction carries the menu's isPrimary flag.
     */
    class ProfileSettingsState(val canHandleAction: Boolean, val items: List<MenuProvider.MenuItem2>)
}
