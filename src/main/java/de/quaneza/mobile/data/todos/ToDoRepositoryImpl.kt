/*
 * Serves a profile's customer to-dos from the network through an expiring cache keyed by profile
 * id, while the open-count request goes straight to the gateway. fetchToDos hands the cache a
 * gateway call to use under that key and passes refresh along. Every network Single gets the
 * shared scheduler transformer. getAllToDos only reads the cache.
 */
package de.quaneza.mobile.data.todos

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.cache.ExpiringCacheMap
import de.quaneza.mobile.cache.fetchSingleWithCacheKey
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import io.reactivex.Observable
import io.reactivex.Single

/// Customer ToDos repository
class ToDoRepositoryImpl(
  gatewayFactory: AuthGatewayFactory,
  private val schedulers: Schedulers
) : ToDoRepository {
  /// expiring cache instance
  private val cache = ExpiringCacheMap<List<CustomerToDo>>()

  /// api gateway for network requests
  private val gateway = gatewayFactory.create(ToDoApi::class.java)

  override fun clear() {
    cache.clearValues()
  }

  override fun getOpenToDosCount(profileId: String): Single<OpenCustomerToDoData> {
    return gateway.getOpenToDosCount(profileId)
      .compose(schedulers.applySingle())
  }

  override fun getAllToDos(profileId: String): Observable<List<CustomerToDo>> {
    // A profile with no cache entry gets a stream that fails at once with
    // IllegalArgumentException.
    return cache.get(profileId)?.stream ?: Observable.error(IllegalArgumentException())
  }

  override fun fetchToDos(profileId: String, refresh: Boolean): Single<List<CustomerToDo>> =
    cache.fetchSingleWithCacheKey(
      profileId, { gateway.getToDos(profileId).compose(schedulers.applySingle()) }, refresh)
}
