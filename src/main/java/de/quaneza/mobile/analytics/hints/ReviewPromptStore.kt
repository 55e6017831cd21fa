package de.quaneza.mobile.analytics.hints

import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.interactions.InteractionsTracker

/**
 * Facility for storing and retrieving whether and when the in app review prompt has been shown.
 */
class ReviewPromptStore constructor(private val tracker: InteractionsRecorder) : InteractionsTracker {
    /**
     * count and time use two separate keys: the show-attempt key for count and the
     * positive-interaction timestamp key for time.
     */
    override var count: Int
        get() = tracker.getCount(InterStringIds.IN_APP_REVIEW_SHOW_ATTEMPT_VERSION)
        set(value) = tracker.setCount(InterStringIds.IN_APP_REVIEW_SHOW_ATTEMPT_VERSION, value)

    override var time: Long
        get() = tracker.getTime(InterStringIds.POSITIVE_TIMESTAMP_LAST)
        set(value) = tracker.setTime(InterStringIds.POSITIVE_TIMESTAMP_LAST, value)
}
