/*
 * Copies a file Uri to a target file with copyUriToFile, then checks that the target's Uri is
 * returned and that its bytes match the source's.
 */
package de.quaneza.scanlib.imaging

import android.app.Application
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import de.quaneza.scanlib.imaging.FileUtils.copyUriToFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileUtilsTest {

    @Test
    fun copiesAnImportedFileThroughTheContentResolver() {
        val context = RuntimeEnvironment.getApplication()
        // Four known bytes make the copy checkable byte by byte.
        val source = File(context.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val target = File(context.filesDir, "page.jpg")

        val result = Uri.fromFile(source).copyUriToFile(context, target)

        assertEquals(Uri.fromFile(target), result)
        assertEquals(listOf<Byte>(1, 2, 3, 4), target.readBytes().toList())
    }
}
