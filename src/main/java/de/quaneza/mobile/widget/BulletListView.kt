/*
 * Fills a vertical LinearLayout with one numbered row for each entry of a string array. Both the
 * array and the row layout come from BulletListView styled attributes at construction. Each row is
 * inflated from that layout, which must contain the bulletText and bulletNumber text views.
 */
package de.quaneza.mobile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import de.quaneza.mobile.R

/**
 * Dynamic list view that displays a list of items at runtime. Uses [LinearLayout].
 */
class BulletListView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
  LinearLayout(context, attrs, defStyleAttr) {
  private val itemLayoutRes: Int

  init {
    val typedArray =
      context.obtainStyledAttributes(attrs, R.styleable.BulletListView, defStyleAttr, 0)

    // Index 0 is the entries array and index 1 the row layout; a missing attribute yields 0, which
    // the lookups below cannot resolve.
    val entriesResource = typedArray.getResourceId(0, 0)
    itemLayoutRes = typedArray.getResourceId(1, 0)
    typedArray.recycle()

    orientation = VERTICAL
    val items = context.resources.getStringArray(entriesResource)
    val inflater = LayoutInflater.from(context)
    for ((index, item) in items.withIndex()) {
      // Numbering starts at 1, so entries [a, b, c] show as 1, 2, 3.
      addView(createItemView(inflater, this, item, index + 1))
    }
  }

  private fun createItemView(
    inflater: LayoutInflater,
    parent: ViewGroup,
    entry: String,
    number: Int
  ): View {
    // Inflated without attaching, so the view itself is returned and addView in init adds it
    // exactly once.
    val view = inflater.inflate(itemLayoutRes, parent, false)
    view.findViewById<TextView>(R.id.bulletText).text = entry
    view.findViewById<TextView>(R.id.bulletNumber).text = number.toString()
    return view
  }
}
