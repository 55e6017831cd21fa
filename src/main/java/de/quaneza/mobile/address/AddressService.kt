/*
 * Declares the HTTP endpoint that returns the addresses matching a query sent as parameter q.
 */
package de.quaneza.mobile.address

import de.quaneza.mobile.data.common.Address
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface AddressService {

    @GET("/api/address/otto/addresses")
    fun fetchAddresses(@Query("q") query: String): Single<List<Address>>
}
