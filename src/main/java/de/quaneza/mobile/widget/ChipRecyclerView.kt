package de.quaneza.mobile.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R

/**
 * Horizontal list of 'chips' shown as a recycler view. Clicks on the chips
 * can be observed through [SelectionListener].
 */
class ChipRecyclerView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RecyclerView(context, attrs, defStyleAttr) {

  init {
    val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChipRecyclerView)

    // Index 0 is the chip style and index 1 is the chip texts. getTextArray returns null when the
    // texts are absent, and then no items are set.
    val chipStyle = typedArray.getResourceId(0, 0)
    val items = typedArray.getTextArray(1)

    typedArray.recycle()

    layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    addItemDecoration(
      InsetItemDecoration(DEFAULT_SPACING, 0, DEFAULT_SPACING, 0)
    )
    adapter = ChipAdapter(chipStyle)

    items?.let {
      // Chips defined in XML get an empty first value.
      setItems(items.map { ChipItem("", it.toString()) }.toList())
    }
  }

  // Assumes the ChipAdapter set in init. Any other adapter makes this cast throw.
  fun setItems(items: List<ChipItem>) {
    (adapter as ChipAdapter).setItems(items)
  }

  fun setOnChipClickedListener(listener: SelectionListener) {
    (adapter as ChipAdapter).listener = listener
  }

  private companion object {
    private const val DEFAULT_SPACING = 5
  }
}
