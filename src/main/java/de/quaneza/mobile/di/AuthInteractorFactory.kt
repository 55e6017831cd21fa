/*
 * Builds FreemiumBannerInteractor objects that combine the locator's auth interactor with one
 * banner state store.
 */
package de.quaneza.mobile.di

import de.quaneza.mobile.freemium.BannerStateRepository
import de.quaneza.mobile.freemium.BannerStateStore
import de.quaneza.mobile.freemium.FreemiumBannerInteractor
import de.quaneza.mobile.pin2.ServiceLocator as InteractorLocator

class AuthInteractorFactory(private val locator: InteractorLocator) {
  private var cachedAuthStore: BannerStateRepository? = null

  /**
   * Creates the store on the first call and returns that same instance afterwards, so all
   * interactors from this factory share banner state, and nothing here ever clears it.
   */
  private fun getOrCreateAuthStore(): BannerStateRepository {
    if (cachedAuthStore == null) {
      cachedAuthStore = BannerStateStore()
    }
    return cachedAuthStore!!
  }

  fun createAuthInteractor(): FreemiumBannerInteractor {
    return FreemiumBannerInteractor(
          authInteractor = locator.getAuthInteractor(),
          repository = getOrCreateAuthStore())
  }
}
