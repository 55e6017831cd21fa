/*
 * Writes and reads back one boolean flag for the secure setting.
 */
package de.quaneza.mobile.security

interface SecuritySettings {
    fun setSecureEnabled(enabled: Boolean)
    fun isSecureEnabled(): Boolean
}
