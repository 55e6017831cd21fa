package de.quaneza.mobile.language

import de.quaneza.mobile.pin2.LanguageSettings
import k.c.k0
import k.c.m0

class SupportedLanguagesUseCase(private val langProvider: LanguageSettings) {

    fun supportedLanguages(): k0<List<LanguageItem>> {
        return k0.D { emitter -> emitLanguages(emitter) }
    }

    private fun emitLanguages(emitter: m0<List<LanguageItem>>) {
        // Both values are read each time the lambda runs, so each emission reflects the current
        // setting.
        val langCodes = langProvider.supportedLanguages
        val current = langProvider.language
        // The comparison is exact string equality, so codes differing only in case are not
        // selected.
        val languageItems = langCodes.map { langCode ->
            LanguageItem(langCode, langCode == current)
        }
        emitter.e(languageItems)
    }
}
