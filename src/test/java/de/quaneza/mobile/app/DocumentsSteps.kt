package de.quaneza.mobile.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import java.util.Date

/** Steps shared by the documents jobs' tests. */

/** The demo customer's documents on the server, newest first (name, uuid, read, marked_as_paid, created, pages). */
fun App.serverDocuments(): List<Map<String, Any?>> = server.store.documentsOf("p-anna")

fun App.serverDocument(name: String) = serverDocuments().first { it["name"] == name }

/** Opens the documents tab and waits for its newest document. */
fun App.openDocumentsTab() = tab(3).awaitText(serverDocuments().first()["name"] as String)

/** The names of the documents that the list shows, top to bottom. */
fun App.shownDocuments(): List<String> {
    val list = find<RecyclerView>(R.id.documentList)
    val rows = sortedMapOf<Int, String>()
    for (i in 0 until (list.adapter?.itemCount ?: 0)) {
        list.scrollToPosition(i)
        settle()
        for (c in 0 until list.childCount) {
            val child = list.getChildAt(c)
            val title = child.findViewById<TextView>(R.id.title) ?: continue
            list.getChildAdapterPosition(child).takeIf { it >= 0 && child.isShown }?.let { rows[it] = title.text.toString() }
        }
    }
    list.scrollToPosition(0)
    settle()
    val names = serverDocuments().map { it["name"] }
    return rows.values.filter { it in names }
}

/** The list row that shows [name]. */
fun App.row(name: String): View {
    val list = find<RecyclerView>(R.id.documentList)
    for (i in 0 until (list.adapter?.itemCount ?: 0)) { if (shows(name)) break; list.scrollToPosition(i); settle() }
    var v = withText(name)
    while (v.parent !is RecyclerView) v = v.parent as View
    return v
}

fun Map<String, Any?>.created() = this["created"] as Date

/** Swipes the row of [name] across the list, to the left or to the right. */
fun App.swipeRow(name: String, toLeft: Boolean) = apply {
    val row = row(name)
    val list = row.parent as View
    val y = row.top + row.height / 2f
    val (from, to) = if (toLeft) 0.95f to 0.05f else 0.05f to 0.95f
    drag(list, list.width * from, y, list.width * to, y)
}

/** A JPEG picture of [width] x [height] (a light page on a dark ground), as a camera or a file would hold it. */
fun jpeg(width: Int = 600, height: Int = 800): ByteArray {
    val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = java.awt.Color.DARK_GRAY; fillRect(0, 0, width, height); color = java.awt.Color.WHITE; fillRect(width / 8, height / 8, width * 3 / 4, height * 3 / 4) }
    return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
}

/** Opens the document [name] from the list (its detail). */
fun App.openDocument(name: String) = apply { row(name).performClick(); settle() }

/** A file in the app's cache folder, as a file picker hands it over. */
fun cacheFile(name: String, bytes: ByteArray): android.net.Uri =
    android.net.Uri.fromFile(java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) })

/** A one-page PDF file. */
fun pdfBytes(): ByteArray = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 595 842]>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n".toByteArray()
