/*
 * Shared contract for to-do loaders; refresh defaults to false, so callers may omit it.
 */
package de.quaneza.mobile.data.todos

import io.reactivex.Single

interface ToDosUseCase {
    fun getToDos(profileId: String, refresh: Boolean = false): Single<List<CustomerToDo>>
}
