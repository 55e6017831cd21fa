/*
 * Base for serializable recommendation timeline items; every subclass reports TYPE_RECOMMENDATIONS
 * and carries an id and counter.
 */
package de.quaneza.mobile.data.timeline

import java.io.Serializable

abstract class RecommendationTimelineItem(
    val id: String,
    val availableCounter: Int
) : TimelineItem, Serializable {
    override val type
        get() = TimelineItem.TimelineItemType.TYPE_RECOMMENDATIONS
}
