/*
 * Writes multi-page TIFF files from image files or from bitmaps. Each call converts
 * TiffWriterOptions to native parameters, passes them to NativeTIFFWriter and returns its Boolean
 * result.
 */
package app.tiffwriter

import android.graphics.Bitmap
import app.tiffwriter.options.TiffWriterOptions
import app.tiffwriter.options.toNative
import io.gallero.tiffwriter.NativeTIFFWriter
import java.io.File

class TiffWriter {

    private val nativeWriter = NativeTIFFWriter()

    fun writeMultiPage(sourceFiles: List<File>, targetFile: File, parameters: TiffWriterOptions): Boolean {
        return nativeWriter.writeMultiPageFromFiles(sourceFiles, targetFile, parameters.toNative())
    }

    fun writeBitmaps(images: Array<Bitmap>, targetFile: File, parameters: TiffWriterOptions): Boolean {
        return nativeWriter.writeMultiPageFromBitmaps(images, targetFile, parameters.toNative())
    }

}
