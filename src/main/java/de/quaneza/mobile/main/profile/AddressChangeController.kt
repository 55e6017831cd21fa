/*
 * Hosts an address editing flow: a child router inside the address container starts on
 * AddressSearchController with the current address from the arguments, and pushChildController can
 * stack ManualAddressController on top. saveAddress sends the chosen Address to the view model,
 * asking for confirmation first when the arguments flag co-insured persons. The view model's state
 * stream drives the screen. LOADING shows the progress view, ERROR emits on addressSubject, and
 * SUCCESS pops this controller and hands the address to its target controller. onViewCreated must
 * run before the public methods, because they use lateinit views and the child router.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Router
import de.quaneza.mobile.R
import de.quaneza.mobile.data.common.Address
import de.quaneza.mobile.data.profile.ProfileAddressChangeViewModel
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.pushController
import de.quaneza.mobile.deeplinks.util.setRootController
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.MasterDetailController
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.widget.MessageView
import io.reactivex.subjects.PublishSubject

class AddressChangeController(args: Bundle? = null) : TitledLayoutController(
    args = args, layoutRes = R.layout.profile_address_change_controller
) {

    private var currentAddress: String? = null

    private lateinit var pbAddressSave: ViewGroup
    private lateinit var addressErrorMessage: MessageView

    private lateinit var childRouter: Router
    /**
     * Casts parentController with a nullable cast, so it is null when there is no parent. It
     * throws ClassCastException if the parent is some other controller type.
     */
    val mainController: MasterDetailController?
        get() = parentController as MasterDetailController?
    private val viewModel = ProfileAddressChangeViewModel(
            interactor = ServiceLocator2.provideProfileInteractor())
    /**
     * Emits Unit once for every ERROR state. A PublishSubject has no replay, so only observers
     * already subscribed at that moment receive it.
     */
    val addressSubject = PublishSubject.create<Unit>()

    override val trackingName: String?
        get() = currentAddress
    override fun createViewModels(): List<LegacyView>
        = listOf(viewModel)

    override fun isToolbarHidden(): Boolean
        = true

    /**
     * Stores both values in the argument bundle rather than in fields, so they are still there
     * when the controller is rebuilt from args. hasCoInsured and onViewCreated read them back from
     * it.
     */
    constructor(
        hasCoInsured: Boolean,
        currAddr: String
    ) : this(BundleBuilder()
        .putBoolean(KEY_HAS_CO_INSURED, hasCoInsured)
        .putString(EXTRA_CURRENT_ADDRESS, currAddr)
        .bundle)

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        pbAddressSave = view.findViewById(R.id.pbAddressSave)
        addressErrorMessage = view.findViewById(R.id.addressErrorMessage)

        val container = view.findViewById<ViewGroup>(R.id.addressContainer)

        childRouter = getChildRouter(container)

        // The child router keeps its back stack when the view is recreated. Setting the root only
        // when none exists stops a recreated view from discarding a pushed
        // ManualAddressController.
        if (!childRouter.hasRootController()) {
            // Falls back to an empty string when the argument is missing.
            val currentAddr = args.getString(EXTRA_CURRENT_ADDRESS, "")
            childRouter.setRootController(
                    AddressSearchController(currentAddr))
        }

        observeViewState()
    }

    private fun observeViewState() {
        // The subscription is added to destroyViewDisposables, so it ends with the view, and each
        // onViewCreated makes a fresh one against the new views.
        viewModel.getStateObservable().subscribe { (state, address) ->
            pbAddressSave.setVisible(state == ProfileAddressChangeViewModel.State.LOADING)

            when (state) {
                ProfileAddressChangeViewModel.State.ERROR -> addressSubject.onNext(Unit)
                ProfileAddressChangeViewModel.State.SUCCESS -> {
                    // The controller pops itself first and then passes the address on. The safe
                    // call skips the update when there is no target controller.
                    router.popController(this)
                    (targetController as PersonalDataController?)?.updateAddress(address!!)
                }
                else -> {}
            }
        }.addTo(destroyViewDisposables)
    }

    fun pushChildController() {
        childRouter.pushController(ManualAddressController())
    }

    /**
     * Any earlier error message is collapsed before every attempt. Without a context the method
     * returns and nothing is saved, not even through the view model.
     */
    fun saveAddress(addr: Address) {
        hideAddressError()
        val context = controllerContext ?: return

        // When co-insured persons exist, only the OK button calls viewModel.saveAddress. Cancel
        // has a null listener, so it just closes the dialog.
        if (hasCoInsured) {
            AlertDialogBuilder(context)
                .setTitle(R.string.Profile_PersonalInformation_Address_Change_Title)
                .setMessage(R.string.Profile_PersonalInformation_Address_Change_Message)
                .setPositiveButton(R.string.App_OK) { _, _ -> viewModel.saveAddress(addr) }
                .setNegativeButton(R.string.App_Cancel, null)
                .show()

        } else {
            viewModel.saveAddress(addr)
        }
    }

    fun showErrorMessage(action: View.OnClickListener) {
        addressErrorMessage.showMessageResWithListener(R.string.App_Error, action)
    }

    fun hideAddressError() {
        addressErrorMessage.collapse()
    }

    /**
     * Read from args on each access. Bundle.getBoolean gives false when the key is absent.
     */
    private val hasCoInsured: Boolean
        get() = args.getBoolean(KEY_HAS_CO_INSURED)

    private companion object {
        @Deprecated("")
        const val KEY_HAS_CO_INSURED = "has_co_insured"

        @Deprecated("")
        const val EXTRA_CURRENT_ADDRESS = "current_address"
    }
}
