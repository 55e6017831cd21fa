/*
 * Adapts Option items to the selectable list and turns on stable row ids, taken from the hash of
 * each option's identifier, so equal identifiers share an id.
 */
package de.quaneza.mobile.appointment

import de.quaneza.mobile.data.appointment.Option
import de.quaneza.mobile.support.SelectableListAdapter

class ReasonAdapter(labelSelector: (Option) -> String, listener: SelectableListAdapter.SelectionListener<Option>) :
        SelectableListAdapter<Option>(labelSelector, listener) {

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return items[position].identifier.hashCode().toLong()
    }
}
