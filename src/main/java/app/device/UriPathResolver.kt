/*
 * Turns a content, file or document Uri into a filesystem path string. getPath dispatches on the
 * document provider authority or on the scheme. Primary external-storage documents are joined to
 * the storage root, downloads and media documents are mapped to provider URIs and queried, content
 * URIs are queried directly, and file URIs return their own path. Queries go through
 * getDataColumn, which reads the _data column of the first row and falls back to the Uri's path or
 * an empty string.
 */
package app.device

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

object UriPathResolver {
    private const val CONTENT_SCHEME = "content"
    private const val FILE_SCHEME = "file"

    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    private const val DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents"
    private const val MEDIA_AUTHORITY = "com.android.providers.media.documents"
    private const val PUBLIC_DOWNLOADS_URI = "content://downloads/public_downloads"

    @JvmStatic
    @SuppressLint("NewApi")
    fun getPath(context: Context?, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Document ids here take the form type:relative-path, e.g. primary:DCIM/a.jpg
                // becomes the storage root plus /DCIM/a.jpg; volumes other than primary fall
                // through to null.
                val split = docId.split(":").toTypedArray()
                val type = split[0]

                // This is for checking Main Memory
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }

            } else if (isDownloadsDocument(uri)) {
                // A non-numeric id returns null; otherwise an id such as 15 is appended to the
                // public downloads URI.
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse(PUBLIC_DOWNLOADS_URI),
                    id.toLongOrNull() ?: return null
                )
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                // Ids look like image:42, and only the image type selects a MediaStore collection;
                // other types query with a null Uri and get an empty string back.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").toTypedArray()
                val type = split[0]

                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }

                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])

                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if (CONTENT_SCHEME.equals(uri.scheme, ignoreCase = true)) {
            return getDataColumn(context, uri, null, null)
        } else if (FILE_SCHEME.equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        return null
    }

    /**
     * Fallbacks in order: no context gives the Uri path or empty, and no Uri gives empty; a
     * missing resolver, a null cursor or an empty result gives the Uri path. getColumnIndexOrThrow
     * throws if the provider lacks _data, and the finally block closes the cursor on every exit.
     */
    @JvmStatic
    fun getDataColumn(context: Context?, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String {
        if (context == null) {
            return uri?.path ?: ""
        }

        if (uri == null) {
            return ""
        }

        val contentResolver = context.contentResolver ?: return uri.path ?: ""
        val cursor = contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), selection, selectionArgs, null)
        cursor?.let {
            try {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                if (!cursor.moveToFirst()) {
                    return uri.path ?: ""
                }
                val imagePath = it.getString(columnIndex)
                return imagePath
            } finally {
                CursorUtils.closeQuietly(cursor)
            }
        }

        return uri.path ?: ""
    }

    @JvmStatic
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return EXTERNAL_STORAGE_AUTHORITY == uri.authority
    }

    @JvmStatic
    fun isDownloadsDocument(uri: Uri): Boolean {
        return DOWNLOADS_AUTHORITY == uri.authority
    }

    @JvmStatic
    fun isMediaDocument(uri: Uri): Boolean {
        return MEDIA_AUTHORITY == uri.authority
    }

}
