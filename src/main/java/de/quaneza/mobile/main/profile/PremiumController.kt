/*
 * Shows the premiums for a tariff as a stack of inflated cards. The view model is created lazily
 * from the tariff id in the arguments. onViewCreated binds the containers and then subscribes to
 * its state stream before asking for a non-forced load. Loading toggles the busy state, and an
 * error logs the throwable and offers a retry that forces a reload. A loaded state rebuilds one
 * card per premium, each holding one line per tariff, and adds a total card when there is more
 * than one premium.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.common.Money
import de.quaneza.mobile.data.profile.ProfileTariff
import de.quaneza.mobile.data.tariff.TariffPremium
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.presentation.premium.PremiumViewModel
import de.quaneza.mobile.presentation.premium.PremiumViewModel.PremiumViewState.Loading
import de.quaneza.mobile.presentation.premium.PremiumViewModel.PremiumViewState.PremiumError
import de.quaneza.mobile.presentation.premium.PremiumViewModel.PremiumViewState.PremiumLoaded
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.ImageLoader
import io.reactivex.disposables.Disposable

class PremiumController(args: Bundle? = Bundle()) : ProfileDetailController(args) {

    /**
     * The factory gets the tariff id stored under KEY_FIRST_TARIFF_ID, or an empty string when
     * that key is absent.
     */
    private val viewModel: PremiumViewModel by viewModelFor {
        ServiceLocator3.tariffDetailViewModelFactory(
            tariffId = args!!.getString(KEY_FIRST_TARIFF_ID, "")
        )
    }
    /**
     * Holds the current state subscription so that observeViewModel can dispose it before
     * subscribing again. Otherwise each new view would add another subscriber.
     */
    private var subscription: Disposable? = null

    private lateinit var premiumsContainer: ViewGroup
    private lateinit var freemiumDisclaimer: View

    override fun getSubmitTitleResId(): Int
        = R.string.Profile_TariffPremium

    override val trackingName: String =
        "premium"

    /**
     * Returns false here. Loading starts instead from observeViewModel, through loadPremiums(force
     * = false).
     */
    override fun shouldLoadOnCreate(): Boolean
        = false

    override fun isToolbarHidden(): Boolean
        = true

    /**
     * Keeps only the tariff id in the bundle. This is the value the view model factory reads back.
     */
    constructor(tariff: ProfileTariff) : this(
        BundleBuilder().putString(KEY_FIRST_TARIFF_ID, tariff.id).bundle
    )

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.profile_premium_controller, container, false)
    }

    override fun onViewCreated(view: View, context: Context) {
        premiumsContainer = view.findViewById(R.id.premiumsContainer)
        freemiumDisclaimer = view.findViewById(R.id.freemiumDisclaimer)

        observeViewModel()
    }

    private fun observeViewModel() {
        subscription?.dispose()
        subscription = viewModel.state.subscribe { state ->
            if (state is Loading) {
                setLoading(true)
            } else if (state is PremiumLoaded) {
                setLoading(false)
                freemiumDisclaimer.setVisible(state.showDisclaimer)
                showPremiums(state.tariffPremiums)
            } else if (state is PremiumError) {
                DebugLog.logException(state.throwable)
                setLoading(false)
                // The retry passes force = true, while the initial load at the end of
                // observeViewModel passes false.
                showErrorRetry(View.OnClickListener { viewModel.loadPremiums(force = true) })
            }
        }
        // This is called after subscribing, so the states the load produces reach the handler
        // above.
        viewModel.loadPremiums(force = false)
    }

    private fun showPremiums(tariffPremiums: List<TariffPremium>) {
        val inflater = LayoutInflater.from(activity)
        // Clearing first means each loaded state replaces the cards instead of adding a second
        // set.
        premiumsContainer.removeAllViews()

        // Sums the raw amount values as an Int. For example, premiums of 1500 and 2500 give 4000,
        // which is shown as Money(4000).
        var total = 0

        for (tariffPremium in tariffPremiums) {
            addPremiumCard(inflater, premiumsContainer, tariffPremium)
            total += tariffPremium.premium.amount.value
        }

        // The total card appears only for two or more premiums. A single card already shows its
        // own amount, and an empty list leaves the container empty.
        if (tariffPremiums.size > 1) {
            val view = inflater.inflate(R.layout.profile_premium_total_card, premiumsContainer, false)
            val totalValue: TextView = view.findViewById(R.id.totalValue)
            totalValue.text = Money(total).toString()

            premiumsContainer.addView(view)
        }
    }

    private fun addPremiumCard(
        inflater: LayoutInflater,
        parent: ViewGroup,
        tariffPremium: TariffPremium
    ) {
        // The card is inflated without attaching, filled in, and added to parent only at the end.
        val view = inflater.inflate(R.layout.profile_premium_card, premiumsContainer, false)
        val tariffIcon: ImageView = view.findViewById(R.id.tariffIcon)
        val title: TextView = view.findViewById(R.id.title)
        val name: TextView = view.findViewById(R.id.name)
        val premiumTotalValue: TextView = view.findViewById(R.id.premiumTotalValue)
        val cardContainer: ViewGroup = view.findViewById(R.id.cardContainer)

        ImageLoader.load(
            imageView = tariffIcon,
            placeholderResId = R.drawable.ic_tariff_placeholder,
            imageUrl = tariffPremium.premium.iconUrl
        )

        title.setText(tariffPremium.premium.name)
        name.setText(tariffPremium.person.displayName)
        premiumTotalValue.setText(tariffPremium.premium.amount.toString())

        // Adds one line item for each tariff the premium covers, placed inside the card's own
        // container.
        for (tariff in tariffPremium.premium.tariffs) {
            addPremiumTariffItem(inflater, cardContainer, tariff)
        }

        parent.addView(view)
    }

    private fun addPremiumTariffItem(
        inflater: LayoutInflater,
        parent: ViewGroup,
        tariff: TariffPremium.Premium.TariffData
    ) {
        // Inflated against parent without attaching, then added once its two texts are set.
        val view = inflater.inflate(R.layout.profile_premium_card_item, parent, false)
        val description: TextView = view.findViewById(R.id.description)
        val value: TextView = view.findViewById(R.id.value)

        description.setText(tariff.name)
        value.setText(tariff.premium.toString())

        parent.addView(view)
    }

    companion object {
        const val KEY_FIRST_TARIFF_ID = "tariff_id"
    }
}
