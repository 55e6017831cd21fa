package de.quaneza.mobile.data.common

import android.net.Uri

/**
 * Contract for objects that expose an optional Android Uri, which may be null.
 */
interface UriProvider {
    val uri: Uri?
}
