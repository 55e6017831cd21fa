package de.quaneza.mobile.main.documents.upload

interface TodoSelectionListener {
    fun onTodoSelected(todoId: String?)
    fun onDocumentSelected()
}
