package io.gallero.tiffwriter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.gallero.tiffwriter.model.TIFFWriterParameters
import java.io.File

/**
 * Writes images as the pages of one TIFF file. Image files are decoded here; the native writer
 * takes the bitmaps. Returns false when an image can't be read or the file can't be written.
 */
class NativeTIFFWriter {

    private external fun writeTIFF(images: Array<Bitmap>, targetPath: String, parameters: TIFFWriterParameters): Boolean

    fun writeMultiPageFromFiles(files: List<File>, targetFile: File, parameters: TIFFWriterParameters): Boolean {
        val images = files.map { BitmapFactory.decodeFile(it.path) ?: return false }
        return writeMultiPageFromBitmaps(images.toTypedArray(), targetFile, parameters)
    }

    fun writeMultiPageFromBitmaps(images: Array<Bitmap>, targetFile: File, parameters: TIFFWriterParameters): Boolean =
        writeTIFF(images, targetFile.path, parameters)
}
