/*
 * Holds the single count returned by the repository's available-count request.
 */
package de.quaneza.mobile.data.healthcheckups

import androidx.annotation.Keep

@Keep
class AvailableCheckupCount(val count: Int)
