package de.quaneza.mobile.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import java.util.Date
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import de.quaneza.scanlib.R as ScanR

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
fun cacheFile(name: String, write: (java.io.OutputStream) -> Unit): android.net.Uri =
    android.net.Uri.fromFile(java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, name).apply { outputStream().use(write) })

/** A photo of a page (300 x 400 px) to import in the scan screens. */
fun scanPicture(name: String) = cacheFile(name) {
    android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.LTGRAY) }
        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
}

/** A one-page PDF file to import in the scan screens. */
fun scanPdf(name: String) = cacheFile(name) {
    it.write("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 595 842]>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n".toByteArray())
}

/** The device's part of a scan: a back camera (the SDK's camera stand-in films it), the camera and storage permissions granted. */
fun App.scanDevice() = apply {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
}

/** Opens the scan screens from the action sheet's upload action. */
fun App.openScan() = apply {
    scanDevice()
    tab(2).awaitText("Upload a document").tap("Upload a document").newIntent().startNext()
}

/** The device's file picker that the scan screens asked for (the requests of the activities below, recorded for the whole process, are passed over). */
fun App.filePicker(): org.robolectric.shadows.ShadowActivity.IntentForResult {
    val scan = shadowOf(top)
    var picker: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    settle({ picker = generateSequence { scan.nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }; picker != null })
    return picker!!
}

/** Answers the device's file picker, which the scan screens opened, with [file]. */
fun App.pickFile(file: android.net.Uri) = apply {
    shadowOf(top).receiveResult(filePicker().intent, Activity.RESULT_OK, Intent().setData(file))
    settle()
}

/** Imports [file] through the camera screen's import button. */
fun App.importPage(file: android.net.Uri) = tap(ScanR.id.importButton).pickFile(file)

/** The scan gallery's pages (and the cell that adds one, last). */
fun App.scanGallery() = find<RecyclerView>(ScanR.id.v5)

/** Adds [file] as a page through the gallery's add cell and the camera screen's import button. */
fun App.addPage(file: android.net.Uri) = apply { scanGallery().let { it.getChildAt(it.childCount - 1).performClick() }; awaitView(ScanR.id.importButton).importPage(file) }

/** The scan gallery's submit button. */
fun App.scanSubmit(): View = windows().reversed().firstNotNullOf { it.findViewWithTag<View>(ScanR.id.p0) }
