/*
 * Builds FeedbackData from a comment, a star count and a type, adds device and app details, and
 * passes it to FeedbackInteractor.
 */
package de.quaneza.mobile.data.feedback

import android.os.Build

import io.reactivex.Completable

class FeedbackSubmitter(
    private val feedbackInteractor: FeedbackInteractor,
    private val versionName: String
) {
    fun submit(comment: String?, stars: Int, type: String): Completable {
        val feedbackData = FeedbackData(type, stars)
        feedbackData.osVersion = Build.VERSION.RELEASE
        feedbackData.appVersion = versionName
        // The manufacturer and model are joined with a single space.
        feedbackData.deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        feedbackData.comment = comment

        return feedbackInteractor.submitFeedback(feedbackData)
    }
}
