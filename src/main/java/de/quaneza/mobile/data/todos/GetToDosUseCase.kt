/*
 * Passes to-do requests straight to the repository, with profileId and refresh unchanged and no
 * filtering.
 */
package de.quaneza.mobile.data.todos

import io.reactivex.Single

class GetToDosUseCase(
    private val repo: ToDoRepository
) : ToDosUseCase {

    override fun getToDos(profileId: String, refresh: Boolean): Single<List<CustomerToDo>> {
        return repo.fetchToDos(profileId, refresh)
    }
}
