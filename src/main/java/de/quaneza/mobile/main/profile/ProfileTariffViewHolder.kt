/*
 * Binds a tariff card: the tariff label, a gradient built from the tariff icon's two colors, the
 * remote icon with a placeholder, a bottom label and the policy number. Premium tariffs get a
 * premium text with an end drawable on the bottom label; otherwise the label gets the company
 * name, if there is one.
 */
package de.quaneza.mobile.main.profile

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.profile.ProfileTariff
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.support.ImageLoader
import de.quaneza.mobile.widget.DrawableTextView

class ProfileTariffViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var profileCard: CardView = view.findViewById(R.id.profileCard)

    private var tariffValue: TextView = view.findViewById(R.id.cardTariffValue)
    var cardContainer: ViewGroup = view.findViewById(R.id.profileCardContainer)
    private var tariffIcon: ImageView = view.findViewById(R.id.cardTariffIcon)
    private var bottomLabel: DrawableTextView = view.findViewById(R.id.bottomLabel)
    var cardNumberValue: TextView = view.findViewById(R.id.cardNumberValue)

    fun bind(tariff: ProfileTariff, isPremium: Boolean, policyNumber: String, companyName: String) {

        // Color.parseColor throws IllegalArgumentException for strings it can't parse; trim only
        // strips surrounding whitespace first.
        val primaryColor = Color.parseColor(tariff.icon.primaryColor.trim())
        val secondaryColor = Color.parseColor(tariff.icon.secondaryColor.trim())

        tariffValue.text = tariff.label
        cardContainer.background = ImageLoader.createGradient(primaryColor, secondaryColor)

        ImageLoader.load(tariffIcon, R.drawable.ic_tariff_placeholder, tariff.icon.url)

        @DrawableRes var iconRes = 0

        when {
            isPremium -> {
                bottomLabel.setText(R.string.Profile_TariffPremium)
                iconRes = R.drawable.ic_tariff_detail
            }
            // If neither branch matches, the label's text is not reset, so a reused holder keeps
            // its old text.
            companyName.isNotEmpty() -> bottomLabel.text = companyName
        }

        // The argument equals isPremium || companyName.isNotEmpty(), so a non-premium tariff with
        // an empty name gives false.
        bottomLabel.setVisible(!(!isPremium && companyName.isEmpty()))
        // iconRes stays 0 unless the tariff is premium, so non-premium cards pass 0 as the end
        // drawable.
        bottomLabel.setCompoundDrawablesRelativeWithIntrinsicBoundsLollipopSafe(drawableResRight = iconRes)

        profileCard.show()
        cardNumberValue.text = if (TextUtils.isEmpty(policyNumber)) "-" else policyNumber
    }
}
