/*
 * Treats any non-empty password as valid, wrapped in a Single so it composes with other checks.
 */
package de.quaneza.mobile.login

import io.reactivex.Single

class PasswordValidationUseCase {
    fun isValidPassword(password: String): Single<Boolean> {
        return Single.just(password).map { value -> isNonEmpty(value) }
    }

    private fun isNonEmpty(password: String): Boolean = password.isNotEmpty()
}
