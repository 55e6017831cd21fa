/*
 * Answers whether a checkup id has a disclaimer by checking membership in a fixed in-memory set.
 * The answer is returned in an already-completed Single.
 */
package de.quaneza.mobile.data.healthcheckups

import io.reactivex.Single

class DisclaimerChecker {

    fun hasDisclaimer(checkupId: String): Single<Boolean> = Single.just(disclaimerCheckupIds.contains(checkupId))

    private companion object {

        @Suppress("SpellCheckingInspection")
        @Deprecated("Check for disclaimers will be replaced by backend information.")
        private val disclaimerCheckupIds = setOf("professional_tooth_cleaning")
    }
}
