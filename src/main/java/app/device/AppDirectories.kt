/*
 * Resolves, and creates when missing, directories under the app's internal files directory, its
 * external cache or external files directory, the shared external storage root, or any given
 * parent path. Each getter builds a child File from a base and a name, runs mkdirs, and either
 * returns the directory or throws IOException through fail(). ensureDirectory reports the same
 * outcome as a Boolean. isValidFileName checks a candidate name against a length limit and a set
 * of forbidden characters.
 */
package app.device

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

/**
 * Collection of utility methods to work with directories.
 */
object AppDirectories {
    /**
     * Names longer than this many characters are rejected by isValidFileName.
     */
    private const val MAX_NAME_LENGTH = 250

    /**
     * Matches any one of backslash, pipe, question mark, asterisk, angle brackets, double or
     * single quote, plus, square brackets, slash or colon; a single match anywhere makes a name
     * invalid.
     */
    private val ILLEGAL_CHARS_PATTERN = Pattern.compile(ILLEGAL_CHARS_REGEX, Pattern.CASE_INSENSITIVE)

    const val ROOT_FOLDER_NAME = "gallero-sdk"

    private const val ILLEGAL_CHARS_REGEX = "[\\\\|?*<\\\">+\\[\\]/':]"

    /**
     * Null or empty paths give false, and an existing path gives true without being created again;
     * otherwise mkdirs builds the directory together with any missing parents.
     */
    @JvmStatic
    fun ensureDirectory(directoryPath: String?): Boolean {
        if (TextUtils.isEmpty(directoryPath)) {
            return false
        }

        val directory = File(directoryPath)

        if (directory.exists()) {
            return true
        }
        if (directory.mkdirs()) {
            return true
        }

        return false
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getInternalDirectory(context: Context, directoryName: String?): File {
        // The NullPointerException catch turns a Context that cannot supply its files directory
        // into the same IOException as a null result.
        var filesDir: File?

        try {
            filesDir = context.filesDir
        } catch (e: NullPointerException) {
            filesDir = null
        }

        if (filesDir == null) {
            return fail()
        }

        val directory = File(filesDir, directoryName)
        // another thread may create it between the check and mkdirs
        if (!directory.mkdirs() && !directory.exists()) {
            return fail()
        }

        return directory
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getExternalCacheDirectory(context: Context, directoryName: String?): File {
        val externalCacheDir = context.externalCacheDir
        if (externalCacheDir != null) {
            val directory = File(externalCacheDir, directoryName)
            if (directory.exists() || directory.mkdirs())
                return directory
        }
        return fail()
    }


    @JvmStatic
    @Throws(IOException::class)
    fun getExternalFilesDirectory(context: Context, directoryName: String?): File {
        var filesDir: File?

        try {
            filesDir = context.getExternalFilesDir(null)
        } catch (e: NullPointerException) {
            filesDir = null
        }

        if (filesDir == null) {
            return fail()
        }

        val directory = File(filesDir, directoryName)
        // another thread may create it between the check and mkdirs
        if (!directory.mkdirs() && !directory.exists()) {
            return fail()
        }

        return directory
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getPublicDirectory(directoryName: String?): File {
        val externalStorageDir = Environment.getExternalStorageDirectory()

        if (externalStorageDir != null) {
            val directory = File(externalStorageDir, directoryName)
            if (directory.exists() || directory.mkdirs())
                return directory
        }

        return fail()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getDirectory(parentDirPath: String?, directoryName: String?): File {
        val parentDir = File(parentDirPath)
        val directory = File(parentDir, directoryName)
        if (!directory.exists() && !directory.mkdirs()) {
            return fail()
        }
        return directory
    }

    /**
     * A name passes only if it is non-empty, at most 250 characters and free of forbidden
     * characters; for example, scan_01.jpg passes while a/b.jpg fails on the slash.
     */
    @JvmStatic
    fun isValidFileName(name: CharSequence): Boolean {
        if (!TextUtils.isEmpty(name) && name.length <= MAX_NAME_LENGTH) {
            val invalidCharacters = ILLEGAL_CHARS_PATTERN.matcher(name)
            if (!invalidCharacters.find()) {
                return true
            }
        }
        return false
    }

    /**
     * Typed as returning File so callers can write return fail(), although it always throws.
     */
    @Throws(IOException::class)
    private fun fail(): File = throw IOException("can't get external directory")
}
