/*
 * Common base type that lets FaqActionsAdapter hold both its answer row and its action rows.
 */
package de.quaneza.mobile.main.profile.faq

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal abstract class FaqViewHolder(view: View) : RecyclerView.ViewHolder(view)
