/*
 * Shows a fixed list of language options in a RecyclerView, each row inflated from
 * profile_language_item with a flag, a name and a checkmark. A holder's click listener is set once
 * when the holder is created, and binding only updates its three views. A tap hands the option's
 * title resource to the listener, not the option itself.
 */
package de.quaneza.mobile.main.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R

internal class ProfileLanguageAdapter(
    private val items: List<LanguageOption>,
    private val listener: LanguageSelectionListener
) : RecyclerView.Adapter<ProfileLanguageAdapter.LanguageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.profile_language_item, parent, false)
        return LanguageViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: LanguageViewHolder, position: Int) = viewHolder.bind(items[position])

    override fun getItemCount() = items.size

    inner class LanguageViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        private val flagView: ImageView = view.findViewById(R.id.imgLanguage)
        private val checkmarkView: ImageView = view.findViewById(R.id.imgCheckmark)
        private val nameView: TextView = view.findViewById(R.id.txtLanguage)

        init {
            itemView.setOnClickListener {
                // The position is read at click time rather than captured at bind, so a recycled
                // holder reports the row it currently shows.
                listener.onLanguageSelected(items[adapterPosition].titleRes)
            }
        }

        fun bind(item: LanguageOption) {
            flagView.setImageResource(item.imageRes)
            nameView.setText(item.titleRes)
            // INVISIBLE rather than GONE keeps the checkmark's space, so checked and unchecked
            // rows lay out alike.
            checkmarkView.visibility = if (item.checked) View.VISIBLE else View.INVISIBLE
        }

    }

}
