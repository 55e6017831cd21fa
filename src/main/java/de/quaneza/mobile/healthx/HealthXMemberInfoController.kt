/*
 * Renders the member screen: a survey list with this year's reward total and deadline dates, a
 * partner list or a static fallback, an FAQ link, static rewards and imprint text. Two view models
 * emit state streams, and onViewCreated binds the views, installs adapters, subscribes and only
 * then starts both loads. Both streams share one progress bar and one error view, and an ERROR
 * from either offers a retry that reloads both. The toolbar menu button is inflated in
 * onCreateView, set in onAttach and cleared in onDetach, while the parent's confetti sensors start
 * and stop alongside.
 */
package de.quaneza.mobile.healthx

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.PartnerCtaOpenEvent
import de.quaneza.mobile.data.healthx.DealTypeResolver
import de.quaneza.mobile.data.healthx.HealthXPartner
import de.quaneza.mobile.data.healthx.PartnersStateInteractor
import de.quaneza.mobile.data.healthx.PartnersViewModel
import de.quaneza.mobile.data.healthx.SurveysViewModel
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.lastDayOfMonth
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.support.ConfettiController
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.dates.SurveySectionFormatter
import de.quaneza.mobile.deeplinks.util.applyClickSpan
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.ErrorView
import de.quaneza.mobile.widget.OttoRecyclerView
import java.util.Calendar

internal class HealthXMemberInfoController(data: Bundle?) : TitledLayoutController(data, R.layout.health_x_member_info_controller),
	PartnerListener, ItemSelectListener {

	@Suppress("Unused")
	constructor(): this(null)

	private lateinit var rvSurveys: OttoRecyclerView
	private lateinit var partnersRecyclerView: RecyclerView
	private lateinit var tvFaq: TextView
	private lateinit var rewardsList: HealthXRewardsList
	private lateinit var tvImpressum: TextView
	private lateinit var healthXProgressBar: ProgressBar
	private lateinit var staticPartnersView: View
	private lateinit var healthXErrorMessage: ErrorView
	private lateinit var tvTotal: TextView
	private lateinit var tvTotalLabel: TextView
	private lateinit var tvSubmitDateValue: TextView
	private lateinit var tvReimburseDateValue: TextView
	private lateinit var menuButton: View

	override val trackingName = "health_x_member"

	/**
	 * Both view models are created lazily on first access, which happens at the latest when
	 * createViewModels hands them to the base class.
	 */
	private val viewModel by lazy {
		PartnersViewModel(PartnersStateInteractor(FeatureFlags, ServiceLocator2.provideHealthXInteractor()))
	}
	private val participationViewModel by lazy {
		SurveysViewModel(ServiceLocator2.provideHealthXInteractor())
	}

	/**
	 * Subscriptions join destroyViewDisposables so they end with the view, and they must start
	 * after the views are bound because both handlers touch them at once.
	 */
	private fun observeViewModels() {
		val viewModelDisposable = viewModel.observeState()
			.subscribe(::onMemberStateChanged)

		viewModelDisposable addTo destroyViewDisposables

		val participationViewModelDisposable = participationViewModel.observeState()
			.subscribe(::onParticipationChanged)

		participationViewModelDisposable addTo destroyViewDisposables
	}

	/**
	 * Progress visibility reflects whichever stream emitted last, so a non-loading partner state
	 * hides the bar even while surveys are still loading.
	 */
	private fun onMemberStateChanged(partners: PartnersViewModel.PartnersState) {
		val isLoading = partners.state == PartnersViewModel.PartnersStatus.LOADING
		healthXProgressBar.setVisible(isLoading)

		// Any status not matched here leaves both partner views as they are.
		when (partners.state) {
			PartnersViewModel.PartnersStatus.DISABLED -> {
				partnersRecyclerView.hide()
				staticPartnersView.show()
			}
			PartnersViewModel.PartnersStatus.SUCCESS -> {
				partnersRecyclerView.show()
				staticPartnersView.hide()

				(partnersRecyclerView.adapter as PartnerAdapter).updatePartners(partners.partners)
			}
			PartnersViewModel.PartnersStatus.ERROR -> showErrorWithRetry()
			else -> { }
		}

		// An ERROR keeps the message, and LOADING keeps it too, so a retry's error stays visible
		// until real data or DISABLED arrives.
		if (!isLoading && partners.state != PartnersViewModel.PartnersStatus.ERROR) {
			healthXErrorMessage.hide()
		}
	}

	private fun onParticipationChanged(partners: SurveysViewModel.SurveysState) {
		val isLoading = partners.status == SurveysViewModel.SurveysStatus.LOADING
		healthXProgressBar.setVisible(isLoading)

		(rvSurveys.adapter as SurveyAdapter).setItems(partners.items)

		tvTotal.text = partners.totalReward.toString()

		when (partners.status) {
			// Any finished non-error survey state clears the error view, even one shown for a
			// failing partner stream.
			SurveysViewModel.SurveysStatus.ERROR -> showErrorWithRetry()
			else -> { if (!isLoading) healthXErrorMessage.hide() }
		}
	}

	/**
	 * Null when there is no parent controller.
	 */
	private fun getPresenterOrNull(): ConfettiController? =
		requirePresenter()?.makeItRainManager

	/**
	 * A null parent yields null, but a parent of any other type throws ClassCastException.
	 */
	private fun requirePresenter() = parentController as HealthXController?

	private fun showErrorWithRetry() =
		healthXErrorMessage.showMessageResWithAction(R.string.App_Error) { retryLoad(it) }

	/**
	 * Both view models reload whichever stream failed, and the tapped view is ignored.
	 */
	private fun retryLoad(view: View) {
		viewModel.load()
		participationViewModel.load()
	}

	/**
	 * The analytics event is sent for every selection, but only signup-link and discount-code
	 * deals open a URL; other deal types are just tracked.
	 */
	override fun onPartnerSelected(partner: HealthXPartner) {
		this.sendEvent(PartnerCtaOpenEvent(partner.identifier))

		when (DealTypeResolver(partner).dealType()) {
			DealTypeResolver.DealType.SIGNUP_LINK,
			DealTypeResolver.DealType.DISCOUNT_CODE ->
				Navigator.openUrl(controllerContext, partner.deal.callToActionUrl)
			else -> { }
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, data: Bundle?): View {
		return super.onCreateView(inflater, container, data).also {
			// The toolbar may be null, and inflating with it as parent only supplies layout
			// parameters.
			val toolbar = getOwnerScreen()?.getToolbar()

			// Inflated with attachToRoot false. onAttach attaches it to the toolbar and
			// onDetach clears it.
			menuButton = inflater.inflate(R.layout.health_x_member_toolbar_menu, toolbar, false)
			menuButton.setOnClickListener(::onMenuClicked)
			TooltipCompat.setTooltipText(menuButton, menuButton.contentDescription)
		}
	}

	override fun onAttach(view: View) {
		super.onAttach(view)
		val context = view.context

		setToolbarLogo(context, R.drawable.ic_health_x_toolbar_logo)

		// Sensors start on each attach and stop in onDetach, keeping them paired.
		getPresenterOrNull()?.startSensors()

		getOwnerScreen()?.getToolbar()?.setMenu(menuButton)
	}

	override fun onViewCreated(view: View, context: Context) {
		super.onViewCreated(view, context)

		rvSurveys = view.findViewById(R.id.rvSurveys)
		partnersRecyclerView = view.findViewById(R.id.partnersRecyclerView)
		tvFaq = view.findViewById(R.id.tvFaq)
		rewardsList = view.findViewById(R.id.rewardsList)
		tvImpressum = view.findViewById(R.id.tvImpressum)
		healthXProgressBar = view.findViewById(R.id.healthXProgressBar)
		staticPartnersView = view.findViewById(R.id.staticPartnersView)
		healthXErrorMessage = view.findViewById(R.id.healthXErrorMessage)

		tvTotal = view.findViewById(R.id.tvTotal)
		tvTotalLabel = view.findViewById(R.id.tvTotalLabel)
		tvSubmitDateValue = view.findViewById(R.id.tvSubmitDateValue)
		tvReimburseDateValue = view.findViewById(R.id.tvReimburseDateValue)

		val dateFormatter = ServiceLocator2.provideLanguageSettings(context)
			.let { RelativeDateFormatter.dayShortMonthYear(it) }

		// If the current year is Y, the label shows Y, the submit date is the last day of December
		// Y and the reimburse date the last day of January Y+1.
		val currentYear = Calendar.getInstance().get(Calendar.YEAR)
		val nextYear = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }.get(Calendar.YEAR)
		val submitDate = lastDayOfMonth(Calendar.DECEMBER, currentYear)
		val reimburseDate = lastDayOfMonth(Calendar.JANUARY, nextYear)

		tvTotalLabel.text = context.getString(R.string.HealthX_Member_Survey_Total_Label, currentYear)
		tvSubmitDateValue.text = dateFormatter.format(submitDate)
		tvReimburseDateValue.text = dateFormatter.format(reimburseDate)

		rvSurveys.adapter = SurveyAdapter(
			SurveySectionFormatter(context),
			dateFormatter
		)

		partnersRecyclerView.adapter = PartnerAdapter(this)

		// The placeholder text is inserted into the label and then located again by
		// applyClickSpan, which makes just that part call showFaq.
		val faqLinkPlaceholder = context.getString(R.string.HealthX_Member_FAQ_Link)
		val faqTitle = context.getString(R.string.HealthX_Member_FAQ_Label, faqLinkPlaceholder)

		// Without this movement method the click span on the FAQ text would not receive taps.
		tvFaq.movementMethod = LinkMovementMethod.getInstance()

		tvFaq.text = SpannableString(faqTitle).applyClickSpan(
			faqLinkPlaceholder,
			{ requirePresenter()?.showFaq() })

		rewardsList.setupStaticRewards(this)

		requirePresenter()?.bindImpressumText(tvImpressum)

		// Observers are attached before load is called so that the first emissions after loading
		// reach the views.
		observeViewModels()

		viewModel.load()
		participationViewModel.load()
	}

	override fun onItemSelected(position: Int) {
		requirePresenter()?.showWebPage(position)
	}

	override fun onDestroyView(view: View) {
		super.onDestroyView(view)

		// This pairs with the stopSensors call in onDetach, releasing the parent's confetti
		// controller when the view is torn down.
		getPresenterOrNull()?.release()
	}

	override fun onDetach(view: View) {
		super.onDetach(view)

		// Removes the menu button set in onAttach.
		getOwnerScreen()?.getToolbar()?.clearMenu()

		getPresenterOrNull()?.stopSensors()
	}

	override fun isToolbarHidden() = true

	/**
	 * Returning both view models here forces their lazy creation.
	 */
	override fun createViewModels(): List<LegacyView> = listOf(viewModel, participationViewModel)

	private fun onMenuClicked(view: View) {
		requirePresenter()?.showHowTo()
	}
}
