/*
 * Runs a step-by-step appointment booking flow. It subscribes to AppointmentViewModel's state
 * subject and, for each emitted step, does one of three things: pushes the matching child
 * controller onto a child router, opens a bottom-sheet dialog, or shows an alert that ends the
 * activity. Child screens report their choices through the AppointmentNavigator callbacks, and
 * most of these send an analytics event before handing the result to the view model, which then
 * emits the next step. Steps flagged as coming from an edit are wrapped in an
 * AppointmentEditController on the parent router instead. View model and BookingStateRegistry
 * state are saved to and restored from the instance-state bundle.
 */
package de.quaneza.mobile.appointment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.transition.TransitionManager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.analytics.events.BookingFinishEvent
import de.quaneza.mobile.analytics.events.BookingFreeTextEvent
import de.quaneza.mobile.analytics.events.BookingPopupCloseEvent
import de.quaneza.mobile.analytics.events.BookingPrimaryDoctorPrincipleEvent
import de.quaneza.mobile.analytics.events.BookingTimeEvent
import de.quaneza.mobile.analytics.events.DoctorSavedEvent
import de.quaneza.mobile.analytics.events.DoctorSelectionEvent
import de.quaneza.mobile.analytics.events.DoctorSpecialtyEvent
import de.quaneza.mobile.analytics.events.ReasonSelectionEvent
import de.quaneza.mobile.data.appointment.AppointmentDateSelection
import de.quaneza.mobile.data.appointment.AppointmentDraft
import de.quaneza.mobile.data.appointment.AppointmentReasonViewModel
import de.quaneza.mobile.data.appointment.AppointmentAnyDoctorDataViewModel as AppointmentAnyDoctorViewModel
import de.quaneza.mobile.data.appointment.AppointmentSpecificDoctorDataViewModel
import de.quaneza.mobile.data.appointment.AppointmentSummary
import de.quaneza.mobile.data.appointment.AppointmentViewModel
import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep as State
import de.quaneza.mobile.data.appointment.AppointmentViewModel.ViewModelState
import de.quaneza.mobile.data.appointment.BookingStateRegistry
import de.quaneza.mobile.data.appointment.DoctorTypeChecker
import de.quaneza.mobile.data.appointment.ExtraInfoViewModel
import de.quaneza.mobile.data.appointment.LastDoctorViewModel
import de.quaneza.mobile.data.appointment.SpecialtyViewModel
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.deeplinks.util.getSerializableValue
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.sendEvent
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.di.ServiceLocator
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.documents.upload.PrimaryDoctorConfirmDialog
import de.quaneza.mobile.main.profile.ProfileSelectorListener
import de.quaneza.mobile.main.profile.selector.ProfileSelectorSheet
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.widget.MessageView
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import de.quaneza.mobile.widget.ViewModelController
import de.quaneza.ui.toolbar.OttoToolbar
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import java.io.Serializable

/**
 * appointmentData is an optional summary handed to the view model; its reasonText is also passed
 * to the doctor preference screen.
 */
class AppointmentController(
        private val appointmentData: AppointmentSummary? = null,
        bundle: Bundle? = null
) : ViewModelController(bundle, R.layout.appointment_controller), AppointmentNavigator, BookingStateRegistry.AppointmentDataProvider {

    /**
     * The toolbar is assigned in onCreateView; the other lateinit views and childRouter are
     * assigned in onViewCreated, and touching any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: OttoToolbar
    private lateinit var appointmentContainer: ViewGroup
    private lateinit var appointmentRoot: ViewGroup
    private lateinit var appointmentErrorMessage: MessageView
    private lateinit var childRouter: Router

    /**
     * Held so onDestroyView can dispose it; otherwise a recreated view would add a second
     * subscriber driving the same views.
     */
    private var stateSubscription: Disposable? = null
    /**
     * At most one sheet is tracked at a time, and null means none is open. The dismiss listeners
     * reset it, and showUploadDialog and showProfileSelector both refuse to open while it is set.
     */
    private var activeDialog: TrackedBottomSheetDialog? = null
    /**
     * Kept so trackingName can report the last title given to showTitle.
     */
    private var detailTitle: String? = null

    /**
     * Created lazily on first access and kept for the controller's lifetime, so it survives view
     * destruction and recreation.
     */
    private val viewModel by lazy {
        AppointmentViewModel(AppointmentData(),
                appointmentData,
                ServiceLocator2.provideAppointmentInteractor().appointmentStarter,
                ServiceLocator2.provideAppointmentInteractor().doctorCache,
                DoctorTypeChecker())
    }

    /**
     * The registry receives this controller as its AppointmentDataProvider, so it can read the
     * draft through getAppointmentData.
     */
    private val viewModelLocator by lazy { BookingStateRegistry(this, ServiceLocator()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, bundle: Bundle?): View {
        val view = super.onCreateView(inflater, container, bundle)

        toolbar = view.findViewById(R.id.toolbar)
        // The custom toolbar menu carries a close button that goes to onNext, so closing asks the
        // view model whether termination needs confirmation.
        val toolbarView = inflater.inflate(R.layout.appointment_toolbar_menu, toolbar, false)
        val closeView: ImageView = toolbarView.findViewById(R.id.toolbarClose)
        closeView.setOnClickListener { onCloseClicked(it) }
        toolbar.setMenu(toolbarView)
        return view
    }

    override fun onViewCreated(view: View, context: Context) {
        appointmentContainer = view.findViewById(R.id.appointmentContainer)
        appointmentRoot = view.findViewById(R.id.appointmentRoot)
        appointmentErrorMessage = view.findViewById(R.id.appointmentErrorMessage)
        // The child router must exist before observeViewModelState, which checks whether it
        // already has a root.
        childRouter = getChildRouter(appointmentContainer)
        toolbar.setBackButtonVisible(true)
        toolbar.setOnBackButtonClickListener { onBackClicked(it) }
        observeViewModelState()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The view model is refreshed, the state stream is disposed and any open sheet is
        // dismissed before the views go away.
        viewModel.refresh()
        stateSubscription?.dispose()
        activeDialog?.dismiss()
    }

    private fun observeViewModelState() {
        stateSubscription = viewModel.getStateSubject().subscribe { handleViewState(it) }
        // A child router that already has a root was restored with its back stack, so the current
        // step is only reloaded for an empty router, which avoids pushing a duplicate.
        if (!childRouter.hasRootController()) {
            viewModel.reloadStep()
        }
    }

    private fun handleViewState(currentState: ViewModelState) {
        // The error message is collapsed first, so each new state clears a previous error.
        showLoading()

        // Emissions without a step are ignored, and so is any step not listed below, including
        // LOADING.
        val currentStep = currentState.getState() ?: return
        val alwaysAllowBack = currentState.getFromEdit()
        val reason = appointmentData?.reasonText

        when (currentStep) {
            // Consent never takes the edit path and hides the back button, unlike the later steps.
            State.CONSENT_NEEDED -> showChild(AppointmentConsentController(), com.bluelinelabs.conductor.changehandler.FadeChangeHandler(), com.bluelinelabs.conductor.changehandler.FadeChangeHandler(), false, false)
            State.PROFILE_SELECTOR -> showProfileSelector()
            State.SPECIFIC_OR_ANY_DOCTOR -> showChild(AppointmentDoctorPreferenceController(reason), com.bluelinelabs.conductor.changehandler.FadeChangeHandler(), com.bluelinelabs.conductor.changehandler.FadeChangeHandler(), pushWithResult = alwaysAllowBack, showBack = true)
            // The `!!` throws a NullPointerException if the draft has no profileId when this step
            // is emitted; the same applies to the later steps that read it.
            State.DOCTOR_SPECIALTY -> showChild(AppointmentSpecialtyController(currentState.getAppointmentData().profileId!!), SlideTransition(), SlideTransition(), alwaysAllowBack, true)
            State.SPECIFIC_DOCTOR_DATA -> showChild(
                    SpecialistDataController(currentState.getAppointmentData().profileId!!, currentState.getAppointmentData().doctor.typeIdentifier, currentState.getAppointmentData().doctor.freeTextType),
                    pushHandler = SlideTransition(),
                    popHandler = SlideTransition(),
                    pushWithResult = alwaysAllowBack, showBack = true)
            State.ANY_DOCTOR_DATA -> showChild(AnyDataController(currentState.getAppointmentData().profileId!!), SlideTransition(), SlideTransition(), alwaysAllowBack, true)
            State.PRIMARY_DOCTOR_CONFIRMATION -> {
                val currentController = AppointmentSummaryController::class.java.getName()
                // Once the summary controller is in the child back stack, the primary doctor
                // confirmation is not shown again.
                if (childRouter.getControllerWithTag(currentController) != null) {
                    return
                }
                showUploadDialog()
            }
            State.REASON_FOR_VISIT -> showChild(
                    AppointmentReasonController(currentState.getAppointmentData().profileId!!, currentState.getAppointmentData().doctor.typeIdentifier!!),
                    SlideTransition(),
                    SlideTransition(),
                    alwaysAllowBack,
                    true)
            State.PREFERRED_TIME -> showChild(AppointmentPreferredTimeController(), SlideTransition(), SlideTransition(), alwaysAllowBack, true)
            State.EXTRA_INFO -> showChild(AppointmentExtraInfoController(), SlideTransition(), SlideTransition(), alwaysAllowBack, true)
            State.SUMMARY -> showChild(AppointmentSummaryController(currentState.getAppointmentData()), SlideTransition(), SlideTransition(), alwaysAllowBack, true)
            State.FINISHED -> showFinished()
            State.TERMINATE_NORMAL -> finishActivity()
            State.TERMINATE_CONFIRM -> showTerminateConfirm()
            State.TERMINATE_DISABLED -> showMessageDialog(R.string.Appointment_disabledMessage)
            State.TERMINATE_NOT_AVAILABLE -> showMessageDialog(R.string.Appointment_notAvailableMessage)
            // Errors show the App_Error message with no click listener through addToolbarAction.
            State.ERROR -> addToolbarAction(R.string.App_Error, null)
            else -> {}
        }
    }

    override fun handleBack(): Boolean {
        // Going back collapses any message and hides the keyboard before Conductor handles the
        // back press.
        showLoading()
        KeyboardUtils.hideKeyboard(appointmentContainer)
        return super.handleBack()
    }

    override fun hideLoading() = viewModel.showConsent()

    /**
     * The outcome comes back as one of the TERMINATE_* steps handled in handleViewState.
     */
    override fun onNext() = viewModel.checkTerminate()

    private fun finishActivity() {
        val activity = activity
        if (activity != null) {
            // Every termination path reports RESULT_CANCELED, including the info-dialog dismissals
            // and the confirmed close.
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }

    private fun isLoadingState(state: ViewModelState): Boolean = state.getState() == State.LOADING

    // While editing, the step opens in the edit overlay instead of the child router
    private fun showChild(controller: Controller,
                          pushHandler: ControllerChangeHandler = SlideTransition(),
                          popHandler: ControllerChangeHandler = SlideTransition(),
                          pushWithResult: Boolean,
                          showBack: Boolean = true) {
        // The cast throws ClassCastException unless the controller is an AppointmentBaseScreen.
        // Consent always passes false, so it never reaches this branch.
        if (pushWithResult) {
            pushControllerWithResult(controller as AppointmentBaseScreen)
            return
        }

        // Root, toolbar and container are made visible again because showFinished and hideToolbar
        // may have hidden them.
        appointmentRoot.show()
        toolbar.show()
        appointmentContainer.show()
        toolbar.setBackButtonVisible(showBack)

        // The class name serves as the router tag, so each step class has one tag.
        val currentController = controller.javaClass.name
        DebugLog.debug(currentController)

        KeyboardUtils.hideKeyboard(appointmentContainer)

        // If a controller with this tag is already anywhere in the child back stack, nothing is
        // pushed. For example, a SUMMARY step emitted twice leaves only one summary screen.
        if (childRouter.getControllerWithTag(currentController) != null) {
            return
        }
        childRouter.pushController(RouterTransaction.with(controller).tag(currentController).pushChangeHandler(pushHandler).popChangeHandler(popHandler))
    }

    private fun onCloseClicked(view: View) = onNext()

    private fun onBackClicked(view: View) {
        // Back goes through the activity's back handling rather than popping the child router
        // directly.
        activity?.onBackPressed()
    }

    private fun showTerminateConfirm() {
        val activity = activity ?: return
        // Only "yes" ends the flow; "no" has a null listener and just closes the alert, leaving
        // the booking where it was.
        AlertDialogBuilder(ContextThemeWrapper(activity, R.style.Theme_Quaneza_DayNight))
                .setTitle(R.string.Appointment_Terminate_Title)
                .setMessage(R.string.Appointment_Terminate_Body)
                .setPositiveButton(R.string.App_Yes) { dialog, which -> onTerminateConfirmed(dialog, which) }
                .setNegativeButton(R.string.App_No, null)
                .show()
    }

    private fun onTerminateConfirmed(dialog: DialogInterface, which: Int) {
        // The analytics event is sent before the activity finishes.
        sendEvent(BookingPopupCloseEvent())
        finishActivity()
    }

    private fun pushControllerWithResult(screen: AppointmentBaseScreen) {
        val editController = AppointmentEditController()
        // The screen to edit cannot be handed over before the edit controller enters, so a
        // one-shot listener passes it on the push-enter change.
        editController.addLifecycleListener(OneShotChangeListener(screen, editController))

        // This controller is set as the target so the edit controller can reach it.
        editController.setTargetController(this)
        // The edit controller goes on the parent router rather than childRouter, so it covers the
        // whole booking screen with a vertical animation.
        router.pushController(RouterTransaction.with(editController).tag(AppointmentEditController::class.java.name).pushChangeHandler(com.bluelinelabs.conductor.changehandler.VerticalChangeHandler()).popChangeHandler(com.bluelinelabs.conductor.changehandler.VerticalChangeHandler()))
    }

    private fun showMessageDialog(@StringRes resId: Int) {
        val activity = activity ?: return
        AlertDialogBuilder(ContextThemeWrapper(activity, R.style.Theme_Quaneza_DayNight))
                .setMessage(resId)
                .setPositiveButton(R.string.App_OK, null)
                .setOnDismissListener { d -> onMessageDismissed(d) }
                .show()
    }

    private fun onMessageDismissed(dialog1: DialogInterface) {
        finishActivity()
    }

    private fun showUploadDialog() {
        val activity = activity ?: return
        // If a profile selector or another confirmation sheet is already open, nothing new is
        // shown.
        if (activeDialog != null) {
            return
        }
        // The sheet reports the user's yes or no through onUploadResult.
        activeDialog = PrimaryDoctorConfirmDialog(activity) { onUploadResult(it) }
        activeDialog?.setOnDismissListener { onUploadDialogDismissed(it) }
        activeDialog?.show()
    }

    private fun onUploadDialogDismissed(dialogInterface: DialogInterface) {
        // Clearing the field allows the next PRIMARY_DOCTOR_CONFIRMATION step to open a new sheet.
        activeDialog = null
    }

    private fun onUploadResult(confirmed: Boolean) {
        // The event records the confirmation before the view model applies it and moves to its
        // next step.
        sendEvent(BookingPrimaryDoctorPrincipleEvent(confirmed))
        viewModel.confirmPrimaryDoctor(confirmed)
    }

    private fun showProfileSelector() {
        val activity = activity
        if (activity != null) {
            // Shares the activeDialog guard with showUploadDialog, so a re-emitted
            // PROFILE_SELECTOR step does not stack sheets.
            if (activeDialog == null) {
                activeDialog = ProfileSelectorSheet(activity, R.string.Profile_SwitchUserProfile_Appointment, listener = object : ProfileSelectorListener {
                    override fun onProfile(profile: Profile) {
                        viewModel.selectProfile(profile)
                    }
                })
                // Cancelling the sheet, as opposed to picking a profile, is treated as a back
                // press on the activity.
                activeDialog?.setOnCancelListener { onProfileSelectorCancel(activity, it) }
                activeDialog?.setOnDismissListener { onProfileSelectorDismissed(it) }
                activeDialog?.show()
            }
        }
    }

    private fun onProfileSelectorCancel(activity: Activity, dialogInterface: DialogInterface) = activity.onBackPressed()

    private fun onProfileSelectorDismissed(dialogInterface: DialogInterface) {
        activeDialog = null
    }

    private fun showFinished() {
        // The visibility changes below are animated inside appointmentRoot.
        TransitionManager.beginDelayedTransition(appointmentRoot)
        toolbar.hide()
        appointmentContainer.hide()
        // setRoot replaces the whole child back stack with the success controller.
        childRouter.setRoot(RouterTransaction.with(BookingSuccessDialogController()))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        //save viewModel and viewModelLocator state
        val itemsMap = viewModelLocator.saveState()
        // The registry map is stored only if it is Serializable; otherwise the key is simply
        // absent on restore.
        if (itemsMap is Serializable) {
            outState.putSerializable(viewModelLocator.javaClass.simpleName, itemsMap)
        }
        // The cast throws ClassCastException if the view model state is non-null but not
        // Serializable. The simple class names used as keys must match those read in
        // onRestoreInstanceState.
        outState.putSerializable(viewModel.javaClass.simpleName, viewModel.getState() as Serializable?)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        //restore viewModel and viewModelLocator state
        viewModel.setState(savedInstanceState.getSerializable(viewModel.javaClass.simpleName))
        var itemsMap = savedInstanceState.getSerializableValue<Map<String, Any>>(viewModelLocator.javaClass.simpleName)
        // itemsMap is null when no map was saved, and it is handed over unchanged.
        viewModelLocator.addPendingState(itemsMap)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSpecialistSelected(specialistInputData: AppointmentSpecificDoctorDataViewModel.SpecialistInputData) = viewModel.applySpecificDoctor(specialistInputData)

    override fun onAnyDataSelected(anyData: AppointmentAnyDoctorViewModel.AnyData) = viewModel.applyAnyDoctor(anyData)

    override fun onChoiceSelected(choiseResult: LastDoctorViewModel.DoctorSelection) {
        // The event carries the selection id before the choice is applied.
        sendEvent(DoctorSelectionEvent(choiseResult.id))
        viewModel.applySpecificOrAnyDoctor(choiseResult)
    }

    override fun onDoctorPreferenceSelected(doctorPreferenceChoiceResult: LastDoctorViewModel.DoctorSelection) {
        sendEvent(DoctorSavedEvent())
        viewModel.applyDoctorPreference(doctorPreferenceChoiceResult)
    }

    override fun onReasonSelected(reasonResult: AppointmentReasonViewModel.ReasonResult) {
        val reason = reasonResult.reason
        // A missing reason is reported to analytics with an empty identifier.
        val identifier = reason?.identifier ?: ""
        sendEvent(ReasonSelectionEvent(identifier))
        viewModel.applyReasonForVisit(reasonResult)
    }

    override fun onAppointmentDateSelected(appointmentDate: AppointmentDateSelection) {
        // The event records the date type and the number of chosen dates; for example, three
        // selected dates send 3.
        sendEvent(BookingTimeEvent(appointmentDate.type, appointmentDate.selectedDates.size))
        viewModel.applyPreferredDate(appointmentDate)
    }

    override fun onExtraInfoSelected(extraInfoResult: ExtraInfoViewModel.ExtraInfoResult) {
        // The free-text event fires only for non-empty extra info, but the result is applied
        // either way.
        if (extraInfoResult.extraInfo.length > 0) sendEvent(BookingFreeTextEvent())
        viewModel.applyExtraInfo(extraInfoResult)
    }

    override fun onSelectionResult(result: SpecialtyViewModel.SpecialtyResult) {
        sendEvent(DoctorSpecialtyEvent(result.specialty.identifier))
        viewModel.applySpecialty(result)
    }

    override fun openInfoScreen() = viewModel.showExtraInfo()

    /**
     * Each state emission maps to true only for LOADING, so every other step reads as not loading.
     */
    override fun observeLoading(): Observable<Boolean> = viewModel.getStateSubject().map { isLoadingState(it) }

    override fun openReasonScreen() = viewModel.showReasonForVisit()

    override fun openDoctorScreen() = viewModel.showSpecificOrAnyDoctor()

    override fun openDateScreen() = viewModel.showPreferredTime()

    override fun getAppointmentData(): AppointmentDraft = viewModel.getAppointmentData()

    override fun getBookingRegistry(): BookingStateRegistry = viewModelLocator

    /**
     * "Loading" here only collapses the error message view.
     */
    override fun showLoading() = appointmentErrorMessage.collapse()

    /**
     * Despite its name, this shows the message and optional listener in the error MessageView, not
     * in the toolbar.
     */
    override fun addToolbarAction(@StringRes resId: Int, listener: View.OnClickListener?) = appointmentErrorMessage.showMessageResWithListener(resId, listener)

    override fun showMessage(specialtyFreeText: String) = viewModel.applyFreeText(specialtyFreeText)

    override fun showSuccess() {
        // The finish event is sent before the view model moves to the summary.
        sendEvent(BookingFinishEvent())
        viewModel.showSummary()
    }

    override fun showTitle(title: String?) {
        detailTitle = title
        // The title is cached so trackingName can report it.
        toolbar.setDetailTitle(title)
    }

    /**
     * This is a public method and not a lifecycle override; it asks the view model for the
     * finished step.
     */
    fun onResume() = viewModel.showFinished()

    override val trackingName: String? get() = detailTitle

    fun hideToolbar() {
        // Hiding the toolbar is animated inside appointmentRoot; showChild makes it visible again.
        TransitionManager.beginDelayedTransition(appointmentRoot)
        toolbar.setVisibility(View.GONE)
    }

    /**
     * The listener assumes it is attached to an AppointmentEditController: it casts the changing
     * controller to that type and hands it the screen on the first PUSH_ENTER.
     */
    private class OneShotChangeListener(screen: AppointmentBaseScreen, editController: AppointmentEditController) : Controller.LifecycleListener() {
        val screen: AppointmentBaseScreen = screen
        val editController: AppointmentEditController = editController

        override fun onChangeStart(controller: Controller, changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
            super.onChangeStart(controller, changeHandler, changeType)
            if (changeType == ControllerChangeType.PUSH_ENTER) {
                (controller as AppointmentEditController).setDetailController(screen)
                // Removing itself after the first entry keeps later push-enters, such as after a
                // restore, from setting the detail controller again.
                editController.removeLifecycleListener(this)
            }
        }
    }
}
