/*
 * Checks an email as a Single: empty input is rejected without calling the filter, and the
 * injected filter decides otherwise.
 */
package de.quaneza.mobile.login

import de.quaneza.mobile.data.util.StringFilter
import io.reactivex.Single

class EmailValidationUseCase(private val matcher: StringFilter) {

    fun isValidEmail(email: String): Single<Boolean> {
        return Single.just(email).map { isNonEmptyEmail(it) }
    }

    private fun isNonEmptyEmail(email: String): Boolean = email.isNotEmpty() && matcher.accept(email)
}
