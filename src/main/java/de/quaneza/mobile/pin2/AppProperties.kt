/*
 * Gives static access to build values, passing each getter to a provider injected through
 * setProvider.
 */
package de.quaneza.mobile.pin2

object AppProperties {
    /**
     * Reading before setProvider throws.
     */
    private lateinit var provider: BuildConfigProvider

    fun getAppVersion(): String = provider.getAppVersion()

    fun getBuildFlavor(): String = provider.getBuildFlavor()

    fun getBaseUrl(): String = provider.getBaseUrl()

    fun setProvider(propertiesProvider: BuildConfigProvider) {
        provider = propertiesProvider
    }
}
