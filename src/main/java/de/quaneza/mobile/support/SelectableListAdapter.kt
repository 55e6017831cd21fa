package de.quaneza.mobile.support

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R

/**
 * An adapter that lists multiple items and allows choosing one items at a time.
 *
 * @property labelProvider The provider which gets the label of the [item].
 * @property listener A listener which will be notified when the selection is changed.
 */
open class SelectableListAdapter<T>(
  private val labelProvider: (T) -> String,
  private val listener: SelectionListener<T>
) : RecyclerView.Adapter<SelectableListAdapter<T>.ItemViewHolder>() {

  /**
   * -1 means nothing is selected, the same value as RecyclerView.NO_POSITION used when a selection
   * is cleared.
   */
  var selectedPosition = -1

  var items: List<T> = emptyList()
    set(value) {
      // selectedPosition is left unchanged, so afterwards it refers to the same index in the new
      // list.
      field = value
      notifyDataSetChanged()
    }

  /** Holds the view. */
  inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val radioButton: RadioButton? = view.findViewById(R.id.radioButtonItem)

    init {
      radioButton?.let {
        // Only the radio button reacts to clicks. A row layout without it gets neither click
        // handling nor a label.
        it.setOnClickListener { onItemClick(this@ItemViewHolder, this@SelectableListAdapter, it) }
      }
    }

    /** Updates the selection state. */
    private fun onItemClick(holder: ItemViewHolder, adapter: SelectableListAdapter<T>, button: View) {
      val position = holder.getAdapterPosition()

      // A position of -1 is ignored, so items is never indexed with it.
      if (position == -1) {
        return
      }

      // Notify adapter that previously selected item has to be marked as such
      val lastChecked = adapter.selectedPosition

      // Notify adapter that the item clicked has to be marked as selected (checked)
      // Also notify the listener about a new selection of a new object
      val isItemSelected = adapter.selectedPosition == position
      // Tapping the selected row again clears the selection and reports null to the listener.
      adapter.selectedPosition = if (isItemSelected) RecyclerView.NO_POSITION else position
      val selectedItem = if (isItemSelected) null else adapter.items[position]
      listener.onItemSelected(selectedItem)

      // lastChecked was read before the update and is -1 when nothing was selected before.
      adapter.notifyItemChanged(lastChecked)
      adapter.notifyItemChanged(position)
    }

    /**
     * Updates the view with the [item].
     */
    fun bind(item: T) {
      radioButton?.let { rb ->
        rb.text = labelProvider(item)
        // The checked state comes from selectedPosition, not from the button, so recycled views
        // show the current selection.
        rb.isChecked = getAdapterPosition() == selectedPosition
      }
    }

  }

  /**
   * Listener that is notified about changes in the selection.
   */
  fun interface SelectionListener<T> {
    fun onItemSelected(item: T?)
  }

  /**
   * {@inheritDoc}
   */
  override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
    holder.bind(items[position])
  }

  /**
   * {@inheritDoc}
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

    val inflater = LayoutInflater.from(parent.context)
    return ItemViewHolder(inflater.inflate(R.layout.radio_button_item, parent, false))
  }

  /**
   * {@inheritDoc}
   */
  override fun getItemCount(): Int {
    return items.size
  }

}
