/*
 * Groups three fixed string identifiers in one object for shared use.
 */
package de.quaneza.mobile.data.appointment

object VisitReasons {

    const val CHECK_UP = "check-up"
    const val INITIAL_TREATMENT = "initial-treatment"
    const val OTHER = "other"
}
