package de.quaneza.mobile.analytics.events

import de.quaneza.mobile.data.todos.CustomerToDo

class TodoUnsupportedEvent(todo: CustomerToDo) : AnalyticsEvent("todo_unsupported", todo.type)
