package de.quaneza.mobile.analytics.events

import android.os.Bundle

class TodosListEvent(@SourceParam private val source: String) : AnalyticsEvent("todos_list") {

    companion object {
        const val TODO_ENTRY = "todo_entry"
        const val DOCUMENT_UPLOAD = "document_upload"
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class SourceParam

    /**
     * If the base bundle is null, null is returned and source is not sent.
     */
    override fun toBundle(): Bundle? = super.toBundle()?.apply {
        putString("source", source)
    }
}
