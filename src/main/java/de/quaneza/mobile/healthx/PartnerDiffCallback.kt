package de.quaneza.mobile.healthx

import androidx.recyclerview.widget.DiffUtil
import de.quaneza.mobile.data.healthx.HealthXPartner

internal class PartnerDiffCallback(
    private val oldList: List<HealthXPartner>,
    private val newList: List<HealthXPartner>) : DiffUtil.Callback() {
  override fun getOldListSize() = oldList.size

  override fun getNewListSize() = newList.size

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
      oldList[oldItemPosition].identifier == newList[newItemPosition].identifier

  /**
   * HealthXPartner has no equals of its own, so only the same instance counts as unchanged; a
   * partner from a new fetch is rebound.
   */
  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
      oldList[oldItemPosition] == newList[newItemPosition]
}
