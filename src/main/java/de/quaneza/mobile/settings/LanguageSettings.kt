package de.quaneza.mobile.settings

import android.content.Context
import android.content.res.Configuration
import de.quaneza.mobile.data.util.KeyValueStore
import de.quaneza.mobile.pin2.LanguageSettings.Companion.ENGLISH
import de.quaneza.mobile.pin2.LanguageSettings.Companion.GERMAN
import java.util.Locale

/**
 * The app's language, kept in [store]. Until one is chosen it is the device language when that is
 * supported, else German.
 */
class LanguageSettings(private val store: KeyValueStore) : de.quaneza.mobile.pin2.LanguageSettings {

    override val supportedLanguages: List<String> = listOf(GERMAN, ENGLISH)

    override var language: String
        get() = store.getString(KEY_LANGUAGE)
            ?: Locale.getDefault().language.takeIf { it in supportedLanguages }
            ?: GERMAN
        set(value) = store.putString(KEY_LANGUAGE, value)

    /**
     * Returns a context of [base] whose resources use the chosen language.
     */
    fun createLocalizedContext(base: Context): Context {
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale(language))
        return base.createConfigurationContext(configuration)
    }

    private companion object {
        const val KEY_LANGUAGE = "language"
    }
}
