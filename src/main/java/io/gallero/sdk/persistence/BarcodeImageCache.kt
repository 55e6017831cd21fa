/*
 * Resolves and empties an on-disk folder for barcode images. getBarcodeImagesDirectory reads
 * CUSTOM_SDK_FILES_PATH from the default shared preferences and returns barcode_images under that
 * path, or under the internal gallero-sdk directory when ensureDirectory rejects it.
 * clearBarcodeImages deletes that folder's entries and logs any exception instead of throwing.
 */
package io.gallero.sdk.persistence

import android.app.Application
import android.preference.PreferenceManager
import app.device.AppDirectories
import app.device.logging.LoggerFactory
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

/**
 * Barcode image cache on disk.
 */
class BarcodeImageCache(val application: Application) {

    @Throws(IOException::class)
    fun getBarcodeImagesDirectory(): File {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val customPath = prefs.getString("CUSTOM_SDK_FILES_PATH", "")
        // The custom path is used only when ensureDirectory accepts it. Otherwise images go under
        // the internal gallero-sdk directory.
        return if (AppDirectories.ensureDirectory(customPath)) {
            AppDirectories.getDirectory(customPath, directoryName)
        } else {
            AppDirectories.getDirectory(AppDirectories.getInternalDirectory(application, "gallero-sdk").path, directoryName)
        }
    }

    private val directoryName = "barcode_images"

    fun clearBarcodeImages() {
        try {
            // Entries are deleted one at a time, so an exception stops the loop and leaves later
            // entries in place.
            getBarcodeImagesDirectory().listFiles().map { FileUtils.forceDelete(it) }
        } catch (e: Exception) {
            LoggerFactory.getLogger().logException(e)
        }
    }

}
