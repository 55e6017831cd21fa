/*
 * Appends key=value to a query string, starting with ? when it is empty.
 */
package de.quaneza.mobile.deeplinks.util

internal fun StringBuilder.appendQueryParam(key: String, value: String): StringBuilder {
    if (this.isEmpty()) append("?") else append("&")
    this.append(key).append("=").append(value)
    return this
}
