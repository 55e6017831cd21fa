package de.quaneza.mobile.data.deductible

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Retrofit endpoint that puts profileId into the path and emits the profile's deductibles as one
 * list in a Single.
 */
internal interface DeductibleApi {
    @GET("/api/user/customer/profiles/{profileId}/deductibles")
    fun fetchDeductibles(@Path("profileId") profileId: String): Single<List<Deductible>>
}
