/*
 * Per-profile to-do access: a fetch that can be forced to refresh, an Observable of the list, the
 * open count, and a clear.
 */
package de.quaneza.mobile.data.todos

import io.reactivex.Observable
import io.reactivex.Single

interface ToDoRepository {
    fun fetchToDos(profileId: String, refresh: Boolean): Single<List<CustomerToDo>>
    fun getAllToDos(profileId: String): Observable<List<CustomerToDo>>
    fun getOpenToDosCount(profileId: String): Single<OpenCustomerToDoData>
    fun clear()
}
