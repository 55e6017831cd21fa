package de.quaneza.mobile.login

import k.c.k0

class PasswordValidationUseCase {
    fun isValidPassword(password: String): k0<Boolean> {
        return k0.s0(password).u0 { value -> isNonEmpty(value) }
    }

    /**
     * Only emptiness is checked; whitespace-only passwords pass because nothing is trimmed.
     */
    private fun isNonEmpty(password: String): Boolean = password.isNotEmpty()
}
