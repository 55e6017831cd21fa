/*
 * Callback contract that decides whether a recognized string is accepted.
 */
package io.gallero.generictext

interface NativeGenericTextValidationCallback {
    fun validate(string: String): Boolean
}
