package de.quaneza.mobile.data.healthx

import k.c.k0
import r.z.GET
import r.z.Path

internal interface HealthXApi {
    /**
     * profileId is the primary profile id resolved in HealthXRepository.getOverview.
     */
    @GET("question-pro/participations/{profileId}")
    fun getParticipations(@Path("profileId") profileId: String): k0<HealthXOverview>

    @GET("partners")
    fun getPartners(): k0<List<HealthXPartner>>
}
