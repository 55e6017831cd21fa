/*
 * Callback a language row uses to report the tapped option's title resource.
 */
package de.quaneza.mobile.main.profile

internal interface LanguageSelectionListener {
    fun onLanguageSelected(titleRes: Int)
}
