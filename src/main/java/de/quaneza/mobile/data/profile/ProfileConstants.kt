/*
 * Holds a shared string constant for profile code.
 */
package de.quaneza.mobile.data.profile

object ProfileConstants {

    const val EXPAT_LABEL = "chi-expat"
}
