/*
 * Shows a bottom-sheet dialog that lists actions available to the user and opens the chosen one as
 * a deep-link URL. While the sheet is started, it subscribes to a FeatureSupportViewModel and
 * switches between a progress view, an error view with retry, and the loaded action list. A Loaded
 * state is turned into SheetAction rows, one per recognised feature plus a trailing benefits
 * entry, and handed to the adapter. Tapping a row dismisses the sheet before navigating. The view
 * model is built lazily through PresenterFactory on first use.
 */
package de.quaneza.mobile.widget.bottomnavigation

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.main2.FeatureSupportViewModel
import de.quaneza.mobile.main2.FeatureSupportViewModel.FeatureSupportState
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.data.appointment.AppointmentAvailabilityUseCase
import de.quaneza.mobile.data.chat.LoggedInStateProvider
import de.quaneza.mobile.data.chat.VideoConsultationSupport
import de.quaneza.mobile.data.documents.UploadEligibility
import de.quaneza.mobile.data.profile.ProfileFeature
import de.quaneza.mobile.data.profile.ProfileFeaturesUseCase
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplink.DeepLinks
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import io.reactivex.disposables.Disposable

/**
 * Inflation uses a null root because the dialog has no parent view at construction time.
 */
@SuppressLint("InflateParams")
class ActionSheet(context: Context) : TrackedBottomSheetDialog(context) {
    
    private val actionList: RecyclerView
    private val progressBar: View
    private val errorContainer: View
    private val signupButton: Button
    
    /**
     * Non-null only between onStart and onStop.
     */
    private var subscription: Disposable? = null
    
    /**
     * Each sheet builds its own view model on first access. That happens in onStart or on a retry
     * tap, not in the constructor.
     */
    private val presenterLazy: Lazy<FeatureSupportViewModel> = lazy(PresenterFactory)
    private val presenter: FeatureSupportViewModel
        get() = presenterLazy.value
    
    private val adapter: ActionSheetAdapter
    
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.bottomnavigation_action_sheet, null, false)
        
        actionList = view.findViewById(R.id.actionList)
        progressBar = view.findViewById(R.id.actionProgressBar)
        errorContainer = view.findViewById(R.id.sheetErrorContainer)
        // Retry only reloads. The resulting state reaches the views through the subscription
        // opened in onStart.
        errorContainer.findViewById<View>(R.id.errorRetry).setOnClickListener { presenter.loadFeatures() }
        signupButton = view.findViewById(R.id.actionSignupButton)
        signupButton.setOnClickListener { Navigator.openCalculatePremium(it.context) }
        
        // The sheet is dismissed before the URL is opened, so it does not remain above the opened
        // screen.
        adapter = ActionSheetAdapter { action ->
            dismiss()
            Navigator.openUrl(context, action.action)
        }
        actionList.adapter = adapter
        
        setContentView(view)
    }
    
    override fun onStart() {
        super.onStart()
        // A new list is built on every Loaded state and replaces the adapter contents wholesale.
        subscription = presenter.getFeatures().subscribe { state ->
            when (state) {
                is FeatureSupportState.Loading -> {
                    progressBar.show()
                    errorContainer.hide()
                }
                is FeatureSupportState.Failed -> {
                    progressBar.hide()
                    errorContainer.show()
                }
                is FeatureSupportState.Loaded -> {
                    progressBar.hide()
                    val actions = mutableListOf<SheetAction>()
                    addFeatureActions(actions, state.features)
                    signupButton.setVisible(state.showSignup)
                    adapter.setActions(actions)
                }
            }
        }
        // Loading is requested after the subscription is in place.
        presenter.loadFeatures()
    }
    
    override fun onStop() {
        // The subscription is disposed before super.onStop and then cleared, so the next onStart
        // subscribes afresh.
        subscription?.dispose()
        subscription = null
        super.onStop()
    }
    
    /**
     * Features map to rows in list order, and unrecognised features are skipped. A duplicate
     * feature yields a duplicate row.
     */
    private fun addFeatureActions(actions: MutableList<SheetAction>, features: List<ProfileFeature>) {
        features.forEach { feature ->
            when (feature) {
                ProfileFeature.FEATURE_UPLOAD_DOCUMENT -> actions += SheetAction(
                        R.drawable.ic_sheet_upload,
                        R.string.Action_DocumentUpload,
                        DeepLinks.scanDocumentUrl(context)
                )
                ProfileFeature.FEATURE_BOOK_APPOINTMENT -> actions += SheetAction(
                        R.drawable.ic_sheet_appointment,
                        R.string.Action_AppointmentBooking,
                        DeepLinks.appointmentUrl(context, null, null)
                )
                ProfileFeature.FEATURE_START_CHAT -> actions += SheetAction(
                        R.drawable.ic_chat_write,
                        R.string.Action_StartChat,
                        DeepLinks.newChatUrl(context)
                )
                ProfileFeature.FEATURE_VIDEO_CONSULTATION -> actions += SheetAction(
                        R.drawable.ic_chat_video,
                        R.string.Action_VideoConsultation,
                        DeepLinks.videoConsultationUrl(context)
                )
                else -> {}
            }
        }
        // Always appended last. Even an empty feature list leaves one row.
        actions += SheetAction(
                R.drawable.ic_sheet_benefits,
                R.string.Action_TariffBenefits,
                DeepLinks.benefitsUrl(context)
        )
    }
    
    /**
     * Holds an icon resource, a title resource and the deep-link URL opened on tap.
     */
    class SheetAction(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int, val action: String)
    
    private class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        
        private val iconView = itemView.findViewById<ImageView>(R.id.actionIcon)
        private val nameView = itemView.findViewById<TextView>(R.id.actionName)
        
        fun bind(navigationAction: SheetAction) {
            iconView.setImageResource(navigationAction.iconRes)
            nameView.setText(navigationAction.titleRes)
        }
    }
    
    private class ActionSheetAdapter(val listener: (SheetAction) -> Unit) : RecyclerView.Adapter<ActionViewHolder>() {
        private val actions = mutableListOf<SheetAction>()
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.bottomnavigation_action_sheet_item, parent, false)
            return ActionViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            val action = actions[position]
            holder.bind(action)
            // Each bind captures the action for that position, so a recycled holder gets a fresh
            // listener.
            holder.itemView.setOnClickListener { listener.invoke(action) }
        }
        
        /**
         * Replaces the whole list and refreshes every row, with no diffing.
         */
        fun setActions(newActions: List<SheetAction>) {
            actions.clear()
            actions += newActions
            notifyDataSetChanged()
        }
        
        override fun getItemCount(): Int = actions.size
    }
    
    /**
     * Each call creates a new ServiceLocator and wires the profile, upload, login, appointment and
     * video-consultation dependencies into a ProfileFeaturesUseCase. That use case is combined
     * with the auth manager from ServiceLocator2.
     */
    private object PresenterFactory : () -> FeatureSupportViewModel {
        override fun invoke(): FeatureSupportViewModel {
            val locator = ServiceLocator()
            val profileRepository = locator.getProfileInteractor()
            val uploadEligibility = UploadEligibility(
                    profileRepository = locator.getProfileInteractor(),
                    authInteractor = locator.getAuthInteractor()
            )
            val loginStateProvider = LoggedInStateProvider(locator)
            val schedulers = DefaultSchedulers()
            val availabilityUseCase = AppointmentAvailabilityUseCase(locator, schedulers, FeatureFlags)
            val videoConsultSupport = VideoConsultationSupport(locator)
            val profileFeaturesUseCase = ProfileFeaturesUseCase(
                    profileRepository,
                    uploadEligibility,
                    loginStateProvider,
                    availabilityUseCase,
                    videoConsultSupport
            )
            val authManager = ServiceLocator2.getAuthManager()
            return FeatureSupportViewModel(profileFeaturesUseCase, authManager)
        }
    }
    
}
