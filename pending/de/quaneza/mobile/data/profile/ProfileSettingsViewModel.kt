package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.addTo
import k.c.b0
import k.c.f1.e_2
import k.c.u0.b_2

/**
 * Holds no work between calls; load() starts over each time.
 */
class ProfileSettingsViewModel(private val profileSettingsUseCase: MenuProvider) : LegacyView {

    private val disposables = b_2()
    private val stateSubject = e_2.q8<ProfileSettingsState>()

    fun getState(): b0<ProfileSettingsState> = stateSubject

    private fun publishState(menu: MenuProvider.MenuState) {
        stateSubject.o(ProfileSettingsState(menu.isPrimary, menu.items))
    }

    private fun loadSettings() {
        profileSettingsUseCase.menu
            .c1(this::publishState, { logException(it) })
            .addTo(disposables)
    }

    /**
     * The fallback menu is published first so state exists at once. A failed load is only logged,
     * leaving the fallback in place.
     */
    fun load() {
        publishState(profileSettingsUseCase.fallbackMenu)
        loadSettings()
    }

    override fun refresh() {
        disposables.e()
    }

    override fun onDestroyed(value: Any?) {}

    /**
     * canHandleAction comes from the menu's isPrimary flag.
     */
    class ProfileSettingsState(val canHandleAction: Boolean, val items: List<MenuProvider.MenuItem>)
}
