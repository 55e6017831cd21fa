/*
 * Shows one switch that turns notifications on or off, backed by a view model that is created
 * through a factory from ServiceLocator3. createContentView builds the switch and attaches this
 * controller as its listener. onViewCreated then subscribes to the view model's state before
 * asking it to load, so the loaded value reaches the switch. When the user flips the switch, the
 * new value goes to setNotificationEnabled. When a state arrives, it is written into the switch.
 */
package de.quaneza.mobile.main.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelStoreOwner
import de.quaneza.mobile.R
import de.quaneza.mobile.data.notifications.NotificationSettingsViewModel
import de.quaneza.mobile.di.ServiceLocator3

class NotificationsController : ProfileDetailController(), CompoundButton.OnCheckedChangeListener {
    /**
     * The view model is created lazily, on first use in onViewCreated, from the store of this
     * controller cast to ViewModelStoreOwner. The cast succeeds only if the controller implements
     * that interface.
     */
    private val viewModel: NotificationSettingsViewModel by ViewModelLazy(
        NotificationSettingsViewModel::class,
        { (this as ViewModelStoreOwner).viewModelStore },
        { ServiceLocator3.notificationsViewModelFactory() }
    )
    private lateinit var notificationsSwitch: SwitchCompat

    override val trackingName: String? = null
    override fun getSubmitTitleResId() = R.string.Profile_Notifications
    /**
     * This screen starts its own load in onViewCreated, through loadNotificationState.
     */
    override fun shouldLoadOnCreate() = false

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.profile_notifications_controller, container, false)

        notificationsSwitch = view.findViewById(R.id.notificationsSwitch)
        // onNotificationsChanged detaches this listener while it applies the loaded value.
        // Only user changes therefore reach setNotificationEnabled.
        notificationsSwitch.setOnCheckedChangeListener(this)

        return view
    }

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)

        // The subscription comes before the load call, so the state that the load produces is
        // received here.
        viewModel.state.subscribe { onNotificationsChanged(it) }
        viewModel.loadNotificationState()
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        viewModel.setNotificationEnabled(checked)
    }

    private fun onNotificationsChanged(settings: NotificationSettingsViewModel.SettingsState) {
        notificationsSwitch.setOnCheckedChangeListener(null)
        // For example, if the loaded state is enabled while the switch is off, setChecked(true)
        // would otherwise call onCheckedChanged and send setNotificationEnabled(true) straight
        // back.
        notificationsSwitch.setChecked(settings.isEnabled)
        notificationsSwitch.setOnCheckedChangeListener(this)
    }
}
