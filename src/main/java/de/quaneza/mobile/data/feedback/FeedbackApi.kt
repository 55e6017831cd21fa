/*
 * Declares the Retrofit endpoint that posts a feedback body for one profile and completes with no
 * response value.
 */
package de.quaneza.mobile.data.feedback

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

internal interface FeedbackApi {

    @POST("/api/user/customer/profiles/{profileId}/feedback")
    fun postFeedback(
        @Path("profileId") profileId: String,
        @Body body: FeedbackBody
    ): Completable
}
