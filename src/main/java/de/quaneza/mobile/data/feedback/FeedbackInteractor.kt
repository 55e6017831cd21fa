/*
 * Sends feedback for the user's primary profile. submitFeedback reads the profile id and keeps
 * only the first one. It then posts a body built from the FeedbackData through the Retrofit
 * gateway.
 */
package de.quaneza.mobile.data.feedback

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.profile.ProfileProvider

import io.reactivex.Completable

class FeedbackInteractor(
    factory: AuthGatewayFactory,
    private val profileIdInteractor: ProfileProvider,
    private val schedulers: Schedulers
) {

    private val gateway: FeedbackApi = factory.create(FeedbackApi::class.java)

    fun submitFeedback(feedback: FeedbackData): Completable {
        // take(1) ends the chain after one id, so later id emissions do not resend the feedback.
        // If no id arrives, the Completable completes without posting.
        return profileIdInteractor.getPrimaryProfileId()
            .take(1)
            .flatMapCompletable { sendFeedbackForProfile(feedback, it) }
            .compose(schedulers.completableScheduler())
    }

    /**
     * Copies the FeedbackData fields one-to-one into the body, and platform keeps its default.
     */
    private fun sendFeedbackForProfile(feedback: FeedbackData, profileId: String): Completable {
        return gateway.postFeedback(
            profileId,
            FeedbackBody(
                appVersion = feedback.appVersion,
                osVersion = feedback.osVersion,
                comment = feedback.comment,
                commentType = feedback.type,
                deviceModel = feedback.deviceModel,
                stars = feedback.stars
            )
        )
            .compose(schedulers.completableScheduler())
    }
}
