package de.quaneza.mobile.main.profile

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.viewModelFor
import de.quaneza.mobile.di.ServiceLocator3
import de.quaneza.mobile.security.ActivityAccessor
import de.quaneza.mobile.security.SecuritySettingsViewModel

/**
 * A single switch that allows or blocks screenshots of the app. Blocking is the stored secure
 * setting, so the switch shows its opposite; a change is applied to the open activity at once.
 */
class ScreenshotController : ProfileDetailController(), CompoundButton.OnCheckedChangeListener {
    private val viewModel: SecuritySettingsViewModel by viewModelFor {
        ServiceLocator3.secureSettingsViewModelFactory()
    }
    private lateinit var screenshotsSwitch: SwitchCompat

    override val trackingName: String? = null

    override fun getSubmitTitleResId() = R.string.Profile_Screenshot

    /**
     * The setting is local, so there is no profile to load.
     */
    override fun shouldLoadOnCreate() = false

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.profile_screenshot_controller, container, false)
        screenshotsSwitch = view.findViewById(R.id.screenshotsSwitch)
        screenshotsSwitch.setOnCheckedChangeListener(this)
        return view
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        viewModel.state.subscribe { onSecurityState(it) }.addTo(destroyViewDisposables)
        viewModel.loadSecureSettings()
    }

    private fun onSecurityState(state: SecuritySettingsViewModel.SecurityState) {
        // Set without the listener, so showing the stored value does not write it back.
        screenshotsSwitch.setOnCheckedChangeListener(null)
        screenshotsSwitch.isChecked = !state.isDisabled
        screenshotsSwitch.setOnCheckedChangeListener(this)
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        val host: Activity = activity ?: return
        viewModel.updateSecureSettings(!checked, object : ActivityAccessor {
            override fun getActivity(): Activity = host
        })
    }
}
