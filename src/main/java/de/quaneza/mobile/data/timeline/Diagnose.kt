/*
 * Holds a single diagnosis text; @Keep preserves it under code shrinking.
 */
package de.quaneza.mobile.data.timeline

import androidx.annotation.Keep

@Keep
data class Diagnose(
    val description: String
)
