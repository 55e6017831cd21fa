package io.gallero.sdk.persistence

import android.app.Application
import app.device.AppDirectories
import java.io.File
import java.io.IOException

/**
 * This class implements the default storage on disk for draft pages.
 *
 */
class DefaultDraftPageStorage(application: Application,
                              pageStorageSettings: PageStorageSettings
) : DraftPageStorage(application, pageStorageSettings) {

    @Throws(IOException::class)
    override fun getPagesDirectory(): File {
        // Always resolves under the internal gallero-sdk directory, ignoring
        // CUSTOM_SDK_FILES_PATH. Draft pages go in draft_snapping_pages.
        return AppDirectories.getDirectory(AppDirectories.getInternalDirectory(application, "gallero-sdk").path, folderName)
    }

}
