/*
 * Shows a single appointment detail screen inside a child router and replaces that screen's own
 * action button with this layout's submit button. The submit button's enabled state follows the
 * hidden button's state listener, and a click on submit calls the hidden button's click handler.
 * The booking registry comes from the target controller. A snapshot of the registry is kept in
 * formState, written to and read from the view state bundle, and handed back to the registry when
 * the view is destroyed. setDetailController must run after onViewCreated and before onAttach.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bluelinelabs.conductor.RouterTransaction
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AppointmentAnyDoctorDataViewModel as AppointmentAnyDoctorViewModel
import de.quaneza.mobile.data.appointment.AppointmentDateSelection
import de.quaneza.mobile.data.appointment.AppointmentReasonViewModel
import de.quaneza.mobile.data.appointment.AppointmentSpecificDoctorDataViewModel
import de.quaneza.mobile.data.appointment.BookingStateRegistry
import de.quaneza.mobile.data.appointment.ExtraInfoViewModel
import de.quaneza.mobile.data.appointment.LastDoctorViewModel
import de.quaneza.mobile.data.appointment.SpecialtyViewModel
import de.quaneza.mobile.deeplinks.util.getSerializableValue
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.widget.OttoBaseController
import de.quaneza.ui.toolbar.OttoToolbar
import java.io.Serializable
import io.reactivex.Observable

/**
 * Hosts one detail controller in a child router and passes its results up to the parent, which
 * must implement AppointmentNavigator or every forwarding cast throws.
 */
class AppointmentEditController(args: Bundle? = null): OttoBaseController(args), AppointmentNavigator {

    /**
     * Registry snapshot from saveState. It is taken on first attach and replaced after each result
     * that closes the screen. onDestroyView gives whichever snapshot is current back to the
     * registry.
     */
    private var formState: Map<String, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.appointment_edit_controller, container, false)
    }

    private lateinit var toolbar: OttoToolbar

    private lateinit var appointmentContainer: ViewGroup

    private lateinit var submitButton: View

    /**
     * A null title is ignored, so the previous title and trackingName stay as they were.
     */
    override fun showTitle(text: String?) {
        text?:return
        title = text
        toolbar.setTitle(text)
    }

    private var title: String? = null

    /**
     * appointmentContainer must already be bound, and onAttach later finds this controller by its
     * tag. If no controller is set under that tag, the cast in onAttach throws.
     */
    fun setDetailController(detailController: AppointmentBaseScreen) {
        getChildRouter(appointmentContainer).setRoot(RouterTransaction.with(detailController).tag(ROOT_CONTROLLER_TAG))
    }

    /**
     * The snapshot is taken after the target has received the result. The restore in onDestroyView
     * then applies the updated state, not the one from attach time.
     */
    private fun finishWithResult() {
        formState = appointmentData.saveState()
        activity?.onBackPressed()
    }

    /**
     * Only the first flag from the detail's listener sets the submit button's state.
     */
    private fun updateSubmitEnabled(base: Boolean, enabled: Boolean) {
        submitButton.isEnabled = base
    }

    /**
     * If the detail has no action button, the click does nothing.
     */
    private fun triggerDetailClick(detailController: AppointmentBaseScreen, base: View) {
        detailController.getActionButton()?.callOnClick()
    }

    /**
     * Tracking uses the last non-null title passed to showTitle.
     */
    override val trackingName: String? get() = title

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The detail's own action button is hidden because submitButton takes over its enabled
        // state and its clicks.
        val detailController = (getChildRouter(appointmentContainer).getControllerWithTag(ROOT_CONTROLLER_TAG) as AppointmentBaseScreen)
        detailController.getActionButton()?.visibility = View.GONE

        detailController.getActionButton()?.setStateListner { enbaled, disabled -> updateSubmitEnabled(enbaled, disabled) }
        submitButton.setOnClickListener { triggerDetailClick(detailController, it) }

        // The snapshot is taken only when none exists. A re-attach or a restored view state
        // therefore keeps the earlier snapshot.
        if (formState == null){
            formState = appointmentData.saveState()
        }

    }

    override fun onSelectionResult(result: SpecialtyViewModel.SpecialtyResult) {

    }

    override fun onReasonSelected(reasonResult: AppointmentReasonViewModel.ReasonResult) {
        (targetController as AppointmentNavigator).onReasonSelected(reasonResult)
        finishWithResult()
    }

    override fun onExtraInfoSelected(extraInfoResult: ExtraInfoViewModel.ExtraInfoResult) {
        (targetController as AppointmentNavigator).onExtraInfoSelected(extraInfoResult)
        finishWithResult()
    }

    override fun onAppointmentDateSelected(appointmentDate: AppointmentDateSelection) {
        (targetController as AppointmentNavigator).onAppointmentDateSelected(appointmentDate)
        finishWithResult()
    }

    override fun openInfoScreen() {

    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        toolbar = view.findViewById(R.id.toolbar)
        appointmentContainer = view.findViewById(R.id.appointmentContainer)
        submitButton = view.findViewById(R.id.submitButton)

        val inflater = LayoutInflater.from(context)

        val menuContainer = inflater.inflate(R.layout.appointment_toolbar_menu, toolbar, false)

        val closeButton = menuContainer.findViewById<ImageView>(R.id.toolbarClose)
        closeButton.setOnClickListener(::onCloseClicked)

        toolbar.setMenu(menuContainer)
    }

    private fun onCloseClicked(view: View) {
        activity?.onBackPressed()
    }

    override fun openReasonScreen() {

    }

    override fun onNext() {

    }

    override fun onChoiceSelected(choiseResult: LastDoctorViewModel.DoctorSelection) {

    }

    override fun showSuccess() {

    }

    override fun addToolbarAction(resId: Int, listener: View.OnClickListener?) {

    }

    override fun showMessage(specialtyFreeText: String) {
        (targetController as AppointmentNavigator).showMessage(specialtyFreeText)
        finishWithResult()
    }

    override fun openDoctorScreen() {

    }

    override fun onDoctorPreferenceSelected(doctorPreferenceChoiceResult: LastDoctorViewModel.DoctorSelection) {

    }

    override fun openDateScreen() {

    }

    /**
     * Unlike the reason, extra info, date and message results, these selections are forwarded
     * without closing the screen.
     */
    override fun onAnyDataSelected(anyData: AppointmentAnyDoctorViewModel.AnyData) {
        (targetController as AppointmentNavigator).onAnyDataSelected(anyData)
    }

    override fun onSpecialistSelected(specialistInputData: AppointmentSpecificDoctorDataViewModel.SpecialistInputData) {
        (targetController as AppointmentNavigator).onSpecialistSelected(specialistInputData)
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun observeLoading(): Observable<Boolean> {
        return (targetController as AppointmentNavigator).observeLoading()
    }

    /**
     * Each read goes through the target controller. It throws if no target is set or if the target
     * is not an AppointmentNavigator.
     */
    val appointmentData: BookingStateRegistry
        get() = (targetController as AppointmentNavigator).getBookingRegistry()

    override fun getBookingRegistry(): BookingStateRegistry = appointmentData

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        // The key is the runtime class name, while onSaveViewState writes under
        // AppointmentEditController's name. A missing entry makes the !! throw.
        formState = savedViewState.getSerializableValue<Map<String, Any>>(this.javaClass.simpleName)!!
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        // The cast needs a non-null formState. It is set once onAttach has run.
        outState.putSerializable(AppointmentEditController::class.java.simpleName, formState as Serializable)
    }

    /**
     * The snapshot is added as pending state and restoreAll is called before the view is torn
     * down. Closing without a result therefore restores the snapshot taken at attach time.
     */
    override fun onDestroyView(view: View) {
        formState?.let {
            appointmentData.addPendingState(it)
            appointmentData.restoreAll()
        }
        // The keyboard is hidden while the view still exists.
        KeyboardUtils.hideKeyboard(view)
        super.onDestroyView(view)
    }

    companion object {
        private const val ROOT_CONTROLLER_TAG = "root_controller"
    }
}
