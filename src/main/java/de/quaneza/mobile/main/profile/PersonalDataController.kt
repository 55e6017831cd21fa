/*
 * Shows a profile's personal data and lets the user edit it: name, birth date, address, contact
 * details, IBAN and SEPA consent. A view model drives it through two streams: states are drawn by
 * handleState, and transitions are acted on by handleEvent. User input goes back to the view model
 * through text watchers, the SEPA switch listener and the submit click. onViewCreated binds the
 * views and then subscribes to both streams, and onDestroyView undoes both steps. The view model's
 * state also goes through the saved view-state bundle, so edits survive the view being recreated.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.bluelinelabs.conductor.Controller
import de.quaneza.mobile.R
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.changepersonal.ChangePersonalDataViewModel
import de.quaneza.mobile.data.util.logging.formatDate
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.FormatUtils
import de.quaneza.mobile.support.SlideTransition
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.deeplinks.util.setVisible
import io.reactivex.disposables.Disposable
import java.io.Serializable

class PersonalDataController(args: Bundle?) : ProfileDetailController(args), View.OnClickListener {

    private companion object {
        const val HAS_CO_INSURED_KEY = "has_co_insured"

        const val VIEWMODEL_DATA_KEY = "viewmodel_data"
    }

    /**
     * Packs the flag into the args bundle, so the controller can be rebuilt from the Bundle
     * constructor with the same value.
     */
    constructor(hasCoInsured: Boolean) : this(BundleBuilder().putBoolean(HAS_CO_INSURED_KEY, hasCoInsured).bundle)

    override val trackingName = "profile_detail"

    /**
     * Read fresh from args on each access. A bundle without the key yields false.
     */
    private val coInsuredFlag: Boolean get() = args.getBoolean(HAS_CO_INSURED_KEY)

    /**
     * Created on first access with the flag's value at that moment. The same instance then serves
     * every view this controller creates.
     */
    private val viewModel: ChangePersonalDataViewModel by lazy {
        ServiceLocator3.changePersonalDataViewModel(coInsuredFlag)
    }

    private lateinit var linearLayout: ConstraintLayout
    private lateinit var addressView: TextView
    private lateinit var addressAdditionView: EditText
    private lateinit var ibanView: EditText
    private lateinit var sepaSwitch: SwitchCompat
    private lateinit var ibanContainer: ViewGroup
    private lateinit var nameView: TextView
    private lateinit var dateOfBirthView: TextView
    private lateinit var primaryInfoGroup: Group
    private lateinit var emailView: TextView
    private lateinit var phoneView: TextView

    /**
     * Holds the transitions subscription. stateDisposable holds the state subscription. Both are
     * set in onViewCreated and disposed in onDestroyView.
     */
    private var disposable: Disposable? = null
    private var stateDisposable: Disposable? = null
    /**
     * Kept so onDestroyView can remove the exact watcher instances that were added.
     */
    private var addressAdditionWatcher: TextWatcher? = null
    private var ibanWatcher: TextWatcher? = null

    /**
     * The IBAN field is toggled here too, together with the two address fields.
     */
    private fun setAddressFieldsEnabled(enabled: Boolean) {
        addressView.isEnabled = enabled
        addressAdditionView.isEnabled = enabled
        ibanView.isEnabled = enabled
    }

    private fun observeState() {
        stateDisposable = viewModel.state.subscribe(::handleState)
    }

    /**
     * Maps each view model state onto the views. Error and Loading only change the loading and
     * submit indicators. Content fills in whichever field groups the state carries.
     */
    private fun handleState(state: ChangePersonalDataViewModel.State) {
        when (state) {
            is ChangePersonalDataViewModel.State.Error -> {
                setLoading(false)
                showErrorMessage()
            }

            is ChangePersonalDataViewModel.State.Loading -> {
                setLoading(true)
                setSubmitVisible(false)
                setSubmitEnabled(false)
            }

            is ChangePersonalDataViewModel.State.Content -> {
                setLoading(false)
                setSubmitVisible(state.submitVisible)
                setSubmitEnabled(state.submitEnabled)

                nameView.text = state.name
                dateOfBirthView.text = state.birthdayDate.formatDate()

                // A Content state may also carry SepaFields, ContactFields or AddressFields, so
                // several of the blocks below can run for one state.
                val isSepaFields = state is ChangePersonalDataViewModel.SepaFields
                ibanContainer.setVisible(isSepaFields)

                if (state is ChangePersonalDataViewModel.SepaFields) {
                    ibanView.setTextIfChanged(state.iban)

                    // Captured before the switch's visibility changes. If a state with
                    // isSepaVisible arrives while the switch is hidden, this is false and the IBAN
                    // focus request below fires once.
                    val sepaWasVisible = sepaSwitch.visibility == View.VISIBLE

                    sepaSwitch.setVisible(state.isSepaVisible)
                    // Setting isChecked from code fires onSepaChecked when the checked value
                    // changes, which passes the new value back to setSepaEnabled.
                    sepaSwitch.isChecked = state.sepaAllowed

                    // Bring the IBAN field into view once the SEPA switch appears
                    if (state.isSepaVisible && !sepaWasVisible) {
                        // Posted so it runs after the pending layout pass, once the newly shown
                        // switch and field have been measured.
                        ibanView.post { requestIbanFocus() }
                    }
                }

                if (state is ChangePersonalDataViewModel.ContactFields) {
                    emailView.text = state.email
                    phoneView.text = FormatUtils.formatPhoneNumber(state.phone)
                }

                if (state is ChangePersonalDataViewModel.AddressFields) {
                    addressView.setTextIfChanged(state.address)
                    addressAdditionView.setTextIfChanged(state.additionalAddress)
                }

                // Only a PrimaryContent state makes the address and IBAN fields editable. Every
                // other Content state disables them.
                setAddressFieldsEnabled(state is ChangePersonalDataViewModel.State.PrimaryContent)

                // A SecondaryContent state hides the primary info group. All other Content states
                // show it.
                val primaryVisible = state !is ChangePersonalDataViewModel.State.SecondaryContent
                primaryInfoGroup.setVisible(primaryVisible)
            }

            else -> {
                // Any state not matched above clears the loading indicator and hides and disables
                // submit.
                setLoading(false)
                setSubmitVisible(false)
                setSubmitEnabled(false)
            }
        }
    }

    private fun requestIbanFocus() {
        // Asks the switch's parent to treat ibanView as its focused child, with the switch passed
        // as the focused view, so a scrolling parent can bring the field on screen.
        sepaSwitch.parent.requestChildFocus(ibanView, sepaSwitch)
    }

    private fun observeEvents() {
        disposable = viewModel.transitions.subscribe(::handleEvent)
    }

    /**
     * Dismiss opens the address editor, Close asks for confirmation, and Saved reports success.
     */
    private fun handleEvent(transition: ChangePersonalDataViewModel.Transition) {
        when (transition) {
            is ChangePersonalDataViewModel.Transition.Dismiss -> {
                val hasCoInsured = coInsuredFlag
                val address = addressView.text.toString()
                val addressController = AddressChangeController(hasCoInsured, address)
                // RETAIN_DETACH keeps this view alive while the address controller is shown, so
                // the fields keep their current values on return.
                setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH)
                // The address controller gets this controller as its target. The swap itself
                // happens only if this controller's own target is a MasterDetailController, and
                // does nothing otherwise.
                addressController.setTargetController(this)
                (getTargetController() as? MasterDetailController)?.replaceDetail(
                    addressController,
                    SlideTransition(),
                    SlideTransition()
                )
            }

            is ChangePersonalDataViewModel.Transition.Close -> {
                // With no context, for example when the view is not attached, the dialog is
                // skipped.
                val context = controllerContext ?: return
                // OK calls confirmAddressChange, which saves. Cancel has no listener and only
                // closes the dialog.
                AlertDialogBuilder(context).setTitle(R.string.Profile_PersonalInformation_Address_Change_Title)
                    .setMessage(R.string.Profile_PersonalInformation_Address_Change_Message)
                    .setPositiveButton(R.string.App_OK, ::confirmAddressChange)
                    .setNegativeButton(R.string.App_Cancel, null)
                    .show()
            }

            is ChangePersonalDataViewModel.Transition.Saved -> {
                showSuccessMessage()
            }
        }
    }

    /**
     * The parameters are unused. They exist to fit the dialog button listener signature.
     */
    private fun confirmAddressChange(dialog: DialogInterface, which: Int) {
        viewModel.save()
    }

    /**
     * Clicking the address does not open anything directly. The view model answers through a
     * transition.
     */
    private fun onAddressClick(view: View) {
        viewModel.requestClose()
    }

    private fun onSepaChecked(button: CompoundButton, checked: Boolean) {
        viewModel.setSepaEnabled(checked)
    }

    /**
     * The view model is restored before super runs. getSerializable returns null if nothing was
     * stored under the key.
     */
    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        viewModel.setState(savedViewState.getSerializable(VIEWMODEL_DATA_KEY))
        super.onRestoreViewState(view, savedViewState)
    }

    /**
     * State is stored only when it is Serializable, so a non-serializable state is lost when the
     * view is recreated.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        val viewModelState = viewModel.getState()
        if (viewModelState is Serializable) {
            outState.putSerializable(VIEWMODEL_DATA_KEY, viewModelState)
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.profile_personal_data_controller, container, false)
    }

    /**
     * Forwards every applied profile, including null, to the view model after the base class
     * handles it.
     */
    override fun onProfileApplied(profile: Profile?) {
        super.onProfileApplied(profile)
        viewModel.onProfileChanged(profile)
    }

    override fun getSubmitTitleResId(): Int {
        return R.string.Profile_PersonalInformation
    }

    /**
     * Runs on every attach, including a return from the address editor.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        viewModel.loadProfile()
    }

    /**
     * Views are bound and listeners attached before the streams are subscribed, so the first
     * emitted state finds every lateinit field set.
     */
    override fun onViewCreated(view: View, context: Context) {
        linearLayout = view.findViewById(R.id.linearLayout)
        addressView = view.findViewById(R.id.addressView)
        addressAdditionView = view.findViewById(R.id.addressAdditionView)
        ibanView = view.findViewById(R.id.ibanView)
        sepaSwitch = view.findViewById(R.id.sepaSwitch)
        ibanContainer = view.findViewById(R.id.ibanContainer)
        nameView = view.findViewById(R.id.nameView)
        dateOfBirthView = view.findViewById(R.id.dateOfBirthView)
        primaryInfoGroup = view.findViewById(R.id.primaryInfoGroup)
        emailView = view.findViewById(R.id.emailView)
        phoneView = view.findViewById(R.id.phoneView)

        addressView.setOnClickListener(::onAddressClick)

        addressAdditionWatcher = addressAdditionView.addTextChangeCallback { text ->
            viewModel.updateAdditionalAddress(text)
        }
        ibanWatcher = ibanView.addTextChangeCallback { text ->
            viewModel.updateIban(text)
        }
        sepaSwitch.setOnCheckedChangeListener(::onSepaChecked)

        // The submit button reports to onClick below.
        setSubmitClickListener(this)

        observeState()
        observeEvents()
    }

    /**
     * The clicked view is ignored: any submit click sends the current changes.
     */
    override fun onClick(v: View?) {
        viewModel.submitChanges()
    }

    /**
     * Watchers are removed and subscriptions disposed before super, while the view references are
     * still valid.
     */
    override fun onDestroyView(view: View) {
        addressAdditionView.removeTextChangedListener(addressAdditionWatcher)
        ibanView.removeTextChangedListener(ibanWatcher)

        stateDisposable?.dispose()
        val disp = disposable
        if (disp != null) {
            disp.dispose()
        }
        super.onDestroyView(view)
    }

    /**
     * Public entry that passes a new address to the view model, which then emits an updated state.
     */
    fun updateAddress(newAddress: Address) {
        viewModel.updateAddress(newAddress)
    }

}
