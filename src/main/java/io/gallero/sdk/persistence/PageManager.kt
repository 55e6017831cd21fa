/*
 * Manages page image files by pairing two collaborators. PageStorage gives the File location for
 * each page and image kind, and PageProcessor creates pages and writes bitmaps, bytes and previews
 * to those locations. A page is created first, and its returned id then keys every other call. The
 * update methods write a full image and its preview, while the filtered-preview methods write one
 * file per filter. The Uri getters only wrap the computed paths and do not check whether the files
 * exist.
 */
package io.gallero.sdk.persistence

import android.graphics.Bitmap
import android.net.Uri
import io.gallero.sdk.process.ImageFilterType

class PageManager(
        private val pageStorageProcessor: PageProcessor,
        private val pageStorage: PageStorage,
) {

    /**
     * Each value picks one image and preview pair, and every when block below maps it to the
     * matching pair of PageStorage getters.
     */
    enum class PageImageType {
        ORIGINAL,
        DOCUMENT,
        UNFILTERED_DOCUMENT
    }

    /**
     * Creates a page from the given image byte array.
     */
    private fun createPage(
            image: ByteArray,
            configuration: PageProcessor.Configuration = PageProcessor.Configuration.createDefault()
    ): Page {
        // When no configuration is passed, a new default one is built on each call.
        return pageStorageProcessor.createPage(image, configuration)
    }

    /**
     * Creates a page from the given image Bitmap.
     */
    private fun createPage(
            image: Bitmap,
            configuration: PageProcessor.Configuration = PageProcessor.Configuration.createDefault()
    ): Page {
        return pageStorageProcessor.createPage(image, configuration)
    }


    /**
     * The page is created with the default configuration, and only its id is kept. The Page object
     * itself is dropped.
     */
    fun createPageId(image: Bitmap): String {
        return createPage(image).pageId
    }

    fun createPageId(image: ByteArray): String {
        return createPage(image).pageId
    }

    fun saveFilteredImage(
            filteredImage: Bitmap,
            existingPageId: String,
            filter: ImageFilterType
    ): Bitmap {
        // Only the file location comes from storage. The returned Bitmap is whatever the
        // processor's createPreview produces for that file.
        val outputImage = pageStorage.getFilteredPreview(existingPageId, filter)
        return pageStorageProcessor.createPreview(outputImage, filteredImage)
    }

    fun saveFilteredImage(
            filteredImage: ByteArray,
            existingPageId: String,
            filter: ImageFilterType
    ): Bitmap {
        val outputImage = pageStorage.getFilteredPreview(existingPageId, filter)
        return pageStorageProcessor.createPreviewFromBytes(outputImage, filteredImage)
    }

    /**
     * The Uri is built from the path alone, so it can point at a preview that was never saved.
     */
    fun getFilteredPreviewUri(pageId: String, filter: ImageFilterType): Uri {
        return Uri.fromFile(pageStorage.getFilteredPreview(pageId, filter))
    }

    fun getPageImageUri(pageId: String, type: PageImageType): Uri {
        return when (type) {
            PageImageType.ORIGINAL -> Uri.fromFile(pageStorage.getOriginalImage(pageId))
            PageImageType.DOCUMENT -> Uri.fromFile(pageStorage.getDocumentImage(pageId))
            PageImageType.UNFILTERED_DOCUMENT -> Uri.fromFile(pageStorage.getUnfilteredDocumentImage(pageId))
        }
    }

    fun getPagePreviewUri(pageId: String, type: PageImageType): Uri {
        return when (type) {
            PageImageType.ORIGINAL -> Uri.fromFile(pageStorage.getOriginalImagePreview(pageId))
            PageImageType.DOCUMENT -> Uri.fromFile(pageStorage.getDocumentImagePreview(pageId))
            PageImageType.UNFILTERED_DOCUMENT -> Uri.fromFile(pageStorage.getUnfilteredDocumentImagePreview(pageId))
        }
    }


    fun listPageIds(): List<String> {
        return pageStorage.listPageIds()
    }

    /**
     * Deletes the directory of the given page with all its files.
     * @return whether the deletion succeeded
     */
    fun hasPage(pageId: String): Boolean {
        // Kotlin's deleteRecursively returns false if any file inside could not be removed, and
        // true when the directory did not exist at all.
        return pageStorage.getPageDirectory(pageId).deleteRecursively()
    }

    fun deletePages(pageIds: List<String>) {
        // listFiles gives null when the pages directory is missing or is not a directory, and the
        // ?. chain then does nothing.
        val pageDirs = pageStorage.getPagesDirectory().listFiles()

        // Directory names are compared with the given ids. Ids that match no directory are
        // skipped, and the result of each deletion is ignored.
        pageDirs?.filter { pageIds.contains(it.name) }
                ?.forEach { it.deleteRecursively() }
    }

    /**
     * Deletes the pages directory with all pages in it.
     * @return whether the deletion succeeded
     */
    fun hasPages(): Boolean {
        // This removes the pages directory itself along with every page, and later calls go
        // through whatever getPagesDirectory returns next.
        return pageStorage.getPagesDirectory().deleteRecursively()
    }

    fun deletePagesExcept(pageIds: List<String>) {
        val pageDirs = pageStorage.getPagesDirectory().listFiles()

        // An empty pageIds list matches every entry, so every file and directory under the pages
        // directory is deleted.
        pageDirs?.filter { !pageIds.contains(it.name) }
                ?.forEach { it.deleteRecursively() }
    }

    /**
     * Deletes the filtered previews of the page for every filter type.
     */
    fun deletePage(pageId: String) {
        // The preview path depends on the filter, so every filter type is tried. Missing files are
        // skipped, and a failed delete is not reported.
        ImageFilterType.values().forEach { filter ->
            val file = pageStorage.getFilteredPreview(pageId, filter)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Updates the filtered preview image.
     */
    fun updateFilteredPreview(
            filteredPreview: Bitmap,
            existingPageId: String,
            filter: ImageFilterType
    ) {
        val outputImage = pageStorage.getFilteredPreview(existingPageId, filter)
        // This overwrites the single preview file for this filter. No other page file is touched.
        pageStorageProcessor.saveBitmap(outputImage, filteredPreview)
    }


    fun updateFilteredPreview(
            filteredPreview: ByteArray,
            existingPageId: String,
            filter: ImageFilterType
    ) {
        val outputImage = pageStorage.getFilteredPreview(existingPageId, filter)
        pageStorageProcessor.saveBytes(outputImage, filteredPreview)
    }

    /**
     * Updates the page images
     */
    fun updatePageImages(
            image: Bitmap,
            existingPageId: String,
            type: PageImageType
    ) {
        // Both files are chosen from the same type, so the image and its preview always belong to
        // the same pair, for example DOCUMENT maps to document_image and document_image_preview.
        val imageFile = when (type) {
            PageImageType.ORIGINAL -> pageStorage.getOriginalImage(existingPageId)
            PageImageType.DOCUMENT -> pageStorage.getDocumentImage(existingPageId)
            PageImageType.UNFILTERED_DOCUMENT -> pageStorage.getUnfilteredDocumentImage(existingPageId)
        }

        val previewFile = when (type) {
            PageImageType.ORIGINAL -> pageStorage.getOriginalImagePreview(existingPageId)
            PageImageType.DOCUMENT -> pageStorage.getDocumentImagePreview(existingPageId)
            PageImageType.UNFILTERED_DOCUMENT -> pageStorage.getUnfilteredDocumentImagePreview(existingPageId)
        }

        // The full image is written before the preview. If saveBitmap throws, the preview is not
        // rewritten.
        pageStorageProcessor.saveBitmap(imageFile, image)
        pageStorageProcessor.createPreview(previewFile, image)

    }

    fun updatePageImages(
            image: ByteArray,
            existingPageId: String,
            type: PageImageType
    ) {
        val imageFile = when (type) {
            PageImageType.ORIGINAL -> pageStorage.getOriginalImage(existingPageId)
            PageImageType.DOCUMENT -> pageStorage.getDocumentImage(existingPageId)
            PageImageType.UNFILTERED_DOCUMENT -> pageStorage.getUnfilteredDocumentImage(existingPageId)
        }

        val previewFile = when (type) {
            PageImageType.ORIGINAL -> pageStorage.getOriginalImagePreview(existingPageId)
            PageImageType.DOCUMENT -> pageStorage.getDocumentImagePreview(existingPageId)
            PageImageType.UNFILTERED_DOCUMENT -> pageStorage.getUnfilteredDocumentImagePreview(existingPageId)
        }

        pageStorageProcessor.saveBytes(imageFile, image)
        // The preview is derived from the same bytes that were just saved as the full image.
        pageStorageProcessor.createPreviewFromBytes(previewFile, image)
    }
}
