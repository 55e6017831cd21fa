package k.d.b.storage

import android.app.Application
import android.preference.PreferenceManager
import app.device.AppDirectories
import app.device.logging.LoggerFactory
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

class IdCardStorage(
        private val application: Application
) {
    /**
     * Deletes all the images created by scanning documents from the storage.
     */
    fun clearIdCardImages() {
        // Any failure, including an unresolvable directory, is logged here rather than thrown to
        // the caller.
        try {
            val imagesDir = getIdCardImagesDirectory()
            // listFiles() may return null when the directory cannot be listed; the resulting
            // exception is caught below.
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
    fun getIdCardImagesDirectory(): File {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        val customFilesPath = prefs.getString("CUSTOM_SDK_FILES_PATH", "")

        // The custom path from settings is used only when ensureDirectory accepts it; otherwise
        // results go under the internal gallero-sdk directory.
        val resultDir = if (AppDirectories.ensureDirectory(customFilesPath))
            AppDirectories.getDirectory(customFilesPath, RESULTS_DIR_NAME)
        else
            AppDirectories.getDirectory(AppDirectories.getInternalDirectory(application, "gallero-sdk").path, RESULTS_DIR_NAME)

        return resultDir
    }

    companion object {
        private const val RESULTS_DIR_NAME = "id_scan_results"
    }
}
