/*
 * Holds the single TextView that FaqActionsAdapter uses for the answer row at position 0.
 */
package de.quaneza.mobile.main.profile.faq

import android.view.View
import android.widget.TextView
import de.quaneza.mobile.R

internal class FaqItemTitleViewHolder(view: View) : FaqViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.faqItemTitle)
}
