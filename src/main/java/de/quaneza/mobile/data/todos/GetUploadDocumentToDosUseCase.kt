/*
 * Fetches a profile's to-dos from the repository and keeps only those waiting on the customer to
 * upload a document.
 */
package de.quaneza.mobile.data.todos

import io.reactivex.Single

class GetUploadDocumentToDosUseCase(
    private val repo: ToDoRepository
) : ToDosUseCase {
    /**
     * Both conditions must hold, so an upload_document to-do in the AGENT_ACTION_REQUIRED,
     * COMPLETED or UNKNOWN state is dropped.
     */
    private fun filterUploadDocuments(todoList: List<CustomerToDo>): List<CustomerToDo> =
        todoList.filter { ctd ->
            ctd.state == ToDoState.CUSTOMER_ACTION_REQUIRED && ctd.action == ToDoActions.UPLOAD_DOCUMENT
        }

    override fun getToDos(profileId: String, refresh: Boolean): Single<List<CustomerToDo>> {
        return repo.fetchToDos(profileId, refresh)
            .map { todoList ->
                filterUploadDocuments(todoList)
            }
    }
}
