/*
 * Implements address search by calling a gateway service that the factory creates once, when the
 * object is built.
 */
package de.quaneza.mobile.address

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.common.Address
import io.reactivex.Single

internal class AddressRepositoryImpl(factory: AuthGatewayFactory, private val schedulers: Schedulers) : AddressRepository {

    private val gateway: AddressService = factory.create(AddressService::class.java)

    /**
     * Passes the query through unchanged; threading comes from the shared scheduler transform.
     */
    override fun searchAddresses(address: String): Single<List<Address>> =
            gateway.fetchAddresses(address).compose(schedulers.applySingle())
}
