package de.quaneza.mobile.login

import de.quaneza.mobile.data.util.StringFilter
import k.c.k0

class EmailValidationUseCase(private val matcher: StringFilter) {

    fun isValidEmail(email: String): k0<Boolean> {
        return k0.s0(email).u0 { isNonEmptyEmail(it) }
    }

    /**
     * Empty input is rejected before the matcher is consulted.
     */
    private fun isNonEmptyEmail(email: String): Boolean = email.isNotEmpty() && matcher.matches(email)
}
