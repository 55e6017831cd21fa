/*
 * Draft page storage tied to CUSTOM_SDK_FILES_PATH: getPagesDirectory returns the inherited
 * draft_snapping_pages folder under that path, and throws IOException when ensureDirectory rejects
 * it instead of falling back to internal storage.
 */
package io.gallero.sdk.persistence

import android.app.Application
import android.preference.PreferenceManager
import app.device.AppDirectories
import java.io.File
import java.io.IOException

/**
 * This class implements a custom path on disk for draft page storage.
 *
 */
class CustomPathDraftPageStorage(application: Application,
                                 pageStorageSettings: PageStorageSettings
) : DraftPageStorage(application, pageStorageSettings) {

    @Throws(IOException::class)
    override fun getPagesDirectory(): File {
        // Preferences are read again on every call, so a changed path takes effect on the next
        // lookup.
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val customPath = prefs.getString("CUSTOM_SDK_FILES_PATH", "")
        if (AppDirectories.ensureDirectory(customPath)) {
            return AppDirectories.getDirectory(customPath, folderName)
        } else {
            throw IOException("Custom SDK files path cannot be empty.")
        }
    }

}
