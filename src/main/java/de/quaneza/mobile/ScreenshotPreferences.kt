/*
 * Stores the screenshot-blocking setting as a boolean under a resource-named key; when nothing is
 * stored, the value of DebugLog.isReleaseBuild() is used instead.
 */
package de.quaneza.mobile

import de.quaneza.mobile.security.SecuritySettings
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.KeyValueStore

class ScreenshotPreferences(
    private val preference: KeyValueStore
) : SecuritySettings {

    override fun setSecureEnabled(enabled: Boolean) {
        preference.putBooleanByResource(R.string.pref_screenshot_disabled, enabled)
    }

    override fun isSecureEnabled(): Boolean {
        val default = DebugLog.isReleaseBuild()
        return preference.getBooleanByResource(R.string.pref_screenshot_disabled, default)
    }
}
