/*
 * Action strings compared against CustomerToDo.action, as in the upload-document filter.
 */
package de.quaneza.mobile.data.todos

object ToDoActions {
    const val CURRENT_VISA = "current_visa"
    const val UPLOAD_DOCUMENT = "upload_document"

}
