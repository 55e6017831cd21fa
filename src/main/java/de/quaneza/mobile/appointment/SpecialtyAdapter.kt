/*
 * Selectable list adapter for specialties whose stable row ids come from each identifier's hash
 * code, so RecyclerView can follow rows when items are replaced.
 */
package de.quaneza.mobile.appointment

import de.quaneza.mobile.data.appointment.Specialty2 as Specialty
import de.quaneza.mobile.support.SelectableListAdapter

class SpecialtyAdapter(labelSelector: (Specialty) -> String, listener: SelectableListAdapter.SelectionListener<Specialty>) :
        SelectableListAdapter<Specialty>(labelSelector, listener) {

    init {
        setHasStableIds(true)
    }


    override fun getItemId(position: Int): Long {
        return items[position].identifier.hashCode().toLong()
    }
}
