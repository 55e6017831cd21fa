/*
 * Shared yes and no strings for boolean results in analytics payloads.
 */
package de.quaneza.mobile.analytics

object Answers {
    const val YES = "yes"
    const val NO = "no"
}
