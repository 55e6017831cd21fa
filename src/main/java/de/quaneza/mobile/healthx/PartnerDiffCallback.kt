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
   * Contents are compared by identifier as well, so any item whose identifier is unchanged counts
   * as unchanged. Other field changes do not trigger a rebind through the diff.
   */
  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
      oldList[oldItemPosition].identifier == newList[newItemPosition].identifier
}
