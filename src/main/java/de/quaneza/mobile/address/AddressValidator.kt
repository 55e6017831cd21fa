/*
 * Checks an address form by merging four separate field checks into one boolean that is true only
 * if all pass.
 */
package de.quaneza.mobile.address

import io.reactivex.Single
import io.reactivex.functions.Function4

internal class AddressValidator(
        private val zipValidator: ZipValidator
) {

    /**
     * Street and street number are trimmed before their length checks, but city only has to be
     * non-blank. For example, street " A " trims to length 1 and fails the minimum of 2.
     */
    fun validate(street: String, streetNumber: String, zip: String, city: String): Single<Boolean> =
            Single.zip(
                    Single.just(street.trim()).map { it.length in MIN_STREET_LENGTH..MAX_STREET_LENGTH },
                    Single.just(streetNumber.trim()).map { it.length in MIN_STREET_NUMBER_LENGTH..MAX_STREET_NUMBER_LENGTH },
                    zipValidator.validate(zip),
                    Single.just(city.isNotBlank()),
                    Function4 { isStreetValid: Boolean, isStreetNumberValid: Boolean, isZipValid: Boolean, isCityValid: Boolean ->
                        isStreetValid
                                && isStreetNumberValid
                                && isZipValid
                                && isCityValid
                    }
            )

    /**
     * Both bounds are inclusive, because the range operator is used.
     */
    private companion object {

        const val MIN_STREET_LENGTH = 2
        const val MAX_STREET_LENGTH = 50
        const val MIN_STREET_NUMBER_LENGTH = 1
        const val MAX_STREET_NUMBER_LENGTH = 10
    }
}
