/*
 * Maps each validation mode to the integer code the recognizer receives.
 */
package io.gallero.hicscanner

enum class ValidationType(val code: Int) {
  ValidationNone(0),
  ValidationAutoAny(1),
  ValidationAutoSupported(2),
  ValidationGerman(3),
  ValidationAustrian(4)
}
