package de.quaneza.mobile.pin2

/**
 * Holds app-wide settings and the access token behind one interface.
 */
interface KeyValueStore {
    fun isFirstLaunch(): Boolean

    fun refresh()

    fun getVersion(): Int

    fun containsKey(patientSegmentKey: String): Boolean

    fun isEmpty(): Boolean

    fun setAccessToken(accessToken: String)

    fun isNotificationsEnabled(): Boolean

    fun setDarkModeEnabled(enabled: Boolean)

    fun clear()
}
