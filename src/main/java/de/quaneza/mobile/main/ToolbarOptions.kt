/*
 * Lets a controller say whether the toolbar is hidden; by default it is shown.
 */
package de.quaneza.mobile.main

interface ToolbarOptions {

  fun isToolbarHidden(): Boolean = false
}
