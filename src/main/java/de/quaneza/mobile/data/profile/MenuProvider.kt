/*
 * Builds the profile settings menu as an ordered list of entries plus a flag for the full
 * primary-profile menu. getMenu reads the first emitted profile and hands it to buildMenu, while
 * getFallbackMenu builds a menu without any profile. Both ask the auth interactor whether device
 * login is needed, which limits the entries.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.ServiceLocator
import io.reactivex.Single
import io.reactivex.SingleSource

class MenuProvider(
    private val interactorLocator: ServiceLocator,
    private val propertyProvider: FeatureFlags
) {

    enum class MenuItem2 {
        NOTIFICATION, LANGUAGE, ONBOARDING, CONSENTS, PASSWORD, PIN,
        SCREENSHOTS, TARIFF_LIST, PRIVACY, IMPRINT, LICENSES, FEEDBACK, RATING, ABOUT
    }

    class MenuState(val isPrimary: Boolean, val items: List<MenuItem2>)

    /**
     * Only the first profile emission is used; if the stream completes without one, singleOrError
     * signals an error.
     */
    fun getMenu(): Single<MenuState> {
        return interactorLocator.getProfileInteractor().getProfile()
            .take(1)
            .flatMapSingle { buildMenu(it) }
            .singleOrError()
    }

    /**
     * Never marks the menu as primary. When device login is needed it yields LANGUAGE, CONSENTS,
     * PRIVACY, IMPRINT, LICENSES, ABOUT; otherwise TARIFF_LIST replaces the first two.
     */
    fun getFallbackMenu(): MenuState {
        val limitedAccess = interactorLocator.getAuthInteractor().needsDeviceLogin()
        val menuItems = mutableListOf<MenuItem2>()
        if (limitedAccess) {
            menuItems.add(MenuItem2.LANGUAGE)
            menuItems.add(MenuItem2.CONSENTS)
        } else {
            menuItems.add(MenuItem2.TARIFF_LIST)
        }
        menuItems.add(MenuItem2.PRIVACY)
        menuItems.add(MenuItem2.IMPRINT)
        menuItems.add(MenuItem2.LICENSES)
        menuItems.add(MenuItem2.ABOUT)
        return MenuState(false, menuItems)
    }

    /**
     * Insertion order is the display order. A primary profile with full access and rating enabled
     * gets all fourteen entries, ending TARIFF_LIST, PRIVACY, IMPRINT, LICENSES, ABOUT. A
     * non-primary profile gets TARIFF_LIST onward. Limited access gives LANGUAGE, CONSENTS, then
     * the legal entries and ABOUT, whether the profile is primary or not.
     */
    private fun buildMenu(profile: Profile): SingleSource<MenuState> {
        val limitedAccess = interactorLocator.getAuthInteractor().needsDeviceLogin()
        val menuItems = mutableListOf<MenuItem2>()
        if (!limitedAccess && profile.isPrimary) {
            menuItems.add(MenuItem2.NOTIFICATION)
            menuItems.add(MenuItem2.LANGUAGE)
            menuItems.add(MenuItem2.CONSENTS)
            menuItems.add(MenuItem2.PASSWORD)
            menuItems.add(MenuItem2.PIN)
            menuItems.add(MenuItem2.SCREENSHOTS)
            menuItems.add(MenuItem2.ONBOARDING)
        }
        if (limitedAccess) {
            menuItems.add(MenuItem2.LANGUAGE)
            menuItems.add(MenuItem2.CONSENTS)
        } else {
            // Rating and feedback are offered to the primary profile only
            if (profile.isPrimary) {
                if (!propertyProvider.isRatingDisabled()) {
                    menuItems.add(MenuItem2.RATING)
                }
                menuItems.add(MenuItem2.FEEDBACK)
            }
            menuItems.add(MenuItem2.TARIFF_LIST)
        }
        menuItems.add(MenuItem2.PRIVACY)
        menuItems.add(MenuItem2.IMPRINT)
        menuItems.add(MenuItem2.LICENSES)
        return Single.just(
            MenuState(!limitedAccess && profile.isPrimary, menuItems).apply {
                menuItems.add(MenuItem2.ABOUT)
            }
        )
    }
}
