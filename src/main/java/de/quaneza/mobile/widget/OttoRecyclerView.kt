/*
 * A RecyclerView that shows a separate empty view and hides itself while its adapter has no items,
 * and does the reverse otherwise. The empty view is either set directly or found in the parent by
 * an id from the styleable. An adapter observer re-checks the state whenever the data changes.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.deeplinks.util.setVisible

class OttoRecyclerView(
    context: Context,
    attrs: AttributeSet
) : RecyclerView(context, attrs) {

    private var emptyViewId: Int
    private var emptyView: View? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoRecyclerView)
        // An id of 0 means no empty view id was given.
        emptyViewId = typedArray.getResourceId(0, 0)
        typedArray.recycle()
    }

    /**
     * Full changes and range insertions or removals re-evaluate the empty state.
     */
    private val adapterDataObserver: AdapterDataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyState()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateEmptyState()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateEmptyState()
        }
    }

    private fun updateEmptyState() {
        var emptyView: View? = this.emptyView
        val emptyViewId = this.emptyViewId

        // The lookup by id goes to the direct parent on each call, because the found view is kept
        // only in a local variable. It needs the view to be attached to a ViewGroup parent.
        if (emptyView == null && emptyViewId != 0) {
            val root = parent as ViewGroup
            emptyView = root.findViewById(emptyViewId)
        }

        // Without an adapter, nothing changes.
        val adapter = adapter ?: return

        if (emptyView != null) {
            val isEmpty = adapter.itemCount == 0
            emptyView.setVisible(isEmpty)
            this.setVisible(!isEmpty)
        }
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // The observer is removed from the old adapter first, so the old adapter's changes no
        // longer toggle visibility.
        this.getAdapter()?.unregisterAdapterDataObserver(adapterDataObserver)
        super.setAdapter(adapter)
        if (!isInEditMode) {
            adapter?.registerAdapterDataObserver(adapterDataObserver)
            updateEmptyState()
        }
    }

    fun setEmptyView(view: View) {
        this.emptyView = view
        updateEmptyState()
    }
}
