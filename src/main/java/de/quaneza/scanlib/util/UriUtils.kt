/*
 * Reads the data behind a content or file Uri through the app's ContentResolver: its raw bytes,
 * its extension and its size.
 */
@file:JvmName("UriUtils")

package de.quaneza.scanlib.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File

fun Uri.readBytes(context: Context): ByteArray? {
    return context.contentResolver.openInputStream(this).use { stream ->
        val buffer = ByteArrayOutputStream()
        val bufLen = 0x4000
        val data = ByteArray(bufLen)
        var bytesRead: Int
        // Copies 16384-byte chunks until read returns -1; a null stream throws at the !!.
        while (stream!!.read(data, 0, data.size).also { bytesRead = it } != -1) buffer.write(data, 0, bytesRead)
        buffer.flush()
        buffer.toByteArray()
    }
}


fun Uri.getExtension(context: Context): String? {
    val extension: String?
    if (scheme == ContentResolver.SCHEME_CONTENT) {
        //If scheme is a content
        val mime = MimeTypeMap.getSingleton()
        // The extension comes from the resolver's MIME type, so image/png gives png.
        extension = mime.getExtensionFromMimeType(context.contentResolver.getType(this))
    } else {
        //Otherwise the path is treated as a file
        //This will replace white spaces with %20 and also other special characters.
        extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(path)).toString())
    }
    return extension
}

fun Uri.getSize(context: Context): Long {
    // Takes OpenableColumns.SIZE from the first row and gives 0 for an empty cursor; when there is
    // no cursor at all, the whole content is read and its bytes counted.
    return context.contentResolver.query(this, null, null, null, null)?.use {
        val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
        it.moveToFirst()
        if (!it.isAfterLast) it.getLong(sizeIndex)
        else 0L
    } ?: readBytes(context)!!.size.toLong()
}
