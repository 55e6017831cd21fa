package de.quaneza.mobile.pin2

/**
 * Language codes are plain strings such as GERMAN or ENGLISH below.
 */
interface LanguageSettings {
    fun setLanguage(lang: String)

    fun getLanguage(): String

    companion object {
        const val GERMAN = "de"
        const val ENGLISH = "en"

        /**
         * SOURCE retention means this annotation is not visible at runtime.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class SourceOnly()
    }

    fun getSupportedLanguages(): List<String>
}
