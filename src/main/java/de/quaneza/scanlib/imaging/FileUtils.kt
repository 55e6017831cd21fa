/*
 * Extension helpers write a URI's content, a bitmap or raw bytes to a file and return that file's
 * URI, and one helper packs several files into a single zip archive. saveBitmap and saveBytes
 * delete any existing file of that name before writing, and saveBitmap always encodes as JPEG.
 */
package de.quaneza.scanlib.imaging

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {

    fun Uri.copyUriToFile(context: Context, to: File) : Uri {
        val resolver = context.contentResolver

        // If the resolver returns no stream, the target is still created and emptied and its URI
        // returned.
        resolver.openInputStream(this).use {
            if(!to.exists()) {
                to.createNewFile()
            }
            FileOutputStream(to).use { output ->
                it?.copyTo(output)
            }
        }
        return Uri.fromFile(to)
    }

    fun Bitmap.saveBitmap(path: String, fileName: String, quality: Int): Uri {
        val masterFile = File(path, fileName)
        if (masterFile.exists()) {
            masterFile.delete()
        }
        FileOutputStream(masterFile.path).use { out ->
            this.compress(
                Bitmap.CompressFormat.JPEG,
                quality,
                out
            )
        }
        return Uri.fromFile(masterFile)
    }

    fun ByteArray.saveBytes(path: String, fileName: String): Uri {
        val masterFile = File(path, fileName)
        if (masterFile.exists()) {
            masterFile.delete()
        }
        FileOutputStream(masterFile.path).use { out ->
            out.write(this)
        }
        return Uri.fromFile(masterFile)
    }

    fun zipFiles(files: List<File>, zipFileName: String) {
        val bufferSize = 1024
        val dest = FileOutputStream(zipFileName)
        val out = ZipOutputStream(BufferedOutputStream(dest))
        val buffer = ByteArray(bufferSize)
        out.use {
            // Each entry takes only the bare file name, so two files with the same name make
            // ZipOutputStream throw on the second putNextEntry; each putNextEntry also closes the
            // previous entry.
            files.forEach {
                val fi = FileInputStream(it)
                BufferedInputStream(fi, bufferSize).use { origin ->
                    val entry = ZipEntry(it.name)
                    out.putNextEntry(entry)
                    var readBytes = origin.read(buffer, 0, bufferSize)
                    while (readBytes != -1) {
                        out.write(buffer, 0, readBytes)
                        readBytes = origin.read(buffer, 0, bufferSize)
                    }
                }
            }
        }
    }
}
