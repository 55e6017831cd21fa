/*
 * Holds the current language code and the list of supported codes.
 */
package de.quaneza.mobile.pin2

interface LanguageSettings {
    var language: String

    companion object {
        /**
         * Two-letter language codes.
         */
        const val GERMAN = "de"
        const val ENGLISH = "en"

        @Retention(AnnotationRetention.SOURCE)
        annotation class SourceOnly()
    }

    val supportedLanguages: List<String>
}
