/*
 * Writes one bitmap into a given file as a PDF and returns that same file through a Single.
 */
package de.quaneza.mobile.export

import android.graphics.Bitmap
import de.quaneza.mobile.deeplinks.util.saveBitmapAsPdf
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

class FileBitmapSaver(
    private val file: File,
    private val bitmap: Bitmap,
) {
    private fun writeBitmap(file: File): File {
        file.saveBitmapAsPdf(bitmap)
        return file
    }

    /**
     * Nothing is written until subscription; the write runs on IO, and the result arrives on the
     * main thread.
     */
    fun save(): Single<File> =
        Single.just(file)
            .map {
                writeBitmap(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
