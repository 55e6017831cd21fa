/*
 * Listener with paired callbacks for a chip item becoming selected or deselected.
 */
package de.quaneza.mobile.widget

interface SelectionListener {
  fun onSelected(chipItem: ChipItem)
  fun onDeselected(chipItem: ChipItem)
}
