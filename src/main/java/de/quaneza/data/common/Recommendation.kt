package de.quaneza.data.common

import java.io.Serializable

/**
 * A hint that the classification of the scanned pages gives, e.g. that a page seems to be missing.
 * The user confirms it (approved) before the pages are handed on.
 */
data class Recommendation(
    val type: String,
    val isForced: Boolean,
    val title: String,
    val detail: String,
    val approved: Boolean = false
) : Serializable {
    val isChecked: Boolean
        get() = approved
}

/** The host app's name for a recommendation (its classification analyzer builds them). */
typealias OcrWarning = Recommendation
