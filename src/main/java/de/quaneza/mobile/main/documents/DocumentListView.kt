package de.quaneza.mobile.main.documents

import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.widget.IndexChangeListener

/**
 * Extends IndexChangeListener so the same object can be passed to build.
 */
interface DocumentListView : IndexChangeListener {

    fun isSwipeable(position: Int): Boolean

    fun notifyItemChanged(position: Int)

    fun getItem(position: Int): DocumentItem
}
