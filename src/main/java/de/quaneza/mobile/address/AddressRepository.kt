/*
 * Contract for looking up addresses that match a free-text query.
 */
package de.quaneza.mobile.address

import de.quaneza.mobile.data.common.Address
import io.reactivex.Single

interface AddressRepository {

    fun searchAddresses(address: String): Single<List<Address>>
}
