/*
 * Shows one cell per page plus a final add-page cell, and picks the cell type by position. Clicks
 * from cells go to PageActionListener with the holder's current adapterPosition, so the reported
 * index follows drags and removals. Rebinding with payload true rewrites only the page number,
 * which lets callers renumber cells without reloading images.
 */
package de.quaneza.scanlib.pagegallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.scanlib.R
import de.quaneza.scanlib.ScanHandler
import kotlinx.android.extensions.LayoutContainer

internal class PageAdapter(
    pages: MutableList<ScanHandler.PageWrapper>,
    var listener: PageActionListener
) : RecyclerView.Adapter<PageAdapter.PageViewHolder>() {

    var pages = pages

    /**
     * The extra item is the add cell, so an empty list still shows one cell.
     */
    override fun getItemCount(): Int = pages.size + 1

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        when (holder) {
            is PageHolder -> holder.bindPage(position, pages[position], listener)
            is AddPageHolder -> holder.bindAddButton(listener)
        }
    }

    /**
     * The short path runs only when the first payload is Boolean true and the holder is a page. In
     * every other case super falls back to the full two-argument bind, so the add cell always
     * binds fully.
     */
    override fun onBindViewHolder(holder: PageViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty() && payloads[0] == true && holder is PageHolder) {
            holder.bindPageNumber(position)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_PAGE) {
            PageHolder(inflater.inflate(R.layout.X, parent, false))
        } else {
            AddPageHolder(inflater.inflate(R.layout.W, parent, false))
        }
    }

    fun removePage(index: Int) {
        // -1 is RecyclerView.NO_POSITION, which a holder reports once it is no longer bound.
        if (index == -1) return
        pages.removeAt(index)
        notifyItemRemoved(index)
        // Payload true renumbers the cells from the removed index onward without reloading their
        // images.
        notifyItemRangeChanged(index, itemCount, true)
    }

    fun updatePages(pages: MutableList<ScanHandler.PageWrapper>) {
        this.pages = pages
    }

    /**
     * The last position is always the add cell; with no pages, position 0 is the add cell.
     */
    override fun getItemViewType(position: Int) = if (position == itemCount - 1) {
        TYPE_ADD
    } else TYPE_PAGE

    abstract class PageViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        /**
         * Passes position + 1 to the format string, so the first cell gets 1.
         */
        fun bindPageNumber(position: Int) {
            containerView.findViewById<TextView>(R.id.u5).text =
                containerView.context.getString(R.string.y, position + 1)
        }
    }


    /**
     * Holds a page cell in the RecyclerView.
     */
    internal class PageHolder(view: View) : PageViewHolder(view) {
        fun bindPage(position: Int, wrapper: ScanHandler.PageWrapper, listener: PageActionListener) {
            with(containerView) {
                isClickable = true
                setOnClickListener { onPageClicked(listener, wrapper, it) }
                val image = findViewById<ImageView>(R.id.W7)
                image.clipToOutline = true
                // A page with a preview shows it cropped to fill the cell. Without one, a
                // placeholder drawable is centered inside the cell.
                wrapper.previewUri?.let { uri ->
                    image.setImageURI(uri)
                    image.scaleType = ImageView.ScaleType.CENTER_CROP
                } ?: run {
                    image.setImageResource(R.drawable.F1)
                    image.scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
                findViewById<ImageView>(R.id.U5).setOnClickListener {
                    onDeleteClicked(listener, wrapper, it)
                }
                bindPageNumber(position)
            }
        }

        private fun onPageClicked(
            listener: PageActionListener,
            wrapper: ScanHandler.PageWrapper,
            view: View
        ) {
            // Uses adapterPosition at click time rather than the bind-time position, which can be
            // out of date after moves.
            listener.onPageOpened(adapterPosition, wrapper.page)
        }

        private fun onDeleteClicked(
            listener: PageActionListener,
            wrapper: ScanHandler.PageWrapper,
            view: View
        ) {
            listener.onPageDeleteRequested(adapterPosition, wrapper.page)
        }
    }

    /**
     * Holds the "add page" button at the end of the list.
     */
    internal class AddPageHolder(view: View) : PageViewHolder(view) {
        fun bindAddButton(listener: PageActionListener) {
            with(containerView) {
                isClickable = true
                setOnClickListener { onAddClicked(listener, it) }
                // The add cell also writes a number, its adapter position plus one.
                bindPageNumber(adapterPosition)
            }
        }

        private fun onAddClicked(listener: PageActionListener, view: View) {
            listener.onAddPageClicked()
        }
    }

    private companion object {
        const val TYPE_PAGE = 0
        const val TYPE_ADD = 1
    }
}
