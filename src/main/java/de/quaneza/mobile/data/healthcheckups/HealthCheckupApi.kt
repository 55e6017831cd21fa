package de.quaneza.mobile.data.healthcheckups

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Api definition for health checkup endpoints
 */
interface HealthCheckupApi {

  /**
   * Fetches a list of [HealthCheckup]
   */
  @GET("/api/user/customer/profiles/{profileId}/health-checkups")
  fun fetchCheckups(
    @Path("profileId") profileId: String
  ): Single<List<HealthCheckup>>

  /**
   * Fetches details of a single [HealthCheckup]
   */
  @GET("/api/user/customer/profiles/{profileId}/health-checkups/{checkupId}")
  fun fetchCheckup(
    @Path("profileId") profileId: String,
    @Path("checkupId") checkupId: String
  ): Single<HealthCheckup>

  /**
   * Fetches a list of [HealthCheckupRegulatedFee]s for [checkupId] under profile [profileId]
   */
  @GET("/api/user/customer/profiles/{profileId}/health-checkups/{checkupId}/regulated-checkup-fees")
  fun fetchRegulatedFees(
    @Path("profileId") profileId: String,
    @Path("checkupId") checkupId: String,
  ): Single<List<HealthCheckupRegulatedFee>>

  /**
   * Posts a performed checkup for [checkupId] under [profileId]
   */
  @POST("/api/user/customer/profiles/{profileId}/health-checkups/{checkupId}/performed-checkups")
  fun performCheckup(
    @Path("profileId") profileId: String,
    @Path("checkupId") checkupId: String,
    @Body body: PerformedCheckupBody
  ): Completable

  /**
   * Trigger deletion of the performed checkup with id [performedCheckupId]
   */
  @DELETE("/api/user/customer/profiles/{profileId}/performed-checkups/{performedCheckupId}")
  fun deletePerformedCheckup(
    @Path("profileId") profileId: String,
    @Path("performedCheckupId") performedCheckupId: String,
  ): Completable

  /**
   * Counts the currently available [HealthCheckup]s
   */
  @GET("/api/user/customer/profiles/{profileId}/health-checkups/available-checkups-count")
  fun fetchAvailableCount(
    @Path("profileId") profileId: String,
  ): Single<AvailableCheckupCount>
}
