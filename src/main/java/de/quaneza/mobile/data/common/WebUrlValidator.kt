package de.quaneza.mobile.data.common

import android.util.Patterns
import java.util.regex.Pattern

/**
 * Keeps Android's web-URL pattern, loaded lazily on the first getWebUrl call and reused after
 * that.
 */
object WebUrlValidator {
    private val webUrlPattern: Lazy<Pattern> = lazy(Patterns::WEB_URL)

    fun getWebUrl(): Pattern = webUrlPattern.value
}
