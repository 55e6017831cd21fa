/*
 * Callback that receives the adapter position of a selected item.
 */
package de.quaneza.mobile.healthx

interface ItemSelectListener {
  fun onItemSelected(position: Int)
}
