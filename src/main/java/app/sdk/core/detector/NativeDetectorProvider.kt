package app.sdk.core.detector

import app.blob.BlobDownloader

/**
 * The detection module's provider; its detectors read their models through the blob downloader.
 */
class NativeDetectorProvider(private val blobManager: BlobDownloader) : DetectorProvider
