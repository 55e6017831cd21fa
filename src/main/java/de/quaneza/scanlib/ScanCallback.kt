/*
 * Receives scan events: status and error changes, pages added, moved or removed, import completion
 * and dismissal.
 */
package de.quaneza.scanlib

interface ScanCallback {
    fun onStatusChanged(status: ScanSource)
    fun onErrorReported(error: ScanError)
    fun onPageAdded(index: Int)
    fun onPageMoved(startIndex: Int, endIndex: Int)
    fun onImportFinished(id: String, success: Boolean)
    fun onDismissed()
    fun onPageRemoved(index: Int)
}
