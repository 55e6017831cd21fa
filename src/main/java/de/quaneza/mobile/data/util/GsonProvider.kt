package de.quaneza.mobile.data.util

import com.google.gson.GsonBuilder
import de.quaneza.mobile.data.chat.Message
import de.quaneza.mobile.data.chat.MessageDocument
import de.quaneza.mobile.data.chat.MessageText
import de.quaneza.mobile.data.documents.DocumentType
import de.quaneza.mobile.data.todos.CustomerToDo
import de.quaneza.mobile.data.todos.ToDoState
import de.quaneza.mobile.data.todos.UnsupportedToDo
import de.quaneza.mobile.data.todos.VisaToDo

object GsonProvider {
  private val messageAdapterFactory by lazy {
    // The "type" field picks the subclass, and true keeps that field in the output.
    RuntimeTypeAdapterFactory.ofWithFieldNameAndMaintainType(
      Message::class.java,
      "type",
      true
    )
      .registerLabeledSubtype(MessageText::class.java, "text")
      .registerLabeledSubtype(MessageDocument::class.java, "document")
  }

  /**
   * Unknown message types have no fallback, while unknown to-do types become UnsupportedToDo.
   */
  private val toDoAdapterFactory by lazy {
    RuntimeTypeAdapterFactory.ofWithFieldNameAndMaintainType(
      CustomerToDo::class.java,
      "type",
      true
    )
      .registerLabeledSubtype(VisaToDo::class.java, "current_visa")
      .withFallback(UnsupportedToDo::class.java)
  }

  /**
   * Both factories are lazy and shared by every Gson this creates.
   */
  fun createGson() = GsonBuilder()
    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    .registerTypeAdapterFactory(messageAdapterFactory)
    .registerTypeAdapterFactory(toDoAdapterFactory)
    .registerTypeAdapter(
      DocumentType::class.java,
      EnumWithFallbackTypeDeserializer(DocumentType::class.java)
    )
    .registerTypeAdapter(
      ToDoState::class.java,
      EnumWithFallbackTypeDeserializer(ToDoState::class.java)
    )
    .create()
}
