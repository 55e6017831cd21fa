/*
 * Stores the version code last offered as a flexible update, or 0 after a reset.
 */
package de.quaneza.mobile.appupdate

interface AppUpdatePref {
    fun getLastUpdateRequested(): Int

    fun setLastUpdateRequested(value: Int)
}
