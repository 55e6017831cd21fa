/*
 * Wraps a possibly null Uri as a UriDeepLink without adding behavior.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri

internal class UriLink(uri: Uri?) : UriDeepLink(uri)
