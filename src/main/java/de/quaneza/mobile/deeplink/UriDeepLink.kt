/*
 * An open deep link holding only a nullable URI; resolve and createLink fall back to it.
 */
package de.quaneza.mobile.deeplink

import android.net.Uri

open class UriDeepLink(val uri: Uri? = null) : DeepLink(uri)
