/*
 * Declares the two ways to build a PDF, from stored pages or from image Uris, each returning a
 * nullable File.
 */
package io.gallero.sdk.process

import android.net.Uri
import io.gallero.sdk.persistence.Page
import java.io.File

interface PdfCreator {
	fun createPdfFromPages(pages: List<Page>, pageSize: PageSize): File?
	fun createPdfFromImages(imageFileUris: List<Uri>, pageSize: PageSize): File?
}
