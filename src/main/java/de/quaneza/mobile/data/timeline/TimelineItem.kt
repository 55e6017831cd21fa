/*
 * Contract for timeline items, each exposing one of three item types.
 */
package de.quaneza.mobile.data.timeline

interface TimelineItem {
    enum class TimelineItemType {
        HEALTH_PROMPTS,
        TYPE_RECOMMENDATIONS,
        TYPE_EVENT,
    }

    val type: TimelineItemType
}
