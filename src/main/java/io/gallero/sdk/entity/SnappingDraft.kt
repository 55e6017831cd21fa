package io.gallero.sdk.entity

import android.os.Parcelable
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.process.PageSize
import kotlinx.android.parcel.Parcelize

/**
 * An object that carries together a set of pages with the purpose of de-serialisation.
 * @exclude
 */
@Parcelize
class SnappingDraft(
    /**
     * List of scanned pages.
     */
    val pages: MutableList<Page> = ArrayList(),

    /**
     * Default name of the document produced from the pages in this draft.
     */
    @JvmField
    var documentName: String? = null,

    /**
     * Whether pages inside this draft should be combined in a single document.
     */
    @JvmField
    var isCombined: Boolean = true,

    /**
     * Desired page size for pages inside this draft.
     */
    @JvmField
    var pageSize: PageSize = PageSize.FROM_IMAGE
) : Parcelable {

    /**
     * Exception thrown if using an invalid page index.
     */
    class PageIndexException internal constructor() : IndexOutOfBoundsException()

    /** @exclude  */
    fun insertPage(position: Int, page: Page) {
        /**
         * Unlike removePageAt, nothing is checked here; a position equal to pageCount appends.
         */
        pages.add(position, page)
    }

    /** @exclude  */
    fun addPage(page: Page) {
        pages.add(page)
    }

    /** @exclude  */
    @Throws(PageIndexException::class)
    fun removePageAt(position: Int) {
        // Bounds are checked here so callers get PageIndexException and not the list's own
        // exception; an empty draft rejects every position.
        if (pages.isEmpty() || position < 0 || position >= pages.size) {
            throw PageIndexException()
        }
        pages.removeAt(position)
    }

    /** @exclude  */
    fun removePage(page: Page) {
        // Only the first equal page is removed; nothing happens if it is absent.
        pages.remove(page)
    }

    /**
     * Get a page at certain position from this draft.
     * @param position zero-based position of the page.
     * @return a page.
     */
    @Throws(PageIndexException::class)
    fun getPage(position: Int): Page {
        if (pages.isEmpty() || position < 0 || position >= pages.size) {
            throw PageIndexException()
        }
        return pages[position]
    }

    /** @exclude  */
    fun indexOfPage(page: Page): Int {
        // Gives -1 when the page is not in this draft.
        return pages.indexOf(page)
    }

    /**
     * @return true if there are no pages in this draft; false if there are pages.
     */
    val isEmpty: Boolean
        get() = pages.isEmpty()

    /** @exclude  */
    @Throws(PageIndexException::class)
    fun replacePage(position: Int, page: Page) {
        if (pages.isEmpty() || position < 0 || position >= pages.size) {
            throw PageIndexException()
        }
        pages.removeAt(position)
        // The removal leaves the list one shorter, so a page that was last (position now equal to
        // size) is appended; otherwise it returns to the same slot. Example: with 3 pages,
        // replacing at 2 leaves size 2, so the page is appended.
        if (position == pages.size) {
            pages.add(page)
        } else {
            pages.add(position, page)
        }
    }

    /**
     *
     * @return the number of pages in this draft.
     */
    val pageCount: Int
        get() = pages.size
}
