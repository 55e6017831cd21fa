/*
 * Copies bundled asset files to their local paths and hands out the local files and directories
 * for each blob type. BlobInventory expands a blob type into Blob entries. downloadBlob copies
 * each entry unless isUpToDate finds a local file whose length matches the asset's reported byte
 * count. Getters routed through requireBlobFile throw IOException when the file is absent. The
 * other getters return the SdkFileDirectories path whether or not it exists.
 */
package app.blob

import android.content.res.AssetManager
import android.net.Uri
import app.device.logging.Logger
import app.device.logging.LoggerFactory
import io.gallero.sdk.entity.Blob
import io.gallero.sdk.entity.OcrLanguage
import io.gallero.sdk.persistence.SdkFileDirectories
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.io.IOException
import java.util.EnumSet

/**
 * Copies blobs from the app assets to their local files.
 */
class BlobDownloader(
        private val blobStoreStrategy: SdkFileDirectories,
        private val assetManager: AssetManager,
        private val blobFactory: BlobInventory
) {
    private val threadChecker: Logger = LoggerFactory.getLogger()

    @Throws(IOException::class)
    fun areAllPresent(blobs: Collection<Blob>): Boolean {
        for (blob in blobs) {
            if (!isUpToDate(blob)) {
                return false
            }
        }
        return true
    }

    @Throws(IOException::class)
    fun downloadBlob(blob: Blob) {
        if (isUpToDate(blob)) return

        ensureParentDirectory(blob)

        // copyFromAssets opens only the Uri's path part, and does nothing when that part is null.
        val remoteUri = Uri.parse(blob.remotePath)
        copyFromAssets(blob, remoteUri)
    }

    @Throws(IOException::class)
    private fun ensureParentDirectory(blob: Blob) {
        val destFile = File(blob.localPath)
        val destParent = destFile.parentFile
        if (!destParent.exists()) {
            val mkdirs = destParent.mkdirs()
            // mkdirs returning false becomes an IOException, so the copy is never attempted into a
            // missing directory.
            if (!mkdirs) {
                throw IOException("Can't create destination directory")
            }
        }
    }

    @Throws(IOException::class)
    private fun copyFromAssets(blob: Blob, remoteUri: Uri) {
        remoteUri.path?.let {
            // Writes the asset's bytes to localPath, replacing any file already there.
            FileUtils.copyInputStreamToFile(assetManager.open(it), File(blob.localPath))
        }
    }

    @Throws(IOException::class)
    fun downloadBlobType(blobType: BlobType) {
        blobFactory.listBlobs(blobType).forEach { blob ->
            downloadBlob(blob)
        }
    }

    @Throws(IOException::class)
    private fun requireBlobFile(blobType: BlobType): File {
        val file = blobStoreStrategy.getBlobFile(blobType)
        if (!file.exists()) {
            throw IOException("Can't get file for blob type: $blobType")
        }
        return file
    }

    @Deprecated(
            message = "barcodeDetectionModel is outdated and removed from the library assets.",
            level = DeprecationLevel.WARNING
    )
    @Throws(IOException::class)
    fun getBarcodeDetectionModelFile() = requireBlobFile(BlobType.BARCODE_DETECTION_MODEL)

    @Deprecated(
            message = "barcodeBinarizationModel is outdated and removed from the library assets.",
            level = DeprecationLevel.WARNING
    )
    @Throws(IOException::class)
    fun getBarcodeBinarizationModelFile() = requireBlobFile(BlobType.BARCODE_BINARIZATION_MODEL)

    @Throws(IOException::class)
    fun getChequeDigitRecognitionModelFile() =
            requireBlobFile(BlobType.CHEQUE_DIGIT_RECOGNITION_MODEL)

    @Throws(IOException::class)
    fun getBlurEstimatorModelFile() = requireBlobFile(BlobType.BLUR_ESTIMATOR_MODEL)

    @Throws(IOException::class)
    fun getFilterPredictionModelFile() = requireBlobFile(BlobType.FILTER_PREDICTION_MODEL)

    @Throws(IOException::class)
    fun getOcrBlobsDirectory(): File {
        val ocrModelsDirectory = blobStoreStrategy.getTessdataDirectory()
        if (!ocrModelsDirectory.exists()) {
            if (!ocrModelsDirectory.mkdirs())
                throw IOException("Can't get OCR blobs directory")
        }

        return ocrModelsDirectory
    }

    @Throws(IOException::class)
    fun getMrzCascadeFile() = requireBlobFile(BlobType.MRZ_CASCADE)

    @Throws(IOException::class)
    fun getBanksDataFile() = requireBlobFile(BlobType.BANKS_DATA)

    @Throws(IOException::class)
    fun getIdcardScannerModelsFile() = blobStoreStrategy.getBlobFile(BlobType.IDCARD_SCANNER_MODELS)

    @Throws(IOException::class)
    fun getGenericTextRecognizerModelsFile() =
            blobStoreStrategy.getBlobFile(BlobType.GENERIC_TEXT_RECOGNIZER_MODELS)

    @Throws(IOException::class)
    fun getInstalledLanguages(): MutableSet<OcrLanguage> {
        val languages: MutableSet<OcrLanguage> = EnumSet.noneOf(OcrLanguage::class.java)
        blobStoreStrategy.getTessdataDirectory().listFiles()?.forEach {
            file ->
                if (file.isDirectory) {
                    return@forEach
                }

                val tessBlobName = FilenameUtils.removeExtension(file.name)
                val ocrLanguage = OcrLanguage.fromOcrBlobName(tessBlobName)
                if (ocrLanguage != null) {
                    languages.add(ocrLanguage)
                }
            }

        return languages
    }

    @Throws(IOException::class)
    fun isUpToDate(blob: Blob): Boolean {
        val localBlob = File(blob.localPath)
        assetManager.open(blob.remotePath).let {
            it.use {
                return localBlob.exists() && it.available().toLong() == localBlob.length()
            }
        }
    }

    @Throws(IOException::class)
    fun getDcFormModelsDir(): File = requireBlobFile(BlobType.DC_FORM_MODELS)

    @Throws(IOException::class)
    fun getDocDetectorModelFile() = blobStoreStrategy.getBlobFile(BlobType.DOC_DETECTOR_MODEL)

    @Throws(IOException::class)
    fun getImageProcessorModelsFile() = blobStoreStrategy.getBlobFile(BlobType.IMAGE_PROCESSOR_MODELS)

}
