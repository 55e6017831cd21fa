/*
 * Holds a detected form, with null polygon or tokens becoming empty lists and a null pattern
 * center becoming a default point.
 */
package io.gallero.sdk.core.payformscanner.model

import android.graphics.PointF

class DetectedForm(
    polygon: List<PointF>?,
    tokens: List<Token>?,
    valid: Boolean,
    patternCenter: PointF?
) {
    val polygon: List<PointF> = polygon ?: emptyList()

    val tokens: List<Token> = tokens ?: emptyList()

    val isValid: Boolean = valid

    val patternCenter: PointF = patternCenter ?: PointF()
}
