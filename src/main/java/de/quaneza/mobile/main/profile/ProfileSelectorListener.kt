/*
 * Functional interface for a Profile callback, so callers can pass a lambda.
 */
package de.quaneza.mobile.main.profile

import de.quaneza.mobile.data.profile.Profile

fun interface ProfileSelectorListener {
    fun onProfile(profile: Profile)
}
