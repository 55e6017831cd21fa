package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.data.todos.CustomerToDo

class TodoSelectedEvent(private val todo: CustomerToDo, @SourceParam private val source: String) :
    AnalyticsEvent("todo_selected", todo.type) {


    @Retention(AnnotationRetention.RUNTIME)
    annotation class SourceParam

    override fun toBundle(): Bundle? = super.toBundle()?.apply {
        // The state name is lowercased, so a name OPEN is sent as open under extra.
        putString("extra", todo.state.name.lowercase())
        putString("source", source)
    }

    /**
     * LIST and DEEPLINK are the source values offered here.
     */
    companion object {
        const val LIST = "list"
        const val DEEPLINK = "deeplink"
    }
}
