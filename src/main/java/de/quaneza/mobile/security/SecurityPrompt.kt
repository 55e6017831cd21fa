/*
 * Starts an authentication prompt using an Activity obtained from the accessor.
 */
package de.quaneza.mobile.security

interface SecurityPrompt {
    fun authenticate(activityAccessor: ActivityAccessor)
}
