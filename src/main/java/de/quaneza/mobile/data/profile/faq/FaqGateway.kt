/*
 * Declares the Retrofit endpoint that returns the FAQ entries of one product group. It also
 * declares the Gson-mapped entry and action types, which are Serializable so they can be carried
 * inside view states and search results.
 */
package de.quaneza.mobile.data.profile.faq

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import java.io.Serializable

interface FaqGateway {
    @GET("/api/inventory/faq/{productGroup}")
    fun getFaqItems(@Path("productGroup") productGroup: String): Single<List<FaqItem>>

    @Keep
    class FaqItem(
        val question: String,
        val answer: String,
        val actions: List<FaqAction>?
    ) : Serializable

    @Keep
    class FaqAction(
        val title: String,
        val type: String,
        @field:SerializedName("tracking_id") val trackingId: String
    ) : Serializable
}
