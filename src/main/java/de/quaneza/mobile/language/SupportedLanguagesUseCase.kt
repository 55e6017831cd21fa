/*
 * Builds the list of supported language codes, marking an item as selected when it equals the
 * current language setting.
 */
package de.quaneza.mobile.language

import de.quaneza.mobile.pin2.LanguageSettings
import io.reactivex.Single
import io.reactivex.SingleEmitter

class SupportedLanguagesUseCase(private val langProvider: LanguageSettings) {

    fun supportedLanguages(): Single<List<LanguageItem>> {
        // create runs the settings reads again on each subscription, so every subscriber sees the
        // values current at that time.
        return Single.create { emitter -> emitLanguages(emitter) }
    }

    private fun emitLanguages(emitter: SingleEmitter<List<LanguageItem>>) {
        val langCodes = langProvider.supportedLanguages
        val current = langProvider.language
        val languageItems = langCodes.map { langCode ->
            LanguageItem(langCode, langCode == current)
        }
        emitter.onSuccess(languageItems)
    }
}
