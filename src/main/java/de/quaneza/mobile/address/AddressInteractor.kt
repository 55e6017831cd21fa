/*
 * Exposes address search to callers through a repository it builds itself from the gateway
 * factory.
 */
package de.quaneza.mobile.address

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.common.Address
import io.reactivex.Single

internal class AddressInteractor(factory: AuthGatewayFactory, private val schedulers: Schedulers) {

    private val repository: AddressRepository = AddressRepositoryImpl(factory, schedulers)

    /**
     * The scheduler transform is applied here, and the repository applies it again inside.
     */
    fun searchAddresses(address: String): Single<List<Address>> =
            repository.searchAddresses(address).compose(schedulers.applySingle())
}
