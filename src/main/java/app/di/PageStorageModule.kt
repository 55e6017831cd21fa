/*
 * Dagger module that picks and wires the SDK's page storage classes. A static settings object, if
 * one is set before the component first asks for it, replaces the default built settings. Both
 * storage providers then choose a custom-path or a default implementation by checking one shared
 * preference key, and the page manager combines a processor with the chosen storage.
 */
package app.di

import android.app.Application
import android.preference.PreferenceManager
import dagger.Module
import dagger.Provides
import io.gallero.sdk.persistence.CustomPathDraftPageStorage
import io.gallero.sdk.persistence.CustomPathSnappingPageStorage
import io.gallero.sdk.persistence.DefaultDraftPageStorage
import io.gallero.sdk.persistence.DefaultSnappingPageStorage
import io.gallero.sdk.persistence.DraftPageStorage
import io.gallero.sdk.persistence.PageManager
import io.gallero.sdk.persistence.PageProcessor
import io.gallero.sdk.persistence.PageStorage
import io.gallero.sdk.persistence.PageStorageSettings
import javax.inject.Singleton

@Module
class PageStorageModule(private val application: Application) {

    companion object {
        /**
         * Process-wide override read by getPageStorageSettings; null means the default built
         * settings are used.
         */
        private var defaultPageStorageSettings: PageStorageSettings? = null

        @JvmStatic
        fun setPageStorageSettings(pageStorageSettings: PageStorageSettings) {
            defaultPageStorageSettings = pageStorageSettings
        }
    }

    @Singleton
    @Provides
    fun getPageStorageSettings(): PageStorageSettings {
        // Because this binding is a singleton, a value set after the first injection is not seen
        // by that component.
        return defaultPageStorageSettings
                ?: PageStorageSettings.Builder().build()
    }

    @Singleton
    @Provides
    fun createPageStorageProcessor(pageStorageSettings: PageStorageSettings): DraftPageStorage {
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        // Only the presence of the key matters, not its value. The choice is made once per
        // component, so changing the preference later has no effect until a new component is
        // built.
        return if (preferences.contains("CUSTOM_SDK_FILES_PATH")) {
            CustomPathDraftPageStorage(application, pageStorageSettings)
        } else {
            DefaultDraftPageStorage(application, pageStorageSettings)
        }
    }

    @Singleton
    @Provides
    fun createPageStorageController(pageStorageProcessor: PageProcessor, pageStorage: PageStorage): PageManager {
        return PageManager(pageStorageProcessor, pageStorage)
    }

    @Singleton
    @Provides
    fun createPageStorage(pageStorageSettings: PageStorageSettings): PageStorage {
        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        return if (preferences.contains("CUSTOM_SDK_FILES_PATH")) {
            CustomPathSnappingPageStorage(application, pageStorageSettings)
        } else {
            DefaultSnappingPageStorage(application, pageStorageSettings)
        }
    }

}
