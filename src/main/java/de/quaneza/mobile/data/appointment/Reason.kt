/*
 * An Option with an identifier and a label, kept from code shrinking.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.Keep

@Keep
class Reason(
        override val identifier: String,
        override val label: String
) : Option
