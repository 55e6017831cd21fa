/*
 * A LinearLayout that renders ToolbarAction items through a DetailItemAdapter bound to itself.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class TimelineItemList @JvmOverloads constructor(
  context: Context? = null,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
  
  private val adapter = DetailItemAdapter(this)
  
  fun setItems(items: List<ToolbarAction>) {
    // An empty list returns early, so rows already rendered stay in place.
    if (items.isEmpty()) return
    adapter.render(items)
  }
  
}
