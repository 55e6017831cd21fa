/*
 * A timeline item built with the fixed recommendation marker and the number of available checkups.
 */
package de.quaneza.mobile.data.timeline

class RecommendedCheckupsEntry(availableCounter: Int) :
    RecommendationTimelineItem(MARKER, availableCounter) {

    companion object {

        @Deprecated("todo")
        @JvmField
        val MARKER = "recommendation_checkups"
    }

}
