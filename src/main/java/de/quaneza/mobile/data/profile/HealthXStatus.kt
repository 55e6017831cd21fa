/*
 * Exposes a participation consent, an attribute state and a membership flag.
 */
package de.quaneza.mobile.data.profile

interface HealthXStatus {
    val healthXParticipationConsent: Profile.Consent
    fun healthXAttr(): ProfileAttributeState
    fun isHealthXMember(): Boolean
}
