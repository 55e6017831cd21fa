/*
 * Supplies the app version, build flavor and base URL to AppProperties as strings.
 */
package de.quaneza.mobile.pin2

interface BuildConfigProvider {
    fun getAppVersion(): String

    fun getBuildFlavor(): String

    fun getBaseUrl(): String
}
