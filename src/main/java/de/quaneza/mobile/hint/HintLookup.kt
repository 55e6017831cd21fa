/*
 * Fetches hints by key; an unknown key throws NullPointerException.
 */
package de.quaneza.mobile.hint

class HintLookup(private val hints: Map<String, Hint>) {
    fun getHint(keyName: String): Hint = hints[keyName]!!
}
