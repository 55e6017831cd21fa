/*
 * Bitmap helpers that rotate around the centre or save a 480 by 600 PNG thumbnail into a thumbs
 * folder under the app's external files directory, returned as a file Uri.
 */
@file:JvmName("BitmapUtils")

package de.quaneza.scanlib.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

private const val THUMB_WIDTH = 480
private const val THUMB_HEIGHT = 600

fun Bitmap.rotate(rotation: Float): Bitmap {
    val matrix = Matrix()
    val width = this.width
    val height = this.height
    matrix.setRotate(rotation, width / 2f, height / 2f)
    // With a rotation matrix, createBitmap returns a new bitmap sized to the rotated bounds, so a
    // 90 degree turn of 400 by 300 gives 300 by 400.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
}

@Throws(IOException::class) fun Bitmap.saveThumbnail(context: Context, name: String): Uri {
    val dir = File(context.getExternalFilesDir(null), "thumbs")
    dir.mkdir()
    val file = File(dir, File.separator + "thumb_$name" + ".png")
    // 3 includes ThumbnailUtils.OPTIONS_RECYCLE_INPUT
    val bmp = ThumbnailUtils.extractThumbnail(this, THUMB_WIDTH, THUMB_HEIGHT, 3)
    BufferedOutputStream(FileOutputStream(file)).use { out ->
        bmp.compress(Bitmap.CompressFormat.PNG, 70, out)
    }
    return Uri.fromFile(file)
}
