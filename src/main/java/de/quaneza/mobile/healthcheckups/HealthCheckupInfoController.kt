/*
 * Screen that shows general health checkup information as a list with dividers. When the view is
 * created it sets the title, prepares the list, subscribes to the view model's state and only then
 * asks the view model to load. Each Loaded state replaces the list's adapter with a new one built
 * over the loaded items, and every other state leaves the list as it is.
 */
package de.quaneza.mobile.healthcheckups

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.healthcheckups.ProfileCheckupsViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.main.TitledLayoutController
import de.quaneza.mobile.deeplinks.util.controllerContext
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.widget.DividerItemDecoration

class HealthCheckupInfoController(args: Bundle? = null) : TitledLayoutController(args,
        R.layout.health_checkups_general_info_controller) {

    private lateinit var infoList: RecyclerView

    override val trackingName: String
        get() = "checkup_general_info"

    /**
     * Created lazily through the service locator factory on first access; controllerContext is
     * force-unwrapped, so that first access must happen while a context exists.
     */
    private val viewModel: ProfileCheckupsViewModel by viewModelFor { ServiceLocator3.healthCheckupFactory(controllerContext!!) }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        setTitleRes(R.string.Checkups_GeneralInfo_Title)
        infoList = view.findViewById(R.id.infoList)
        infoList.addItemDecoration(DividerItemDecoration(context, paddingResStart = 0))
        // The subscription is made before load() is called so that states the load emits reach
        // renderState.
        observeViewModel()

        viewModel.load()
    }

    private fun observeViewModel() {
        viewModel.state.subscribe(::renderState).addTo(destroyViewDisposables)
    }

    private fun renderState(state: ProfileCheckupsViewModel.State) {
        // Only Loaded touches the list, and each Loaded emission installs a fresh adapter rather
        // than updating the old one.
        if (state is ProfileCheckupsViewModel.State.Loaded) {
            infoList.adapter = HealthCheckupInfoAdapter(items = state.items)
        }
    }
}
