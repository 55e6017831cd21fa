/*
 * Emits whether a trimmed name has 1 to 50 characters, so whitespace-only names fail.
 */
package de.quaneza.mobile.data.profile.validation

import io.reactivex.Single

private const val MAX_LENGTH = 50

class NameValidator {

  fun validateName(nameValue: String): Single<Boolean> =
    Single.just(nameValue.trim())
      .map { isValidLength(it) }

  private fun isValidLength(value: String) =
    value.count() in 1..MAX_LENGTH
}
