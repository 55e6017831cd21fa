/*
 * Shows partners as expandable rows, with at most one expanded at a time. The adapter keeps
 * selectedPosition alongside the partner list. A tap notifies the changed rows with a Boolean
 * payload, so the payload bind animates the arrow and expands or collapses the deal section
 * instead of rebinding the whole row. A full bind sets the arrow and the expansion statically for
 * the current selection. updatePartners diffs the old list against the new one and carries the
 * selection over to the new positions.
 */
package de.quaneza.mobile.healthx

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthx.HealthXPartner
import de.quaneza.mobile.support.ImageLoader
import net.cachapa.expandablelayout.ExpandableLayout

class PartnerAdapter(val listener: PartnerListener) : RecyclerView.Adapter<PartnerAdapter.PartnerViewHolder>() {
  private val partners = ArrayList<HealthXPartner>()
  /**
   * Holds -1 when no row is selected. This matches RecyclerView.NO_POSITION, so
   * convertOldPositionToNew clears the selection when the selected partner is removed.
   */
  private var selectedPosition = -1

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnerViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.health_x_partner_item, parent, false)
    return PartnerViewHolder(view)
  }

  override fun getItemCount() = partners.size

  override fun onBindViewHolder(holder: PartnerViewHolder, position: Int) {
    val partner = partners[position]

    // Toggles the selection and refreshes the new and the previously selected row with a payload.
    holder.itemView.setOnClickListener {
      val position = holder.adapterPosition
      if (position == RecyclerView.NO_POSITION) return@setOnClickListener
      val lastSelected = selectedPosition
      selectedPosition = if (lastSelected == position) -1 else position
      val selected = selectedPosition == position

      notifyItemChanged(position, selected)
      if (lastSelected != -1) {
        notifyItemChanged(lastSelected, false)
      }
    }

    holder.bind(partner, selectedPosition == position)
  }

  /**
   * An empty payload list means a full rebind, which super routes to the two-argument overload.
   * Otherwise only the first payload is read, and it must be the Boolean sent by the click
   * handler.
   */
  override fun onBindViewHolder(holder: PartnerViewHolder, position: Int, payloads: MutableList<Any>) {
    val partner = partners[position]

    if (payloads.isEmpty()) {
      super.onBindViewHolder(holder, position, payloads)
    } else {
      val selected = payloads[0] as Boolean

      holder.expandedContainer.isActivated = selected
      holder.itemView.isActivated = selected

      animateIcon(holder, selected)
      holder.updateDeal(selected, partner)
    }
  }

  fun updatePartners(newItems: List<HealthXPartner>) {
    // The callback holds the live partners list, so the diff must be computed before the list is
    // cleared below.
    val diffResult = DiffUtil.calculateDiff(PartnerDiffCallback(partners, newItems))
    if (selectedPosition != -1) {
      // Remaps the selection so that the same partner stays expanded when rows move.
      selectedPosition = diffResult.convertOldPositionToNew(selectedPosition)
    }
    partners.clear()
    partners.addAll(newItems)
    diffResult.dispatchUpdatesTo(this)
  }

  /**
   * Plays the arrow drawable that is currently set, then swaps in the one for the new state, so
   * the next tap animates in reverse. The cast relies on bind or an earlier animation having set
   * an AnimatedVectorDrawableCompat.
   */
  private fun animateIcon(holder: PartnerViewHolder, selected: Boolean) {
    val seeMoreIcon = holder.seeMoreIcon
    val show = seeMoreIcon.drawable as AnimatedVectorDrawableCompat
    show.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
      override fun onAnimationEnd(drawable: Drawable?) {
        // Removes the callback after it runs once, so later starts of this drawable do not swap
        // the icon again.
        show.clearAnimationCallbacks()
        val drawableId = if (selected) R.drawable.avd_health_x_show_less else R.drawable.avd_health_x_show_more
        seeMoreIcon.setImageDrawable(AnimatedVectorDrawableCompat.create(holder.itemView.context, drawableId))
      }
    })
    show.start()
  }

  inner class PartnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val iconView: ImageView = view.findViewById(R.id.partnerIcon)
    private val nameView: TextView = view.findViewById(R.id.partnerName)
    private val typeView: TextView = view.findViewById(R.id.partnerType)
    /**
     * Exposed, like expandedContainer, because the adapter's payload path changes these views
     * directly.
     */
    val seeMoreIcon: ImageView = view.findViewById(R.id.partnerSeeMore)
    val expandedContainer: ExpandableLayout = view.findViewById(R.id.expandedContainer)
    private val dealOfferView: TextView = view.findViewById(R.id.partnerDealOffer)
    private val dealDescView: TextView = view.findViewById(R.id.partnerDealDesc)
    private val dealCtaView: TextView = view.findViewById(R.id.partnerDealCta)
    private val disclaimerView: TextView = view.findViewById(R.id.partnerDisclaimer)

    fun bind(partner: HealthXPartner, selected: Boolean) {
      val context = itemView.context
      ImageLoader.loadImage(iconView, R.drawable.ic_health_x_item_rounded_square, partner.icon)
      nameView.text = partner.name
      typeView.text = partner.category


      if (selected) {
        // A full bind shows the end state without animating.
        seeMoreIcon.setImageDrawable(AnimatedVectorDrawableCompat.create(context, R.drawable.avd_health_x_show_less))
      } else {
        seeMoreIcon.setImageDrawable(AnimatedVectorDrawableCompat.create(context, R.drawable.avd_health_x_show_more))
      }

      updateDeal(selected, partner)
    }

    /**
     * Deal text and the call-to-action listener are filled in only when the row expands. A
     * collapsing row keeps its previous content while it animates closed.
     */
    fun updateDeal(selected: Boolean, partner: HealthXPartner) {
      val context = itemView.context

      if (selected) {
        expandedContainer.expand()

        val deal = partner.deal
        dealOfferView.text = deal.title
        dealDescView.text = deal.description
        dealCtaView.text = deal.callToActionLabel

        disclaimerView.text = context.getString(R.string.HealthX_Member_Partner_Disclaimer, partner.name)

        // The listener captures the partner given here, so tapping reports that partner even if
        // the rows shift.
        dealCtaView.setOnClickListener { listener.onPartnerSelected(partner) }
      } else {
        expandedContainer.collapse()
      }
    }
  }
}
