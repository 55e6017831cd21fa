/*
 * Normalizes free text inside a Single: the input is trimmed, passed through removeNewlines, and
 * accepted when its length falls between MIN_LENGTH and maxLength inclusive.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.logging.removeNewlines
import io.reactivex.Single

/**
 * Trims the free text, removes its newlines and checks its length.
 */
class FreeTextValidator(private val maxLength: Int = DEFAULT_MAX_LENGTH) {

    class ValidationResult(
        val isValid: Boolean,
        val value: String,
    )

    fun validate(rawInput: String): Single<ValidationResult> {
        return Single.just(rawInput)
            .map { it.trim().removeNewlines() }
            .map { input ->
                val len = input.length
                // The length is measured after normalization. With the default limits, "  a  "
                // becomes "a" (length 1) and fails, 50 characters pass and 51 fail. The normalized
                // text is returned even when it is invalid.
                val isValid = len in MIN_LENGTH..maxLength
                return@map ValidationResult(isValid, input)
            }
    }

    companion object {
        const val MIN_LENGTH = 2
        const val DEFAULT_MAX_LENGTH = 50
    }
}
