/*
 * Locates on-disk folders for SDK binary blobs. getBinariesDirectory returns the binaries folder
 * under CUSTOM_SDK_FILES_PATH from the injected preferences, or under the internal gallero-sdk
 * directory when that value is null or empty. getTessdataDirectory nests tessdata inside it, and
 * getBlobFile sends OCR blobs there and all others to the binaries folder, by file name.
 */
package io.gallero.sdk.persistence

import android.app.Application
import android.content.SharedPreferences
import app.blob.BlobType
import app.device.AppDirectories
import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException

class SdkFileDirectories(
        private val application: Application,
        private val preferences: SharedPreferences
) {

    @Throws(IOException::class)
    fun getBinariesDirectory(): File {
        // Only emptiness is checked here; the path is not passed through ensureDirectory.
        val customPath = preferences.getString("CUSTOM_SDK_FILES_PATH", "")
        // A null or empty custom path falls back to the internal gallero-sdk directory. Either way
        // binaries live in the binaries subfolder.
        return if (customPath.isNullOrEmpty()) {
            AppDirectories.getDirectory(AppDirectories.getInternalDirectory(application, "gallero-sdk").path, BINARIES_FOLDER)
        } else {
            AppDirectories.getDirectory(customPath, BINARIES_FOLDER)
        }
    }

    @Throws(IOException::class)
    fun getBlobFile(blobType: BlobType): File {
        return if (blobType.isOcrBlob) {
            // FileUtils.getFile only joins path parts; it neither creates nor checks the file.
            FileUtils.getFile(getTessdataDirectory(), blobType.fileName)
        } else {
            FileUtils.getFile(getBinariesDirectory(), blobType.fileName)
        }
    }

    @Throws(IOException::class)
    fun getTessdataDirectory(): File {
        return FileUtils.getFile(getBinariesDirectory(), "tessdata")
    }

    companion object {
        const val BINARIES_FOLDER = "binaries"
    }
}
