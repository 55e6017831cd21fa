/*
 * A serializable language code with its selected flag, destructurable as (langCode, isSelected).
 */
package de.quaneza.mobile.language

import java.io.Serializable

class LanguageItem(
    val langCode: String,
    val isSelected: Boolean
) : Serializable {
    operator fun component1() = langCode

    operator fun component2() = isSelected
}
