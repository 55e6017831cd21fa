/*
 * To-do carrying visa details: besides the base fields, it reads the additional_information JSON
 * object into info. The other values go to CustomerToDo unchanged and in the same order as its
 * constructor.
 */
package de.quaneza.mobile.data.todos

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
class VisaToDo(
    id: String,
    profileId: String,
    type: String,
    state: ToDoState,
    action: String,
    message: String?,
    dueDate: Date,
    created: Date,
    title: String,
    description: String,
    @SerializedName("additional_information")
    val info: VisaToDoAdditionalInfo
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
