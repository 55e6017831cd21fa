/*
 * Shows tariff cards from a list, using one set of policy details for every card. setTariffs
 * replaces the list and refreshes every row. setPolicyInfo stores the policy number, the clickable
 * flag and the company name but does not notify the list, so rows only pick them up the next time
 * they are bound. Card taps go to one listener and policy-number taps to another.
 */
package de.quaneza.mobile.main.profile

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.ProfileTariff

class ProfileTariffAdapter(
        private val onProfileCardClick: OnProfileCardClickListener,
        private val onInsuranceClick: OnInsuranceClickListener
) : RecyclerView.Adapter<ProfileTariffViewHolder>() {

    private val tariffs = mutableListOf<ProfileTariff>()
    /**
     * These stay empty and false until setPolicyInfo is called.
     */
    private var policyNumber: String = ""
    private var clickable: Boolean = false
    private var companyName: String = ""

    init {
        setHasStableIds(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ProfileTariffViewHolder, position: Int) {
        holder.bind(tariffs[position], clickable, policyNumber, companyName)

        // clickable is read when the tap happens, so an unclickable state set later also blocks
        // taps on rows that are already bound.
        holder.cardContainer.setOnClickListener {
            if (clickable) {
                onProfileCardClick.onClick(tariffs[position])
            }
        }

        // The policy-number tap is forwarded whether or not the cards are clickable.
        holder.cardNumberValue.setOnClickListener { onInsuranceClick.onClick(policyNumber) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileTariffViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_tariff_card, parent, false)
        return ProfileTariffViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tariffs.size
    }

    fun setTariffs(tariffList: List<ProfileTariff>) {
        this.tariffs.clear()
        this.tariffs.addAll(tariffList)
        notifyDataSetChanged()
    }

    fun setPolicyInfo(policyNumber: String, clickable: Boolean, companyName: String) {
        this.policyNumber = policyNumber
        this.clickable = clickable
        this.companyName = companyName
    }

    override fun getItemId(position: Int): Long {
        // Derived from the tariff id's hashCode, so the same tariff keeps the same item id across
        // setTariffs calls.
        return tariffs[position].id.hashCode().toLong()
    }

    fun interface OnProfileCardClickListener {
        fun onClick(tariff: ProfileTariff)
    }

    fun interface OnInsuranceClickListener {
        fun onClick(policyNumber: String)
    }
}
