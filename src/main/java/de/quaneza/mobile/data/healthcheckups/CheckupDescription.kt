/*
 * Plain holder pairing a checkup's title with its description text.
 */
package de.quaneza.mobile.data.healthcheckups

class CheckupDescription(
    val title: String,
    val description: String
)
