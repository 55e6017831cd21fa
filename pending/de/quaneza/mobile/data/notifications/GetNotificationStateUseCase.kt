package de.quaneza.mobile.data.notifications

import k.c.k0

class GetNotificationStateUseCase(private val notificationProvider: NotificationStateStore) {
    /**
     * The flag is read once, when this is called; later store changes are not reflected.
     */
    fun observeEnabled(): k0<Boolean> = k0.s0(notificationProvider.isEnabled)
}
