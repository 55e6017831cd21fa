/*
 * Exposes a scanned item's Uri and the ImportSource it came from.
 */
package de.quaneza.scanlib

import android.net.Uri

interface ScanItem {
    val uri: Uri
    val source: ImportSource
}
