package de.quaneza.mobile.data.healthcheckups

import k.c.k0

class DisclaimerChecker {

    /**
     * Only ids in the fixed set below report a disclaimer. Any other id, including an unknown one,
     * gives false.
     */
    fun hasDisclaimer(checkupId: String): k0<Boolean> = k0.s0(disclaimerCheckupIds.contains(checkupId))

    private companion object {

        @Suppress("SpellCheckingInspection")
        @Deprecated("Check for disclaimers will be replaced by backend information.")
        private val disclaimerCheckupIds = setOf("professional_tooth_cleaning")
    }
}
