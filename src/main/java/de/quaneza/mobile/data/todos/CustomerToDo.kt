/*
 * Common base for to-dos read through Gson. SerializedName maps the snake_case JSON keys, and Keep
 * stops shrinking from removing the class. Subclasses only forward these values.
 */
package de.quaneza.mobile.data.todos

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
@Suppress("CanBeParameter")
abstract class CustomerToDo(
    val id: String,
    @SerializedName("profile_id")
    val profileId: String,
    val type: String,
    val state: ToDoState,
    val action: String,
    val message: String?,
    @SerializedName("due_date")
    val dueDate: Date,
    val created: Date,
    val title: String,
    val description: String
)
