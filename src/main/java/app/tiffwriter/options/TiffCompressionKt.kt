/*
 * Looks up the native compression option by this compression's id code.
 */
package app.tiffwriter.options

import io.gallero.tiffwriter.model.TIFFWriterCompressionOptions

fun TiffCompression.toNative(): TIFFWriterCompressionOptions = TIFFWriterCompressionOptions.getByCode(id)
