/*
 * Maps a partner's raw deal type string to a DealType, falling back to UNKNOWN for any
 * unrecognised value.
 */
package de.quaneza.mobile.data.healthx

internal class DealTypeResolver(private val partner: HealthXPartner) {

    fun dealType(): DealType {
        // The match is exact and case-sensitive, so "Signup-Link" or "discount_code" both yield
        // UNKNOWN.
        return when (partner.deal.type) {
            SIGNUP_LINK_TYPE -> DealType.SIGNUP_LINK
            DISCOUNT_CODE_TYPE -> DealType.DISCOUNT_CODE
            else -> DealType.UNKNOWN
        }
    }

    enum class DealType {
        SIGNUP_LINK, DISCOUNT_CODE, UNKNOWN
    }

    private companion object {
        const val SIGNUP_LINK_TYPE = "signup-link"
        const val DISCOUNT_CODE_TYPE = "discount-code"
    }
}
