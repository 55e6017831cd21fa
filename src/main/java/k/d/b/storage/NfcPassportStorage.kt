package k.d.b.storage

import android.app.Application
import android.preference.PreferenceManager
import app.device.AppDirectories
import app.device.logging.LoggerFactory
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

class NfcPassportStorage(private val application: Application) {

    /**
     * Deletes all the images created by scanning documents from the storage.
     */
    fun clearNfcPassportImages() {
        // Errors while resolving or clearing the directory are logged and swallowed, so this call
        // never throws.
        try {
            val imagesDir = getNfcPassportImagesDirectory()
            // A null listing from listFiles() ends the loop with an exception, which the catch
            // below logs.
            for (child in imagesDir.listFiles()) {
                FileUtils.forceDelete(child)
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger().logException(e)
        }
    }

    /**
     * Returns storage directory where the images are stored.
     * The path to this directory is configurable in the settings.
     */
    @Throws(IOException::class)
    fun getNfcPassportImagesDirectory(): File {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val customFilesPath = prefs.getString("CUSTOM_SDK_FILES_PATH", "")

        // The settings path wins only when ensureDirectory accepts it; otherwise the internal
        // gallero-sdk directory holds these results.
        val resultDir = if (AppDirectories.ensureDirectory(customFilesPath))
            AppDirectories.getDirectory(customFilesPath, RESULTS_DIR_NAME)
        else
            AppDirectories.getDirectory(AppDirectories.getInternalDirectory(application, "gallero-sdk").path, RESULTS_DIR_NAME)

        return resultDir
    }

    companion object {
        private const val RESULTS_DIR_NAME = "nfc_passport_scan_results"
    }
}
