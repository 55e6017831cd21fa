package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileAttributeState

/**
 * Picks the HealthX screen to show for the HealthX attribute state of a profile.
 */
class HealthXScreenResolver {

    /**
     * Membership matters only when the attribute is enabled; disabled opens the web view, and
     * every other state is unsupported.
     */
    fun resolveScreen(profile: Profile): Screen {
        return when (profile.healthXAttr()) {
            ProfileAttributeState.STATE_ENABLED ->
                if (profile.healthXData.isHealthXMember()) Screen.MEMBER_INFO else Screen.NOT_MEMBER_INFO

            ProfileAttributeState.STATE_DISABLED ->
                Screen.WEB_VIEW

            else ->
                Screen.NOT_SUPPORTED
        }
    }

    enum class Screen {
        NOT_MEMBER_INFO, MEMBER_INFO, WEB_VIEW, NOT_SUPPORTED;
    }
}
