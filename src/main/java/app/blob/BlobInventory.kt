/*
 * Turns a BlobType into Blob entries, each pairing a local path with an asset path for
 * BlobDownloader to copy. It also reports whether a type is bundled in the assets.
 */
package app.blob

import android.content.res.AssetManager
import app.ocr.blobs.OcrBlobLocation
import io.gallero.sdk.entity.Blob
import io.gallero.sdk.persistence.SdkFileDirectories
import java.io.File
import java.io.IOException

class BlobInventory(
        private val blobStoreStrategy: SdkFileDirectories,
        private val blobsStorage: OcrBlobLocation,
        private val assetManager: AssetManager
) {
    /**
     * Gives the asset path for a type: OCR_BLOBS takes OcrBlobLocation's blobPath, and every other
     * type uses its fileName from the asset root.
     */
    private fun resolveLocalFile(blobType: BlobType): File {
        return if (blobType == BlobType.OCR_BLOBS) {
            File(blobsStorage.blobPath.toString())
        } else {
            File(blobType.fileName)
        }
    }

    @Throws(IOException::class)
    fun listBlobs(blobType: BlobType): Collection<Blob> {
        val localFile = resolveLocalFile(blobType)
        val remotePath = localFile.path
        val blobFile = blobStoreStrategy.getBlobFile(blobType)

        // Folder types get one Blob per listed asset, joined to both folders. For example, name
        // "a" listed under "dc_forms_models" gives remote path "dc_forms_models/a" and local path
        // blobFile/a. A null listing gives an empty set.
        return if (blobType.isFolder) {
            val blobsList = HashSet<Blob>()
            assetManager.list(remotePath)?.map { name ->
                File(remotePath, name).run {
                    val localPath = File(blobFile, name).path
                    val remotePathWithName = path
                    blobsList.add(Blob(localPath, remotePathWithName))
                }
            }

            blobsList
        } else {
            setOf(Blob(blobFile.path, remotePath))
        }
    }

    /**
     * A folder type is available when its asset folder lists at least one entry, and a file type
     * when its name appears at the asset root. An IOException counts as unavailable.
     */
    fun isBlobAvailable(blobType: BlobType): Boolean {
        return try {
            if (blobType.isFolder) {
                assetManager.list(blobType.fileName)?.isNotEmpty() ?: false
            } else {
                assetManager.list("")?.contains(blobType.fileName) ?: false
            }
        } catch (e: IOException) {
            false
        }
    }
}
