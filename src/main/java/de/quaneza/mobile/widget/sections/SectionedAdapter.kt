/*
 * Flattens sections into one list in which each section adds a header row followed by its items.
 * rebuild counts the rows and fills three parallel arrays that map each adapter position to a
 * section, an item index and a header flag. getItemViewType and onBindViewHolder read these arrays
 * and send each row to the header or item hooks. Row counts are cached, so rebuild has to run
 * again after the data changes.
 */
package de.quaneza.mobile.widget.sections

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class SectionedAdapter<H : RecyclerView.ViewHolder, VH : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Indexed by adapter position. They stay null until the first rebuild.
     */
    private var sectionIndices: IntArray? = null
    private var itemIndices: IntArray? = null
    private var headerFlags: BooleanArray? = null

    /**
     * Stays 0 until rebuild runs, so getItemCount reports no rows before that.
     */
    private var itemCount = 0

    private fun allocate(n: Int) {
        sectionIndices = IntArray(n)
        itemIndices = IntArray(n)
        headerFlags = BooleanArray(n)
    }

    private fun countTotalItems(): Int {
        // Sections with 2 and 0 items give (1+2)+(1+0) = 4 rows.
        return (0 until getSectionCount()).sumBy { section -> 1 + getItemCountInSection(section) }
    }

    private fun isHeaderPosition(position: Int): Boolean {
        if (headerFlags == null) {
            rebuild()
        }
        return headerFlags!![position]
    }

    /**
     * With the same sections, position 0 is the header of section 0, positions 1 and 2 are items 0
     * and 1, and position 3 is the header of section 1. Headers store item index 0.
     */
    private fun buildIndex() {
        var cursor = 0
        (0 until getSectionCount()).forEach { section ->
            setIndexEntry(cursor++, isHeader = true, section = section, item = 0)
            for (i in 0 until getItemCountInSection(section)) {
                setIndexEntry(cursor++, isHeader = false, section = section, item = i)
            }
        }
    }

    private fun setIndexEntry(index: Int, isHeader: Boolean, section: Int, item: Int) {
        headerFlags?.set(index, isHeader)
        sectionIndices?.set(index, section)
        itemIndices?.set(index, item)
    }

    private fun isHeaderType(viewType: Int) = viewType == HEADER_TYPE

    /**
     * Every section's header shares HEADER_TYPE, so the section number does not change the result.
     */
    private fun headerViewType(section: Int) = HEADER_TYPE

    /**
     * An override must not return HEADER_TYPE, or onCreateViewHolder would build a header holder
     * for that item.
     */
    protected open fun getItemType(section: Int, item: Int) = OTHER_TYPE

    protected abstract fun getSectionCount(): Int

    protected abstract fun getItemCountInSection(section: Int): Int

    @Suppress("UNCHECKED_CAST")
    protected abstract fun onBindHeaderViewHolder(holder: H, section: Int)

    @Suppress("UNCHECKED_CAST")
    protected abstract fun onBindItemViewHolder(holder: VH, section: Int, item: Int)

    protected abstract fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): H

    protected abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): VH

    /**
     * Chooses the hook by view type alone.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (isHeaderType(viewType)) {
            onCreateHeaderViewHolder(parent, viewType)
        } else {
            onCreateItemViewHolder(parent, viewType)
        }

    /**
     * Recomputes the count and the arrays from the abstract counts. It does not notify the
     * RecyclerView.
     */
    fun rebuild() {
        itemCount = countTotalItems()
        allocate(itemCount)
        buildIndex()
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        // Builds the index lazily, because RecyclerView asks for the view type before it binds a
        // row.
        if (sectionIndices == null) {
            rebuild()
        }
        val section = sectionIndices!![position]
        val item = itemIndices!![position]

        return if (isHeaderPosition(position)) {
            headerViewType(section)
        } else {
            getItemType(section, item)
        }
    }

    /**
     * The unchecked casts are correct only if onCreateViewHolder made the holder with the hook
     * that matches this row's view type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = sectionIndices!![position]
        val item = itemIndices!![position]

        if (isHeaderPosition(position)) {
            onBindHeaderViewHolder(holder as H, section)
        } else {
            onBindItemViewHolder(holder as VH, section, item)
        }
    }

    companion object {
        /**
         * Both values are negative.
         */
        const val HEADER_TYPE = -1
        const val OTHER_TYPE = -2
    }
}
