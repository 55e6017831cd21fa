/*
 * Concrete to-do with no fields beyond CustomerToDo. It forwards every constructor value
 * unchanged, in the base constructor's order, so a to-do without extra data can still be
 * instantiated.
 */
package de.quaneza.mobile.data.todos

import androidx.annotation.Keep
import java.util.Date

@Keep
class UnsupportedToDo(
    id: String,
    profileId: String,
    type: String,
    state: ToDoState,
    action: String,
    message: String?,
    dueDate: Date,
    created: Date,
    title: String,
    description: String
) : CustomerToDo(
    id,
    profileId,
    type,
    state,
    action,
    message,
    dueDate,
    created,
    title,
    description
)
