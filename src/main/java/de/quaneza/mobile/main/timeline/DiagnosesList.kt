/*
 * A LinearLayout that shows Diagnose items by handing them to a ListViewBinder subclass bound to
 * this layout; setItems passes the list to its render, and createItemView builds each row.
 */
package de.quaneza.mobile.main.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.timeline.Diagnose
import de.quaneza.mobile.support.ListViewBinder

class DiagnosesList @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
  
  private val adapter = DiagnosesAdapter(this)
  
  fun setItems(items: List<Diagnose>) {
    adapter.render(items)
  }
  
  private class DiagnosesAdapter(
    layout: LinearLayout
  ) : ListViewBinder<Diagnose>(layout) {
    
    /**
     * Rows are inflated without attaching them to the parent. A null diagnose still yields a row,
     * with its description text set to null.
     */
    override fun createItemView(inflater: LayoutInflater, parent: ViewGroup, diagnose: Diagnose?): View {
      return inflater.inflate(R.layout.timeline_diagnose_list_item, parent, false).apply {
        findViewById<TextView>(R.id.description).text = diagnose?.description
      }
    }
  }
}
