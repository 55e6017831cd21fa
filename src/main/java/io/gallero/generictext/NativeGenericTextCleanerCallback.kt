/*
 * Callback contract that takes raw recognized text and returns a cleaned string.
 */
package io.gallero.generictext

interface NativeGenericTextCleanerCallback {
    fun process(rawText: String): String
}
