package de.quaneza.mobile.data.todos

import io.reactivex.Single

class GetToDoByIdUseCase(
    private val getToDosUseCase: GetToDosUseCase
) {

    @SuppressWarnings("UnnecessaryParentheses")
    fun getToDoById(profileId: String, id: String): Single<CustomerToDo> {
        // Uses the default refresh=false. With no to-do of this id the mapper's null is refused, so
        // the Single fails with a NullPointerException.
        return getToDosUseCase.getToDos(profileId)
            .map { todoList -> findById(id, todoList) }
    }

    private fun findById(id: String, todoList: List<CustomerToDo>): CustomerToDo? {
        return todoList.find { ctd -> ctd.id == id }
    }
}
