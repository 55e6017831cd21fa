/*
 * Retrofit endpoints for the appointment flow: posting a finished appointment, and fetching doctor
 * types and reasons, both scoped by profile id.
 */
package de.quaneza.mobile.data.appointment

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AppointmentApi {

    @POST("appointment")
    fun createAppointment(@Body appointmentData: AppointmentData): Completable

    @GET("doctor-types")
    fun getDoctorTypes(@Query("profile_id") profileId: String): Single<List<Specialty>>

    /**
     * Reasons need a doctor type identifier as well as the profile id.
     */
    @GET("appointment-reasons")
    fun getAppointmentReasons(@Query("profile_id") profileId: String,
                              @Query("doctor_type_identifier") docTypeId: String): Single<List<Reason>>
}
