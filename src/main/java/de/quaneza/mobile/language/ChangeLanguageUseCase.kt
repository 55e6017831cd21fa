/*
 * Switches the app language: loads the supported languages, then writes the new code to the
 * settings only when it differs from the selected one, emitting whether it did.
 */
package de.quaneza.mobile.language

import de.quaneza.mobile.pin2.LanguageSettings
import io.reactivex.Single
import io.reactivex.SingleSource

class ChangeLanguageUseCase(private val langProvider: LanguageSettings) {

    fun changeLanguage(newLangCode: String): Single<Boolean> {
        return SupportedLanguagesUseCase(langProvider)
            .supportedLanguages()
            .flatMap { supportedLanguages ->
                selectLanguage(
                    newLangCode,
                    supportedLanguages
                )
            }
    }

    private fun selectLanguage(
        newLangCode: String,
        supportedLanguages: List<LanguageItem>
    ): SingleSource<Boolean> = supportedLanguages.firstOrNull { it.isSelected }.let { previous ->
        val languageChanged = previous?.langCode != newLangCode
        if (languageChanged) {
            langProvider.language = newLangCode
        }
        Single.just(languageChanged)
    }
}
