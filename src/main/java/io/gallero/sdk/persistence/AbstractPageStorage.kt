/*
 * Works out where each image file of a page lives, as paths under a pages directory that the
 * subclass supplies through getPagesDirectory, and never creates, reads or checks any file. Each
 * per-page getter joins pagesDir, the page id and a file name from PageStorage.StorageFileType
 * into one File. That name first passes through applyFileNameSuffix, so the settings decide
 * whether the image format extension is added.
 */
package io.gallero.sdk.persistence

import io.gallero.sdk.process.ImageFilterType
import org.apache.commons.io.FileUtils
import java.io.File

/**
 * The pages are maintained on file system in a directory structure:
 * each page has its own directory, named by the page id, inside the pages directory,
 * which holds the page's image files.
 */
abstract class AbstractPageStorage(
        private val pageStorageSettings: PageStorageSettings
) : PageStorage {


    /**
     * This is read from getPagesDirectory on each access and not cached, so every getter follows
     * whatever directory the subclass returns at that moment.
     */
    private val pagesDir: File
        get() = getPagesDirectory()

    /**
     * The extension is appended straight to the name with no separator added. If formatExtension
     * were ".jpg", "document_image" would become "document_image.jpg".
     */
    private fun applyFileNameSuffix(imageTypeName: String): String {
        return if (pageStorageSettings.addImageFileFormatExtension)
            imageTypeName + pageStorageSettings.imageFormat.formatExtension
        else imageTypeName
    }


    override fun getOriginalImagePreview(pageId: String): File {
        return FileUtils.getFile(
                pagesDir,
                pageId,
                applyFileNameSuffix(PageStorage.StorageFileType.ORIGINAL_IMAGE_PREVIEW.fileName)
        )
    }

    override fun getDocumentImage(pageId: String): File {
        return FileUtils.getFile(
                pagesDir,
                pageId,
                applyFileNameSuffix(PageStorage.StorageFileType.DOCUMENT_IMAGE.fileName)
        )
    }

    override fun listPageIds(): List<String> {
        // This returns the name of every entry in the pages directory, stray files included, not
        // only page directories.
        return pagesDir.list().toList()
    }

    override fun getDocumentImagePreview(pageId: String): File {
        return FileUtils.getFile(
                pagesDir,
                pageId,
                applyFileNameSuffix(PageStorage.StorageFileType.DOCUMENT_IMAGE_PREVIEW.fileName)
        )
    }

    override fun getPageDirectory(pageId: String): File {
        return FileUtils.getFile(pagesDir, pageId)
    }

    /**
     * The filter name is joined to the prefix before the suffix step, so the extension comes last,
     * as in "filtered_preview_" + filterName + extension.
     */
    override fun getFilteredPreview(pageId: String, filterType: ImageFilterType): File {
        return FileUtils.getFile(
                pagesDir,
                pageId,
                applyFileNameSuffix(PageStorage.StorageFileType.FILTERED_PREVIEW.fileName + filterType.filterName)
        )
    }

    override fun getUnfilteredDocumentImage(pageId: String): File {
        return FileUtils.getFile(
                pagesDir,
                pageId,
                applyFileNameSuffix(PageStorage.StorageFileType.UNFILTERED_DOCUMENT_IMAGE.fileName)
        )
    }

    override fun getOriginalImage(pageId: String): File {
        return FileUtils.getFile(
                pagesDir,
                pageId,
                applyFileNameSuffix(PageStorage.StorageFileType.ORIGINAL_IMAGE.fileName)
        )
    }

    override fun getUnfilteredDocumentImagePreview(pageId: String): File {
        return FileUtils.getFile(
                pagesDir,
                pageId,
                applyFileNameSuffix(PageStorage.StorageFileType.UNFILTERED_DOCUMENT_IMAGE_PREVIEW.fileName)
        )
    }


}
