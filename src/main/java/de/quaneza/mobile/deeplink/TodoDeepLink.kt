package de.quaneza.mobile.deeplink

import android.net.Uri

class TodoDeepLink(uri: Uri) : UriDeepLink(uri)
