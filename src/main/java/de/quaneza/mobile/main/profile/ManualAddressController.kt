/*
 * Form for entering a contact address by hand, run inside a parent AddressChangeController that it
 * gets through getLazyValue. Each edit to street, number, zip or city runs validation in the view
 * model, and the resulting state enables the toolbar submit icon only when the state is
 * ADDRESS_IS_VALID. Submitting, from that icon or from the parent's error-message callback, reads
 * all five fields into an Address and passes it to the parent's saveAddress. onCreateView installs
 * the toolbar icon, onViewCreated binds fields, watchers and subscriptions, and onDestroyView
 * removes the watchers and the toolbar menu.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import de.quaneza.mobile.R
import de.quaneza.mobile.address.AddressValidator
import de.quaneza.mobile.address.ZipValidator
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.profile.ProfileManualAddressViewModel
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.support.KeyboardUtils
import de.quaneza.mobile.widget.LazyValueFragment

/** Controller for editing contact address manually. */
class ManualAddressController(args: Bundle? = null) :
    LazyValueFragment<AddressChangeController>(args, R.layout.profile_address_manual_controller) {
    override val trackingName: String? = "profile_address_manual"

    /**
     * Validation is chained: AddressValidator is given a ZipValidator, and the view model is
     * created together with the controller.
     */
    private val viewModel = ProfileManualAddressViewModel(AddressValidator(ZipValidator()))

    override fun createViewModels(): List<LegacyView> = listOf(viewModel)

    private fun observeViewModel() {
        // Subscriptions go into destroyViewDisposables, so they are tied to the current view.
        viewModel.state
            .subscribe(::updateSubmitState)
            .addTo(destroyViewDisposables)
        // Each emission of addressSubject attaches this screen's submit handler to the
        // parent again. Without an AddressChangeController nothing is observed.
        getLazyValue()?.let { addressChangeController ->
            addressChangeController.addressSubject
                .subscribe { addressChangeController.showErrorMessage(::onSubmitClicked) }
                .addTo(destroyViewDisposables)
        }
    }

    private fun updateSubmitState(state: ProfileManualAddressViewModel.State) {
        // When no toolbar icon was inflated, toolbarMenuView is null and the state is dropped.
        toolbarMenuView?.isEnabled = (state == ProfileManualAddressViewModel.State.ADDRESS_IS_VALID)
    }

    private fun onSubmitClicked(v: View) {
        onAddressPicked()
    }

    private fun onAddressPicked() {
        val street = tietStreet.text.toString()
        val streetNumber = tietStreetNumber.text.toString()
        val zip = tietZip.text.toString()
        val city = tietCity.text.toString()
        val addition = tietAdditional.text.toString()

        // With no parent controller, nothing is saved.
        getLazyValue()?.saveAddress(Address(street, streetNumber, zip, city, addition))
    }

    private fun onToolbarMenuClick(@Suppress("UNUSED_PARAMETER") view: View) {
        onAddressPicked()
    }

    private var toolbarMenuView: View? = null

    /**
     * The additional-info field is not validated, and edits to it start no validation.
     */
    private fun saveAddressChange() {
        val street = tietStreet.text.toString()
        val streetNumber = tietStreetNumber.text.toString()
        val zip = tietZip.text.toString()
        val city = tietCity.text.toString()
        viewModel.validateAddress(street, streetNumber, zip, city)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, @Suppress("unused") savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Any missing link in this chain means no submit icon and no title.
        getLazyValue()?.mainController?.getToolbar()?.apply {
            // Inflated with attachToRoot false, then handed to the toolbar through setMenu.
            toolbarMenuView = (inflater.inflate(R.layout.profile_manual_address_toolbar_menu, this, false) as ImageView).apply {
                setOnClickListener(::onToolbarMenuClick)
                setMenu(this)
            }
            setDetailTitle(R.string.Profile_Address)
        }

        return view
    }

    /**
     * Kept so the same watchers can be removed in onDestroyView.
     */
    private lateinit var textChangedStreet: TextWatcher
    private lateinit var textChangedStreetNumber: TextWatcher
    private lateinit var textChangedZip: TextWatcher
    private lateinit var textChangedCity: TextWatcher

    private lateinit var tietStreet: TextInputEditText
    private lateinit var tietStreetNumber: TextInputEditText
    private lateinit var tietZip: TextInputEditText
    private lateinit var tietCity: TextInputEditText
    private lateinit var tietAdditional: TextInputEditText

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        tietStreet = view.findViewById(R.id.tietStreet)
        tietStreetNumber = view.findViewById(R.id.tietStreetNumber)
        tietZip = view.findViewById(R.id.tietZip)
        tietCity = view.findViewById(R.id.tietCity)
        tietAdditional = view.findViewById(R.id.tietAdditional)

        // Clears any address error the parent is still showing when the form appears.
        getLazyValue()?.hideAddressError()

        textChangedStreet = tietStreet.addTextChangeCallback { saveAddressChange() }
        textChangedStreetNumber = tietStreetNumber.addTextChangeCallback { saveAddressChange() }
        textChangedZip = tietZip.addTextChangeCallback { saveAddressChange() }
        textChangedCity = tietCity.addTextChangeCallback { saveAddressChange() }

        // Runs after the fields are assigned, because the submit handler registered here reads
        // these lateinit fields.
        observeViewModel()
    }

    override fun onDestroyView(view: View) {
        // Watchers are removed before the view is torn down, so text changes then start no
        // validation.
        tietStreet.removeTextChangedListener(textChangedStreet)
        tietStreetNumber.removeTextChangedListener(textChangedStreetNumber)
        tietZip.removeTextChangedListener(textChangedZip)
        tietCity.removeTextChangedListener(textChangedCity)

        // Hides the keyboard if one of the fields still has focus.
        view.findFocus()?.let(KeyboardUtils::hideKeyboard)

        getLazyValue()?.run {
            // Removes the submit icon this screen added to the shared toolbar.
            mainController?.getToolbar()?.clearMenu()
        }

        super.onDestroyView(view)
    }
}
