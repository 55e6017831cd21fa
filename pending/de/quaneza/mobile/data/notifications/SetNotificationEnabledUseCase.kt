package de.quaneza.mobile.data.notifications

import k.c.c_2
import k.c.k0

class SetNotificationEnabledUseCase(private val notificationState: NotificationStateStore) {
    /**
     * Sets the store flag to the argument; the settings view model reloads state afterwards.
     */
    fun changeEnabled(enabled: Boolean): c_2 =
        k0.s0<Boolean>(enabled)
            .u0 { notificationState.isEnabled = it }
            .t1()
}
