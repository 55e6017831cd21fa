/*
 * Fetches the health prompts of the primary profile through the gateway, rewrites each result with
 * UtmLinkTransformer, and keeps it in an in-memory cache that clearCache empties. Dismissals are
 * stored separately as boolean flags in the key-value store, keyed by prompt id.
 */
package de.quaneza.mobile.data.healthprompt

import de.quaneza.mobile.cache.CachedValue
import de.quaneza.mobile.cache.fetchSingleWithCache
import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.common.UtmLinkTransformer
import de.quaneza.mobile.data.common.WebUrlValidator
import de.quaneza.mobile.data.profile.ProfileProvider
import de.quaneza.mobile.data.util.KeyValueStore
import de.quaneza.mobile.pin2.AppProperties
import io.reactivex.Single

class HealthPromptInteractor(
  factory: AuthGatewayFactory,
  private val profileIdInteractor: ProfileProvider,
  private val schedulers: Schedulers,
  private val store: KeyValueStore,
) {

  private val gateway = factory.create(HealthPromptGateway::class.java)

  private val cache = CachedValue<HealthPromptList>()

  fun fetchPrompts(refresh: Boolean): Single<HealthPromptList> {
    // Uses only the first profile id that is emitted; if the source completes without emitting
    // one, the Single fails.
    return profileIdInteractor.getPrimaryProfileId()
      .take(1)
      .singleOrError()
      .flatMap { profileId ->
        cache.fetchSingleWithCache(
          {
            gateway.fetchHealthPrompts(profileId)
              .map(
                UtmLinkTransformer(
                  AppProperties,
                  WebUrlValidator,
                  "health_prompt"
                )
              )
          }, refresh
        ).subscribeOn(schedulers.backgroundScheduler())
      }
  }

  fun clearCache() {
    cache.clear()
  }

  fun isDismissed(healthPromptId: String): Boolean {
    // Defaults to false, so a prompt that was never dismissed counts as not dismissed.
    return store.getBoolean(healthPromptId, false)
  }

  fun dismiss(healthPromptId: String) {
    store.putBoolean(healthPromptId, true)
  }
}
