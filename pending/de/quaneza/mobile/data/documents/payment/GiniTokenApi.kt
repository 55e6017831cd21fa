package de.quaneza.mobile.data.documents.payment

import k.c.k0
import r.z.f_2
import r.z.s_2

interface GiniTokenApi {
    /**
     * The token is scoped to a profile id; GiniTokenProvider passes the id of the fetched profile.
     */
    @f_2("/api/user/customer/profiles/{profileId}/gini/client-token")
    fun fetchClientToken(@s_2("profileId") profileId: String): k0<GiniToken>
}
