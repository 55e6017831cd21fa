package io.gallero.sdk.persistence

import io.gallero.sdk.process.ImageFilterType
import java.io.File

/**
 * Maps a page id to the File of each stored image. The getters only return paths.
 */
interface PageStorage {
    fun getPagesDirectory(): File


    /**
     * Original image preview getter
     */
    fun getOriginalImagePreview(pageId: String): File

    /**
     * Document image getter
     */
    fun getDocumentImage(pageId: String): File

    /**
     * Document image preview getter
     */
    fun getDocumentImagePreview(pageId: String): File

    /**
     * Unfiltered document image getter
     */
    fun getUnfilteredDocumentImage(pageId: String): File

    /**
     * Unfiltered document image preview getter
     */
    fun getUnfilteredDocumentImagePreview(pageId: String): File

    /**
     * Original image getter
     */
    fun getOriginalImage(pageId: String): File

    /**
     * Filtered preview getter
     * @param filterType - filter type of the requested preview
     * @return file reference to the requested filtered preview
     */
    fun getFilteredPreview(pageId: String, filterType: ImageFilterType): File

    fun listPageIds(): List<String>

    fun getPageDirectory(pageId: String): File

    /**
     * These names are the files' base names inside a page directory. Renaming one leaves pages
     * saved under the old name out of reach.
     */
    enum class StorageFileType(val fileName: String) {
        ORIGINAL_IMAGE("original_image"),

        ORIGINAL_IMAGE_PREVIEW("original_image_preview"),

        DOCUMENT_IMAGE("document_image"),


        DOCUMENT_IMAGE_PREVIEW("document_image_preview"),

        UNFILTERED_DOCUMENT_IMAGE("unfiltered_document_image"),

        UNFILTERED_DOCUMENT_IMAGE_PREVIEW("unfiltered_document_image_preview"),

        /// Prefix of a filtered preview; the filter name is appended to it
        FILTERED_PREVIEW("filtered_preview_")
    }
}
