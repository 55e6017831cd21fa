/*
 * Snapping page storage tied to CUSTOM_SDK_FILES_PATH from the default shared preferences:
 * getPagesDirectory returns its snapping_pages folder there, or throws IOException when
 * ensureDirectory rejects the path, with no internal fallback.
 */
package io.gallero.sdk.persistence

import android.app.Application
import android.preference.PreferenceManager
import app.device.AppDirectories
import java.io.File
import java.io.IOException

/**
 * This class implements a custom path on disk for snapping page storage.
 *
 */
class CustomPathSnappingPageStorage(private val application: Application,
                                    pageStorageSettings: PageStorageSettings
) : AbstractPageStorage(pageStorageSettings) {

    @Throws(IOException::class)
    override fun getPagesDirectory(): File {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val customPath = prefs.getString("CUSTOM_SDK_FILES_PATH", "")
        if (AppDirectories.ensureDirectory(customPath)) {
            return AppDirectories.getDirectory(customPath, folderName)
        } else {
            throw IOException("Custom SDK files path cannot be empty.")
        }
    }

    /**
     * Same name as in DefaultSnappingPageStorage, so only the parent directory separates the two
     * stores.
     */
    private val folderName = "snapping_pages"

}
