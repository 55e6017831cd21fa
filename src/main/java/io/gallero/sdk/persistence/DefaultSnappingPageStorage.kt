package io.gallero.sdk.persistence

import android.app.Application
import app.device.AppDirectories
import java.io.File
import java.io.IOException

/**
 * This class implements the default storage on disk for snapping pages.
 *
 */
class DefaultSnappingPageStorage(private val application: Application,
                                 pageStorageSettings: PageStorageSettings
) : AbstractPageStorage(pageStorageSettings) {

    @Throws(IOException::class)
    override fun getPagesDirectory(): File {
        // Always resolves under the internal gallero-sdk directory, ignoring
        // CUSTOM_SDK_FILES_PATH. It uses the same snapping_pages name as the custom-path storage.
        return AppDirectories.getDirectory(AppDirectories.getInternalDirectory(application, "gallero-sdk").path, folderName)
    }

    private val folderName = "snapping_pages"

}
