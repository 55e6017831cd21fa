/*
 * Visa feedback is shown only while no view_feedback_visa interaction has been counted.
 * Single.just reads the count once, when shouldShowVisaFeedback is called, not on subscription.
 */
package de.quaneza.mobile.data.todos

import de.quaneza.mobile.interactions.InteractionsRecorder
import io.reactivex.Single

class VisaFeedbackUseCase(
    private val interactionsTracker: InteractionsRecorder
) {

    fun shouldShowVisaFeedback(): Single<Boolean> =
        Single.just(interactionsTracker.getCountByKey(VIEW_FEEDBACK_VISA) == 0)

    companion object {
        private const val VIEW_FEEDBACK_VISA = "view_feedback_visa"
    }
}
