package de.quaneza.data.common

import android.graphics.PointF
import android.net.Uri
import io.reactivex.Single

/** A scanned page as the gallery preview shows it: where its file is. */
interface PageItem {
    fun getUriProvider(): UriSource
}

/** Looks a scanned page up by its id. */
interface PageRepository {
    fun pagesById(id: String): Single<PageItem>
}

/** A page being edited: its image, the document polygon on it and its rotation in degrees. */
class PageItem2(uri: UriSource, val polygon: List<PointF> = emptyList(), val rotation: Float = 0f) {
    private val source = uri

    val uri: Uri
        get() = source.uri
}
