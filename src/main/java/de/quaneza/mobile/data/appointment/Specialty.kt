/*
 * A Specialty2 holding an identifier, a label and a specialist flag, kept from shrinking.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep

@Keep
class Specialty(
        override val identifier: String,
        override val label: String,
        override val isSpecialist: Boolean
) : Specialty2
